/*
 * Loads files staged in Amazon S3 into Redshift staging tables and reports load failures, building
 * on the shared JDBC client base class. getInstance gives out one client per table. It opens a new
 * connection while activeConnections is below maxConnections; otherwise it borrows a client
 * through getInstanceFromPool. copyDataIntoStagingTable fills a COPY template through
 * getSQLStaging and runs it. On failure it calls retrieveLoadErrors, which rolls back and logs the
 * load-error rows for that S3 file. getStagingTableColumnDefinitions reads the target table's
 * column types to build a staging table's column list.
 */
package oracle.goldengate.eventhandler.redshift;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.goldengate.datasource.apply.SQLTemplate;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.GGException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns one JDBC connection registered under a table name in the shared
 * tableNameJDBCClientMap.
 */
public class RedshiftDataWareHouseJDBCClient extends DataWareHouseJDBCClient {
    private static final Logger logger = LoggerFactory.getLogger(RedshiftDataWareHouseJDBCClient.class);

    /**
     * Prepared on the first retrieveLoadErrors call and reused afterwards; its parameters are
     * cleared after each use.
     */
    private PreparedStatement preparedStatementSelectLoadErrors;

    /**
     * When true, getStagingTableColumnDefinitions marks the "position" staging column as SORTKEY.
     */
    private final boolean aggregateStagingTableRows;

    public RedshiftDataWareHouseJDBCClient(String driverClass, String connectionURL, String userName, String password,
                                           boolean isGenerateSQL, String dateFormat, String timestampFormat,
                                           SQLTemplate sqlTemplate, String stagingTableCols, boolean aggregateStagingTableRows, Integer maxStatements,
                                           TableName tableName, boolean reportThroughput) {
        super(driverClass, connectionURL, userName, password, isGenerateSQL, dateFormat,timestampFormat, sqlTemplate,
                stagingTableCols, aggregateStagingTableRows, maxStatements, tableName, reportThroughput);

        this.aggregateStagingTableRows = aggregateStagingTableRows;
    }

    public static RedshiftDataWareHouseJDBCClient getInstance(String driverClass, String connectionURL,
                                                                String userName, String password, boolean isGenerateSQL,
                                                                String dateFormat, String timestampFormat, SQLTemplate sqlTemplate, String stagingTableCols,
                                                                boolean aggregateStagingTableRows, Integer maxStatements, TableName tableName,
                                                                Integer maxConnections, boolean reportThroughput) {

        // Lock-free fast path: a table that already has a client gets it back without touching the
        // counter.
        DataWareHouseJDBCClient dataWareHouseJDBCClient = tableNameJDBCClientMap.get(tableName);

        if (dataWareHouseJDBCClient != null) {
            return (RedshiftDataWareHouseJDBCClient) dataWareHouseJDBCClient;
        } else {

            // Holding the lock on activeConnections keeps the count check, the map insert and the
            // increment together, so concurrent callers cannot exceed maxConnections.
            synchronized (activeConnections) {
                // Another thread may have created this table's client since the read above.
                if (tableNameJDBCClientMap.containsKey(tableName)) {
                    return getInstance(tableName);
                }
                // With maxConnections 2, the first two distinct tables each get a new connection,
                // and a third table reuses one from the pool.
                if (activeConnections.get() < maxConnections) {
                    dataWareHouseJDBCClient = new RedshiftDataWareHouseJDBCClient(driverClass, connectionURL, userName,
                            password, isGenerateSQL, dateFormat, timestampFormat, sqlTemplate, stagingTableCols, aggregateStagingTableRows, maxStatements,
                            tableName, reportThroughput);
                    tableNameJDBCClientMap.put(tableName, dataWareHouseJDBCClient);
                    activeConnections.incrementAndGet();
                    logger.info("Creating a new JDBC connection for table[{}].", tableName);
                    return (RedshiftDataWareHouseJDBCClient) dataWareHouseJDBCClient;
                }
            }

            // Runs outside the lock and opens no connection, so activeConnections is not
            // incremented here.
            dataWareHouseJDBCClient = getInstanceFromPool(tableName);
            logger.info("Re-using JDBC connection for table[{}].", tableName);

            return (RedshiftDataWareHouseJDBCClient) dataWareHouseJDBCClient;
        }
    }

    /**
     * Lookup only: it never creates a client or changes the connection count.
     */
    public static RedshiftDataWareHouseJDBCClient getInstance(TableName tableName) {
        return (RedshiftDataWareHouseJDBCClient) tableNameJDBCClientMap.get(tableName);
    }

