/*
 * Loads data files that an upstream file-writer handler has placed in S3 into Redshift over JDBC,
 * one table per event. The setters store settings in a RedshiftEventHandlerProperties object, and
 * init validates them and logs a summary. execute then checks the upstream state and obtains a
 * JDBC client keyed by table name. It runs a stage, a merge or an upsert merge, optionally
 * truncates the target, and can write the SQL to a file. execute copies the upstream state into
 * this handler's state only after every step succeeds; successCallback reads the S3 details it
 * logs from that copy, failureCallback rolls back the table's client, and destroy closes the
 * clients.
 */
package oracle.goldengate.eventhandler.redshift;

import java.io.File;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.filewriter.FWFileUtils;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The redshift event handler
 */
public class RedshiftEventHandler extends EventHandler {
    private static final Logger logger = LoggerFactory.getLogger(RedshiftEventHandler.class);

    /**
     * Holds every setting that the setters below write and that init and execute read. It is
     * created in the constructor so that setters can store values before init validates them.
     */
    private RedshiftEventHandlerProperties redshiftEventHandlerProperties;

    public RedshiftEventHandler() {
        redshiftEventHandlerProperties = new RedshiftEventHandlerProperties();
    }

    /**
     * Initialize the event handler and log the configuration summary.
     * @param conf the data source configuration
     * @return the status code
     */
    @Override
    public GGDataSource.Status init(DsConfiguration conf) {
        // Validation and the summary are built together. The summary is logged only if every check
        // passes, and a failing check throws ConfigException instead of returning a status.
        StringBuilder sb = new StringBuilder();

        sb.append("**** Begin Redshift Event Handler - Configuration Summary ****");
        sb.append(System.lineSeparator());
        if (this.childEventHandler == null
                || this.childEventHandler.isEmpty()) {
            sb.append("  No child event handler is configured.");
        } else {
            sb.append("  A child event handler named [");
            sb.append(this.childEventHandler);
            sb.append("] has been set.");
        }
        sb.append(System.lineSeparator());

        sb.append("The Redshift JDBC driver set to [")
                .append(this.redshiftEventHandlerProperties.getDriverClass())
                .append("].");
        sb.append(System.lineSeparator());


        // The connection URL gates everything else: without it the else branch throws, so no other
        // setting is checked or logged.
        if (this.redshiftEventHandlerProperties.getConnectionURL() != null) {
            sb.append("The Redshift JDBC connection URL is set to [");
            sb.append(this.redshiftEventHandlerProperties.getConnectionURL());
            sb.append("].");
            sb.append(System.lineSeparator());
            if (this.redshiftEventHandlerProperties.getUserName() != null) {
                sb.append("The Redshift JDBC username set to [")
                        .append(this.redshiftEventHandlerProperties.getUserName())
                        .append("].");
                sb.append(System.lineSeparator());
            }
            // Only whether the password is set is logged, never its value. A user name without a
            // password is fatal, but a password without a user name is accepted.
            if (this.redshiftEventHandlerProperties.getPassword() != null) {
                sb.append("The Redshift JDBC password is set.");
                sb.append(System.lineSeparator());
            } else if (this.redshiftEventHandlerProperties.getUserName() != null) {
                String message = "The Redshift JDBC password is not set, this is a required configuration property when username is set.";
                logger.error(message);
                throw new ConfigException(message);
            }

            if (this.redshiftEventHandlerProperties.isGenerateSQL()) {
                sb.append(String.format("The Redshift handler will create SQL files in the directory [%s]. The target Redshift database will be not modified."
                        , this.redshiftEventHandlerProperties.getGenerateSQLDir()));
                sb.append(System.lineSeparator());
            }
            if (this.redshiftEventHandlerProperties.getTimestampFormat() != null) {
                sb.append(String.format("The Redshift handler expects timestamp data with the format [%s]."
                        , this.redshiftEventHandlerProperties.getTimestampFormat()));
                sb.append(System.lineSeparator());
            }
            if (this.redshiftEventHandlerProperties.getDateFormat() != null) {
                sb.append(String.format("The Redshift handler expects date data with the format [%s]."
                        , this.redshiftEventHandlerProperties.getDateFormat()));
                sb.append(System.lineSeparator());
            }
            // The prefix fills both placeholders, so with prefix g1_stage_ the second one reads
            // g1_stage_<target table>.
            sb.append(String.format("The Redshift handler will create staging table with a prefix of [%s]. The staging table name would be [%s<target table>]"
                    , this.redshiftEventHandlerProperties.getStagingTablePrefix(),this.redshiftEventHandlerProperties.getStagingTablePrefix()));
            sb.append(System.lineSeparator());
            sb.append(String.format("The Redshift handler will create staging table with the following additional columns [%s]."
                    , this.redshiftEventHandlerProperties.getStagingTableCols()));
            sb.append(System.lineSeparator());

            // The audit history line is logged only when SQL generation is off, although execute
            // passes the copy flag to the client in both modes.
            if (!this.redshiftEventHandlerProperties.isGenerateSQL()) {
                if (this.redshiftEventHandlerProperties.isCopyToAuditHistoryTable()) {
                    sb.append(String.format("The Redshift handler will copy all the records to an audit history table. Audit history table name would be [%s<target table>]"
                            , this.redshiftEventHandlerProperties.getAuditHistoryTablePrefix()));
                    sb.append(System.lineSeparator());
                }
            }

            if (this.redshiftEventHandlerProperties.isAggregateStagingTableRows()) {
                sb.append("The rows in the staging table will be aggregated. After aggregation, the staging table would have one row per key.");
                sb.append(System.lineSeparator());
            }

            if (this.redshiftEventHandlerProperties.getMaxStatements() != null) {
                int maxStatements = this.redshiftEventHandlerProperties.getMaxStatements();
                // The allowed range is 1 to 250 inclusive: 0 and 251 throw, and the default of 250
                // passes.
                if (maxStatements <= 0 || maxStatements > 250) {
                    String message = String.format("The number of active SQL statements [%s] is invalid. Please set a value between 1 and %s."
                            , maxStatements, 250);
                    logger.error(message);
                    throw new ConfigException(message);
                }
                sb.append("The number of active SQL statements set to ").append(maxStatements).append(".");
                sb.append(System.lineSeparator());
            }
        } else {
            String message = "The Redshift JDBC connection URL is a required configuration property and is not set.";
            logger.error(message);
            throw new ConfigException(message);
        }

        sb.append("**** End Redshift Event Handler - Configuration Summary ****");

        logger.info(sb.toString());
        return GGDataSource.Status.OK;
    }

