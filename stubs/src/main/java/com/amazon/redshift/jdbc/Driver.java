/*
 * Every connection here is a PostgreSQL connection, so all SQL except COPY from S3 follows
 * PostgreSQL's syntax and errors rather than Redshift's. Only statements made by createStatement,
 * and run through execute or executeUpdate with a single String argument, get the COPY and SORTKEY
 * handling; prepared statements and executeQuery reach PostgreSQL unchanged.
 */
package com.amazon.redshift.jdbc;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.postgresql.PGConnection;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

/**
 * Stand-in for the Amazon Redshift JDBC driver. It hands jdbc:redshift://host:port/db to
 * PostgreSQL at jdbc:postgresql://host:port/db and does itself only what Redshift alone does:
 * COPY from S3, which is the folder named by the system property s3.root (default s3), with
 * s3://bucket/key at [s3.root]/bucket/key; the pg_table_def view and the stl_load_errors table;
 * and dropping the SORTKEY column attribute from DDL. Credentials and region are not checked.
 */
public class Driver implements java.sql.Driver {
    private static final String URL_PREFIX = "jdbc:redshift:";
    /**
     * Redshift accepts COPY with IAM_ROLE instead of CREDENTIALS, and without a REGION clause.
     * This pattern needs both, so any other COPY form goes to PostgreSQL as written.
     */
    private static final Pattern COPY = Pattern.compile(
            "\\s*COPY\\s+(\\S+)\\s+FROM\\s+'s3://([^/']+)/([^']*)'\\s+CREDENTIALS\\s+'[^']*'\\s+(.*?)\\s+REGION\\s+.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DELIMITER = Pattern.compile("delimiter\\s+as\\s+'([^']+)'", Pattern.CASE_INSENSITIVE);
    private static final Pattern NULL_AS = Pattern.compile("null\\s+as\\s+'([^']*)'", Pattern.CASE_INSENSITIVE);
    /**
     * Redshift keeps SORTKEY as a column attribute. Here every whitespace-led SORTKEY word is
     * removed from any wrapped statement, including non-DDL statements and string literals.
     */
    private static final Pattern SORTKEY = Pattern.compile("\\s+SORTKEY\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ERROR_WHERE = Pattern.compile("line (\\d+)(?:, column ([^:]+)(?:: \"(.*)\")?)?");
    /**
     * Redshift's pg_table_def also has encoding, distkey, sortkey and notnull columns and lists
     * only tables on the search_path; this view has four columns and covers every schema. Of
     * stl_load_errors, only the file name, line, column, raw line, raw value and reason are filled
     * in; the other columns keep their defaults.
     */
    private static final String SETUP = "DO $$ BEGIN "
            + "IF to_regclass('public.pg_table_def') IS NULL THEN "
            + "CREATE VIEW public.pg_table_def AS SELECT n.nspname::text AS schemaname, c.relname::text AS tablename, "
            + "a.attname::text AS \"column\", format_type(a.atttypid, a.atttypmod) AS type "
            + "FROM pg_attribute a JOIN pg_class c ON c.oid = a.attrelid JOIN pg_namespace n ON n.oid = c.relnamespace "
            + "WHERE a.attnum > 0 AND NOT a.attisdropped AND c.relkind IN ('r', 'p') "
            + "ORDER BY n.nspname, c.relname, a.attnum; END IF; "
            + "IF to_regclass('public.stl_load_errors') IS NULL THEN "
            + "CREATE TABLE public.stl_load_errors (userid integer NOT NULL DEFAULT 0, slice integer NOT NULL DEFAULT 0, "
            + "tbl integer NOT NULL DEFAULT 0, starttime timestamp NOT NULL DEFAULT now(), "
            + "session integer NOT NULL DEFAULT pg_backend_pid(), query integer NOT NULL DEFAULT 0, "
            + "filename text NOT NULL, line_number bigint NOT NULL, colname text NOT NULL, type text NOT NULL DEFAULT '', "
            + "col_length text NOT NULL DEFAULT '', position integer NOT NULL DEFAULT 0, raw_line text NOT NULL, "
            + "raw_field_value text NOT NULL, err_code integer NOT NULL DEFAULT 0, err_reason text NOT NULL); END IF; "
            + "END $$";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String postgresURL = "jdbc:postgresql:" + url.substring(URL_PREFIX.length());
        Connection connection = new org.postgresql.Driver().connect(postgresURL, info);
        try (Statement statement = connection.createStatement()) {
            statement.execute(SETUP);
        }
        RedshiftSession session = new RedshiftSession(connection, postgresURL, info);
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(connection, method, args);
                    return (result instanceof Statement && method.getName().equals("createStatement"))
                            ? session.statement((Statement) result) : result;
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * One connection's Redshift behaviour on top of its PostgreSQL connection.
     */
    private static class RedshiftSession {
        private final Connection connection;
        private final String postgresURL;
        private final Properties info;

        RedshiftSession(Connection connection, String postgresURL, Properties info) {
            this.connection = connection;
            this.postgresURL = postgresURL;
            this.info = info;
        }

        Statement statement(Statement statement) {
            return (Statement) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{Statement.class},
                    (proxy, method, args) -> {
                        boolean run = method.getName().equals("execute") || method.getName().equals("executeUpdate");
                        if (run && args != null && args.length == 1 && args[0] instanceof String) {
                            Matcher copy = COPY.matcher((String) args[0]);
                            if (copy.matches()) {
                                long rows = copy(copy.group(1), copy.group(2), copy.group(3), copy.group(4));
                                return method.getName().equals("execute") ? (Object) false : (Object) (int) rows;
                            }
                            args[0] = SORTKEY.matcher((String) args[0]).replaceAll("");
                        }
                        return invoke(statement, method, args);
                    });
        }

        /**
         * Loads the S3 file into the table inside the caller's transaction and returns the row
         * count. A failure is first written to stl_load_errors.
         */
        private long copy(String table, String bucket, String key, String format) throws SQLException {
            String fileName = "s3://" + bucket + "/" + key;
            Path path = Paths.get(System.getProperty("s3.root", "s3"), bucket, key);
            List<String> lines;
            String copySQL;
            try {
                if (format.toLowerCase().startsWith("avro")) {
                    List<String> columns = new ArrayList<>();
                    lines = avroLines(path.toFile(), table, columns);
                    copySQL = "COPY " + table + " (" + String.join(",", columns) + ") FROM STDIN WITH (FORMAT text, DELIMITER '|')";
                } else {
                    lines = Files.readAllLines(path);
                    Matcher delimiter = DELIMITER.matcher(format);
                    Matcher nullAs = NULL_AS.matcher(format);
                    copySQL = "COPY " + table + " FROM STDIN WITH (FORMAT text"
                            + (delimiter.find() ? ", DELIMITER '" + delimiter.group(1).replace("'", "''") + "'" : "")
                            + (nullAs.find() ? ", NULL '" + nullAs.group(1).replace("'", "''") + "'" : "") + ")";
                }
            } catch (IOException e) {
                logLoadError(fileName, 0, "", "", "", "Cannot read the S3 file: " + e);
                throw new SQLException("Cannot read the S3 file [" + fileName + "].", e);
            }
            try {
                return connection.unwrap(PGConnection.class).getCopyAPI()
                        .copyIn(copySQL, new StringReader(String.join("\n", lines) + (lines.isEmpty() ? "" : "\n")));
            } catch (IOException e) {
                throw new SQLException(e);
            } catch (SQLException e) {
                ServerErrorMessage error = (e instanceof PSQLException) ? ((PSQLException) e).getServerErrorMessage() : null;
                Matcher where = ERROR_WHERE.matcher((error == null || error.getWhere() == null) ? "" : error.getWhere());
                int line = where.find() ? Integer.parseInt(where.group(1)) : 0;
                String column = (line > 0 && where.group(2) != null) ? where.group(2) : "";
                String value = (line > 0 && where.group(3) != null) ? where.group(3) : "";
                String rawLine = (line > 0 && line <= lines.size()) ? lines.get(line - 1) : "";
                logLoadError(fileName, line, column, rawLine, value, (error == null) ? e.getMessage() : error.getMessage());
                throw e;
            }
        }

        /**
         * Reads the Avro OCF file as COPY text lines of the table's columns that the records
         * carry, fields matched to columns by name, case ignored.
         */
        private List<String> avroLines(File file, String table, List<String> columns) throws IOException {
            List<String> fields = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file, new GenericDatumReader<>())) {
                try (Statement statement = connection.createStatement()) {
                    ResultSetMetaData metaData = statement.executeQuery("SELECT * FROM " + table + " WHERE false").getMetaData();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        for (org.apache.avro.Schema.Field field : reader.getSchema().getFields()) {
                            if (field.name().equalsIgnoreCase(metaData.getColumnName(i))) {
                                columns.add("\"" + metaData.getColumnName(i) + "\"");
                                fields.add(field.name());
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new IOException("Cannot read the columns of [" + table + "].", e);
                }
                for (GenericRecord record : reader) {
                    List<String> values = new ArrayList<>();
                    for (String field : fields) {
                        Object value = record.get(field);
                        values.add((value == null) ? "\\N" : value.toString().replace("\\", "\\\\")
                                .replace("|", "\\|").replace("\n", "\\n").replace("\r", "\\r"));
                    }
                    lines.add(String.join("|", values));
                }
            }
            return lines;
        }

        /**
         * Writes one row into stl_load_errors on a connection of its own, so that it outlives the
         * rollback of the caller's transaction.
         */
        private void logLoadError(String fileName, long line, String column, String rawLine, String value, String reason)
                throws SQLException {
            try (Connection errorConnection = new org.postgresql.Driver().connect(postgresURL, info);
                 PreparedStatement statement = errorConnection.prepareStatement("INSERT INTO public.stl_load_errors "
                         + "(filename, line_number, colname, raw_line, raw_field_value, err_reason) VALUES (?, ?, ?, ?, ?, ?)")) {
                statement.setString(1, fileName);
                statement.setLong(2, line);
                statement.setString(3, column);
                statement.setString(4, rawLine);
                statement.setString(5, value);
                statement.setString(6, reason);
                statement.executeUpdate();
            }
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