    public String getSQLStaging(String target, String stage, String template, Object... params) {

        // Index 0 is not read here; params[1..5] must hold bucket, S3 directory, file name, region
        // and format, in that order.
        int i = 1;
        String bucket = (String) params[i++];
        String s3dir = (String) params[i++];
        String s3FileName = (String) params[i++];
        String region = (String) params[i++];
        String format = (String) params[i++];

        // The format match ignores case: "AVRO" gives the Avro clause, while any other value such
        // as "csv" gives pipe-delimited text with the literal NULL as null.
        if(format.equalsIgnoreCase("avro")) {
            format = "avro as 'auto'";
        } else {
            format = "delimiter as '|' NULL as 'NULL'";
        }

        // replace substitutes literally, while the replaceAll calls below escape "$" and "{"
        // because their first argument is a regular expression.
        template = template.replace("${TARGET}", target);
        template = template.replace("${STAGE}", stage);
        template = template.replaceAll("\\$\\{BUCKET}", bucket);
        template = template.replace("${S3DIR}", s3dir);
        template = template.replace("${S3FILENAME}", s3FileName);

        // The credentials are read from JVM system properties on every call and go into the
        // returned SQL text.
        template = template.replaceAll("\\$\\{accessKeyId}", System.getProperty("aws.accessKeyId"));
        template = template.replaceAll("\\$\\{secretKey}", System.getProperty("aws.secretKey"));
        template = template.replaceAll("\\$\\{FORMAT}", format);
        template = template.replaceAll("\\$\\{REGION}", region);

        // A null format lets Redshift detect it ('auto'); a pattern such as YYYY-MM-DD HH:MI:SS
        // becomes AS 'YYYY-MM-DD HH:MI:SS'.
        if (timestampFormat == null) {
            template = template.replaceAll("\\$\\{TIMEFORMAT}", "'auto'");
        } else {
            template = template.replaceAll("\\$\\{TIMEFORMAT}", String.format("AS '%s'", timestampFormat));
        }

        if (dateFormat == null) {
            template = template.replaceAll("\\$\\{DATEFORMAT}", "'auto'");
        } else {
            template = template.replaceAll("\\$\\{DATEFORMAT}", String.format("AS '%s'", dateFormat));
        }
        return template;
    }