    /**
     * Every setting, plus the table name, is forwarded to the client's static getInstance on each
     * execute call. execute treats a null result as an abend.
     */
    private RedshiftDataWareHouseJDBCClient getDataWareHouseJDBCClient(TableName tableName) {
        return
                RedshiftDataWareHouseJDBCClient.getInstance(this.redshiftEventHandlerProperties.getDriverClass()
                        , this.redshiftEventHandlerProperties.getConnectionURL()
                        , this.redshiftEventHandlerProperties.getUserName()
                        , this.redshiftEventHandlerProperties.getPassword()
                        , this.redshiftEventHandlerProperties.isGenerateSQL()
                        , this.redshiftEventHandlerProperties.getDateFormat()
                        , this.redshiftEventHandlerProperties.getTimestampFormat()
                        , RedshiftSQLTemplate.getInstance()
                        , this.redshiftEventHandlerProperties.getStagingTableCols()
                        , this.redshiftEventHandlerProperties.isAggregateStagingTableRows()
                        , this.redshiftEventHandlerProperties.getMaxStatements()
                        , tableName
                        , this.redshiftEventHandlerProperties.getMaxConnections()
                        , this.redshiftEventHandlerProperties.isReportThroughput());
    }

    /**
     * Load the S3 file written upstream into Redshift using the configured action
     * (stage, merge or merge with upsert). <br>
     *
     * @param upStreamState - state information from the parent handler.
     * @param thisState     - state information for this handler.
     * @return the status code.
     */
    @Override
    public GGDataSource.Status execute(EventState upStreamState, EventState thisState) {
        // The upstream handler's properties describe the written file: fw.location,
        // fw.datafiledir, fw.datafilename, fw.format and fw.truncated, plus s3.bucket and
        // aws.region.
        Properties fileProps = upStreamState.getProperties();
        String location = fileProps.getProperty("fw.location");

        // The match ignores case, so s3 and S3 both pass. Any other location, or a missing one,
        // abends before a client is obtained.
        if (location == null || !location.equalsIgnoreCase("S3")) {
            logger.error("This handler requires its upstream stream handler to write files into AWS S3." +
                    "Please configure the S3 event handler and connect it's output to this handler.");
            return GGDataSource.Status.ABEND;
        }

        TableName tableName = upStreamState.getTableName();

        if (tableName == null) {
            logger.error("This handler requires its upstream handler to set the table name.");
            return GGDataSource.Status.ABEND;
        }

        // Each call derives one Redshift target table from the table name, so the shared
        // interlaced sentinel name is rejected.
        if (tableName.equals(EventState.interlacedTableName)) {
            logger.error("This handler requires its upstream File writer handler to" +
                    "set the [gg.handler.name.partitionByTable] configuration property to true");
            return GGDataSource.Status.ABEND;
        }

        RedshiftDataWareHouseJDBCClient dataWareHouseJDBCClient = getDataWareHouseJDBCClient(tableName);

        if (dataWareHouseJDBCClient == null) {
            return GGDataSource.Status.ABEND;
        }
        // A metadata change is reported to the client before any data is staged. A false return
        // abends without loading the file.
        if (upStreamState.metadataChange()) {
            if (!dataWareHouseJDBCClient.metadataChangeEvent(tableName)) {
                return GGDataSource.Status.ABEND;
            }
        }

        TableMetaData tableMetaData = upStreamState.getTableMetadata();
        logger.debug("Redshift Event handler execute() for table[{}] from thread id[{}] name[{}]"
                , upStreamState.getTableName().getOriginalName()
                , Thread.currentThread().getId()
                , Thread.currentThread().getName()
        );

        String s3dir = fileProps.getProperty("fw.datafiledir");
        String s3FileName = fileProps.getProperty("fw.datafilename");
        String bucket = fileProps.getProperty("s3.bucket");
        String region = fileProps.getProperty("aws.region");

        // The target, staging and audit table names all come from the client's getTableName, which
        // combines a schema name with a table name.
        String target = dataWareHouseJDBCClient.getTableName(tableName.getSchemaName(), tableName.getShortName());

        String colsCSV = this.redshiftEventHandlerProperties.getStagingTableCols();
        // With the default optype,position this gives two names. The split does not trim, so any
        // spaces after commas stay part of the names.
        String[] cols = colsCSV.split(",");
        String format = upStreamState.getProperties().getProperty("fw.format");

        // The operation counts from the upstream file go to merge and mergeWithUpsert, not to
        // stage.
        long deletes = upStreamState.getOperationCountInfo().getDeleteCount();
        long updates = upStreamState.getOperationCountInfo().getUpdateCount();
        long inserts = upStreamState.getOperationCountInfo().getInsertCount();

        // This name is built on every call, whatever the flags. With the default prefix and table
        // orders it becomes historical_orders in the table's schema.
        String auditHistoryTable = dataWareHouseJDBCClient.getTableName(tableName.getSchemaName(),
                this.redshiftEventHandlerProperties.getAuditHistoryTablePrefix()
                        + tableName.getShortName());

        // STAGE qualifies the staging table with the source schema, while MERGE and
        // MERGE_WITH_UPSERT pass a null schema. The three boolean flags given to stage also differ
        // between STAGE and the two merge actions.
        if (this.redshiftEventHandlerProperties.getAction() == RedshiftEventHandlerProperties.Action.STAGE) {
            String staged = dataWareHouseJDBCClient.getTableName(tableName.getSchemaName()
                    , this.redshiftEventHandlerProperties.getStagingTablePrefix()
                    + tableName.getShortName());
            // The trailing array carries, in this order, the table metadata, bucket, directory,
            // file name, region and file format.
            boolean ret = dataWareHouseJDBCClient.stage(target, staged, true, false, false,
                    cols, this.redshiftEventHandlerProperties.isCopyToAuditHistoryTable(), auditHistoryTable,
                    new Object[]{tableMetaData, bucket, s3dir, s3FileName, region, format});
            if (!ret) {
                return GGDataSource.Status.ABEND;
            }
        } else if (this.redshiftEventHandlerProperties.getAction() == RedshiftEventHandlerProperties.Action.MERGE) {
            String staged = dataWareHouseJDBCClient.getTableName(null
                    , this.redshiftEventHandlerProperties.getStagingTablePrefix()
                    + tableName.getShortName());
            boolean ret = dataWareHouseJDBCClient.stage(target, staged, false, true, false,
                    cols, this.redshiftEventHandlerProperties.isCopyToAuditHistoryTable(), auditHistoryTable,
                    new Object[]{tableMetaData, bucket, s3dir, s3FileName, region, format});

            // merge runs only if stage succeeded, and a failure in either one abends.
            if (ret) {
                ret = dataWareHouseJDBCClient.merge(target, staged,
                        new Object[]{deletes, updates, inserts, tableMetaData});
            }

            if (!ret) {
                return GGDataSource.Status.ABEND;
            }
        } else {
            // Because the enum has three values, this branch is MERGE_WITH_UPSERT. It stages
            // exactly as MERGE does, using the same null schema and the same flags.
            String staged = dataWareHouseJDBCClient.getTableName(null
                    , this.redshiftEventHandlerProperties.getStagingTablePrefix()
                    + tableName.getShortName());

            boolean ret = dataWareHouseJDBCClient.stage(target, staged, false, true, false,
                    cols, this.redshiftEventHandlerProperties.isCopyToAuditHistoryTable(), auditHistoryTable,
                    new Object[]{tableMetaData, bucket, s3dir, s3FileName, region, format});

            if (ret) {
                // Unlike merge, the upsert also receives the audit copy flag and the audit table
                // prefix, in addition to the counts and metadata.
                ret = dataWareHouseJDBCClient.mergeWithUpsert(target, staged,
                        new Object[]{deletes, updates, inserts, tableMetaData,
                                this.redshiftEventHandlerProperties.isCopyToAuditHistoryTable(),
                                this.redshiftEventHandlerProperties.getAuditHistoryTablePrefix()
                        });
            }
            if (!ret) {
                return GGDataSource.Status.ABEND;
            }

        }
        // The upstream handler flags whether the target table should be truncated.
        boolean truncatePostMerge = Boolean.parseBoolean(fileProps.getProperty("fw.truncated", "false"));

        // Truncation runs after the load and targets the target table, not the staging table.
        if (truncatePostMerge) {
            if (!dataWareHouseJDBCClient.truncateTable(target)) {
                return GGDataSource.Status.ABEND;
            }
        }

        // In SQL generation mode the client's collected statements are written to a file. An empty
        // list writes nothing.
        if (this.redshiftEventHandlerProperties.isGenerateSQL()) {
            List<String> sqls = dataWareHouseJDBCClient.getTableSQLs();
            if (!sqls.isEmpty()) {

                // The header is a SQL block comment naming the action and, where they apply, audit
                // copying and aggregation. Aggregation is mentioned only for the two merge
                // actions.
                StringBuilder sb = new StringBuilder();
                sb.append("/*").append(System.lineSeparator())
                        .append("Action: ").append(this.redshiftEventHandlerProperties.getAction())
                        .append(System.lineSeparator());

                if (this.redshiftEventHandlerProperties.isCopyToAuditHistoryTable()) {
                    sb.append("The operation data will also be copied to audit history table.")
                            .append(System.lineSeparator());
                }
                if (this.redshiftEventHandlerProperties.isAggregateStagingTableRows()
                        && !this.redshiftEventHandlerProperties.getAction().equals(RedshiftEventHandlerProperties.Action.STAGE)
                        ) {
                    sb.append("The staging table rows will be aggregated.").append(System.lineSeparator());
                }

                sb.append("*/").append(System.lineSeparator());

                // The path joins the SQL directory, the target name and the current time in
                // milliseconds, giving dirsql/<target>_<millis>.sql with the default directory.
                // The statements are wrapped between BEGIN TRANSACTION; and END TRANSACTION;.
                boolean ret = dataWareHouseJDBCClient.generateSQL(sqls
                        , this.redshiftEventHandlerProperties.getGenerateSQLDir() + File.separator
                                + target + "_" + System.currentTimeMillis() + ".sql"
                        , new StringBuilder()
                                .append("BEGIN TRANSACTION;").append(System.lineSeparator())
                                .toString(),
                        "END TRANSACTION;"
                        , sb.toString());
                if (!ret) {
                    return GGDataSource.Status.ABEND;
                }

            }
        }

        // This copy is reached only after every step above succeeded. successCallback reads the
        // bucket and file names from thisState, which this copy fills.
        thisState.copyEventState(upStreamState);

        return GGDataSource.Status.OK;
    }

    /**
     * Log the S3 object that was processed for the table.
     *
     * @return the status code.
     */
    @Override
    public GGDataSource.Status successCallback(EventState upStreamState, EventState thisState) {
        // These properties come from thisState, which execute filled from the upstream state. The
        // object name is the directory and file name joined by FWFileUtils.buildUnixPath.
        Properties operationProps = thisState.getProperties();
        String bucket = operationProps.getProperty("s3.bucket");
        String s3dir = operationProps.getProperty("fw.datafiledir");
        String s3FileName = operationProps.getProperty("fw.datafilename");
        String objectName = FWFileUtils.buildUnixPath(s3dir, s3FileName, null);

        TableName tableName = upStreamState.getTableName();

        logger.debug("Redshift Event handler successCallback() for table[{}] from thread id[{}] name[{}] bucket[{}] objectName[{}]."
                , tableName.getOriginalName()
                , Thread.currentThread().getId()
                , Thread.currentThread().getName()
                , bucket
                , objectName
        );

        return GGDataSource.Status.OK;
    }

    /**
     * Rolls back only when thisState holds eh.success with exactly the value true. When the
     * properties are missing, or the value is anything else, nothing happens.
     */
    @Override
    public void failureCallback(EventState upStreamState, EventState thisState) {
        Properties operationProps = thisState.getProperties();
        if (operationProps != null) {
            String success = operationProps.getProperty("eh.success");
            if (success != null && success.equals("true")) {
                String bucket = operationProps.getProperty("s3.bucket");
                String s3dir = operationProps.getProperty("fw.datafiledir");
                String s3FileName = operationProps.getProperty("fw.datafilename");
                TableName tableName = upStreamState.getTableName();

                String errorMessage = String.format("Redshift event handler failure, rolling back transaction. Table[%s] S3 file[%s] dir[%s] bucket[%s]",
                        tableName, s3FileName, s3dir, bucket);
                logger.error(errorMessage);
                // The client is looked up by table name alone. A null result skips the rollback
                // without an error.
                RedshiftDataWareHouseJDBCClient dataWareHouseJDBCClient =
                        RedshiftDataWareHouseJDBCClient.getInstance(tableName);
                if (dataWareHouseJDBCClient != null) {
                    dataWareHouseJDBCClient.rollback();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        logger.info("Destroying the Redshift Event Handler.");
        // This is a static call on the client class rather than on a client held by this handler,
        // and true is passed through unchanged.
        RedshiftDataWareHouseJDBCClient.closeAll(true);
    }

    /**
     * Only none is accepted; any other value makes the properties object throw ConfigException.
     */
    public void setFinalizeAction(String action) {
        this.redshiftEventHandlerProperties.setFinalizeAction(action);
    }

    public void setDriverClass(String driverClass) {
        this.redshiftEventHandlerProperties.setDriverClass(driverClass);
    }

    public void setConnectionURL(String connectionURL) {
        this.redshiftEventHandlerProperties.setConnectionURL(connectionURL);
    }

    public void setPassword(String password) {
        this.redshiftEventHandlerProperties.setPassword(password);
    }

    public void setUserName(String userName) {
        this.redshiftEventHandlerProperties.setUserName(userName);
    }

    public void setGenerateSQL(boolean generateSQL) {
        this.redshiftEventHandlerProperties.setGenerateSQL(generateSQL);
    }

    public void setTimestampFormat(String timestampFormat) {
        this.redshiftEventHandlerProperties.setTimestampFormat(timestampFormat);
    }

    public void setDateFormat(String dateFormat) {
        this.redshiftEventHandlerProperties.setDateFormat(dateFormat);
    }

    public void setStagingTablePrefix(String stagingTablePrefix) {
        this.redshiftEventHandlerProperties.setStagingTablePrefix(stagingTablePrefix);
    }

    /**
     * Accepts stage, merge or mergeWithUpsert, ignoring case, and throws ConfigException for
     * anything else.
     */
    public void setAction(String action) {
        this.redshiftEventHandlerProperties.setAction(action);
    }

    public void setStagingTableCols(String stagingTableCols) {
        this.redshiftEventHandlerProperties.setStagingTableCols(stagingTableCols);
    }

    /**
     * A null or empty directory is rejected with ConfigException.
     */
    public void setGenerateSQLDir(String generateSQLDir) {
        this.redshiftEventHandlerProperties.setGenerateSQLDir(generateSQLDir);
    }

    public void setAuditHistoryTablePrefix(String auditHistoryTablePrefix) {
        this.redshiftEventHandlerProperties.setAuditHistoryTablePrefix(auditHistoryTablePrefix);
    }

    public void setCopyToAuditHistoryTable(boolean copyToAuditHistoryTable) {
        this.redshiftEventHandlerProperties.setCopyToAuditHistoryTable(copyToAuditHistoryTable);
    }

    public void setAggregateStagingTableRows(boolean aggregateStagingTableRows) {
        this.redshiftEventHandlerProperties.setAggregateStagingTableRows(aggregateStagingTableRows);
    }

    /**
     * The int is boxed into the Integer field that init range-checks.
     */
    public void setMaxStatements(int maxStatements) {
        this.redshiftEventHandlerProperties.setMaxStatements(maxStatements);
    }

    public void setMaxConnections(int maxConnections) {
        this.redshiftEventHandlerProperties.setMaxConnections(maxConnections);
    }

    public void setReportThroughput(boolean reportThroughput) {
        this.redshiftEventHandlerProperties.setReportThroughput(reportThroughput);
    }
}