    /**
     * This method creates the staging table column definitions by querying the target db tables actual definitions.
     */
    public String getStagingTableColumnDefinitions(TableMetaData tableMetaData, String target, String stage, String[] additionalStagingCols) {

        // The result takes the form "(", one quoted name and type per line, then ")".
        StringBuilder sb = new StringBuilder().append("(").append(System.lineSeparator());

        String sql = RedshiftSQLTemplate.getInstance().SQL_SELECT_COLUMN_DEFS;


        // Table and schema names are substituted as plain text into the column-definition query.
        sql = sql.replace("${TABLENAME}", tableMetaData.getTableName().getShortName());
        sql = sql.replace("${SCHEMANAME}", tableMetaData.getTableName().getSchemaName());

        Statement statement = execute(sql);

        String type;

        // A null Statement from execute counts as failure, and callers get null rather than a
        // partial definition.
        if(statement == null) {
            logger.error("Exception retrieving column definitions for the table[{}]. Statement is null", tableMetaData);

            return null;
        }
        // try-with-resources on the existing variable closes the statement on both the success
        // path and the SQLException path.
        try (statement) {

            ResultSet rs = statement.getResultSet();
            String column;
            Set<String> columns = new HashSet<>();
            // Only columns present in the replicated metadata are kept, matched by exact,
            // case-sensitive name.
            tableMetaData.getColumnMetaData().forEach(columnMetaData -> columns.add(columnMetaData.getColumnName()));
            while (rs.next()) {
                column = rs.getString("column");
                if(!columns.contains(column))
                    continue; //Not part of the replication changes and so do not add.

                type = rs.getString("type");

                // Each target column line ends with a comma, which relies on at least one
                // additional staging column following it.
                sb.append(identifierQuoteString + column + identifierQuoteString)
                        .append(" ")
                        .append(type)
                        .append(",")
                        .append(System.lineSeparator());
            }
            rs.close();
        }catch(SQLException e) {
            logger.error("Exception retrieving column definitions for the staging table SQL[{}]", sql, e);
            return null;
        }


        // Commas go only between extra columns: ["op","position"] with aggregation gives "op"
        // VARCHAR(30), then "position" VARCHAR(30) SORTKEY without a trailing comma.
        for (int i = 0; i < additionalStagingCols.length; i++) {

            sb.append(identifierQuoteString + additionalStagingCols[i] + identifierQuoteString)
                    .append(" ")
                    .append("VARCHAR(30)");

            if(aggregateStagingTableRows && additionalStagingCols[i].equals("position")) {
                sb.append(" SORTKEY");
            }

            if ((i + 1) < additionalStagingCols.length) {
                sb.append(",");
            }

            sb.append(System.lineSeparator());
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Reports the outcome as a boolean instead of throwing: true after a successful COPY, false
     * after logging the failure.
     */
    public boolean copyDataIntoStagingTable(String target, String stage, Object[] params) {

        //S3 bucket
        String bucket = (String) params[1];

        // Unsubstituted template, logged instead of the SQL so the AWS credentials stay out of the log
        String sqlTemplate = RedshiftSQLTemplate.getInstance().getSqlStaging(bucket);

        // The same params array is consumed by index, positions 1 to 5, inside getSQLStaging.
        String sql = getSQLStaging(target, stage, sqlTemplate, params);

        try {
            executeUpdate(sql);
            return true;
        } catch (SQLException e) {

            // Logs every element of params, not only the bucket.
            logger.error("Cannot COPY file into the staging table. Params bucket[{}]", Arrays.toString(params));
            logger.error("SQL[{}] Exception:", sqlTemplate, e);

            try {
                // Failures while fetching load errors are logged only at debug level, so the
                // caller still receives false.
                retrieveLoadErrors(params);
            } catch (Exception e1) {
                logger.debug("Exception during rollback", e1);
            }
            return false;
        }
    }

    /**
     * Rolls back before querying so the error lookup does not run in the failed COPY's
     * transaction, then logs matching load-error rows.
     */
    public void retrieveLoadErrors(Object... params) throws Exception {
        //Rollback first
        rollback();
        // A prepare failure is rethrown as GGException carrying the SQL and the driver message.
        if (preparedStatementSelectLoadErrors == null) {
            try {
                preparedStatementSelectLoadErrors = connection.prepareStatement(RedshiftSQLTemplate.getInstance().SQL_SELECT_LOAD_ERROR);
            } catch (SQLException e) {
                logger.error("Exception in initialization of Redshift JDBC client", e);
                throw new GGException("Unable to initialize Redshift JDBC client." +
                        "Trying to Prepare SQL statement [" + RedshiftSQLTemplate.getInstance().SQL_SELECT_LOAD_ERROR + "]" + ". " +
                        "Exception message [" + e.getMessage() + "]");
            }
        }

        // Uses the same layout as getSQLStaging but reads only positions 1 to 3.
        int i =1;
        String bucket = (String) params[i++];
        String s3dir = (String) params[i++];
        String s3FileName = (String) params[i];

        preparedStatementSelectLoadErrors.setString(1, String.format("s3://%s/%s/%s", bucket, s3dir, s3FileName));

        ResultSet rs = preparedStatementSelectLoadErrors.executeQuery();

        // isBeforeFirst returning false means no rows, so it returns early without printing the
        // START/END banner.
        if (!rs.isBeforeFirst()) {
            rs.close();
            preparedStatementSelectLoadErrors.clearParameters();
            return;
        }

        logger.info("Amazon Redshift load errors (COPY command) ************ START *****************");
        while (rs.next()) {

            // The JDBC getter is chosen by column name so that each known column is logged with a
            // fitting type.
            for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
                String name = rs.getMetaData().getColumnName(j);
                Object value;
                switch (name) {
                    case "userid":
                        value = rs.getInt(j);
                        break;
                    case "slice":
                        value = rs.getInt(j);
                        break;
                    case "tbl":
                        value = rs.getInt(j);
                        break;
                    case "starttime":
                        value = rs.getTimestamp(j);
                        break;
                    case "session":
                        value = rs.getInt(j);
                        break;
                    case "query":
                        value = rs.getInt(j);
                        break;
                    case "filename":
                        value = rs.getString(j).trim();
                        break;
                    case "line_number":
                        value = rs.getBigDecimal(j);
                        break;
                    case "colname":
                        value = rs.getString(j).trim();
                        break;
                    case "type":
                        value = rs.getString(j).trim();
                        break;
                    case "col_length":
                        value = rs.getString(j).trim();
                        break;
                    case "position":
                        value = rs.getInt(j);
                        break;
                    case "raw_line":
                        value = rs.getString(j);
                        break;
                    case "raw_field_value":
                        value = rs.getString(j);
                        break;
                    case "err_code":
                        value = rs.getInt(j);
                        break;
                    case "err_reason":
                        value = rs.getString(j).trim();
                        break;

                    default:
                        // This continue belongs to the column loop, so unrecognised columns are
                        // skipped without a log line.
                        continue;
                }
                logger.info(String.format("%s = [%s]", name, value.toString()));
            }
        }
        rs.close();
        // Clearing parameters leaves the reused prepared statement ready for the next file's
        // binding.
        preparedStatementSelectLoadErrors.clearParameters();
        logger.info("Amazon Redshift load errors (COPY command) ************ END *******************");
    }

    @Override
    protected String getStagingTablePrefix() {
        // GROUPNAME "RS1" gives "rs1_stage_"; an unset property gives "_stage_".
        return System.getProperty("GROUPNAME", "").toLowerCase() + "_stage_";
    }
}
