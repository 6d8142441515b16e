/*
 * Runs the handler chain filewriter, s3, redshift end to end against PostgreSQL on localhost:5432.
 * Each test starts the chain through HostRunner and feeds it pipe-delimited files: a header line
 * followed by rows coded I, U, D or T. It then checks the target tables over its own direct
 * jdbc:postgresql connection, which bypasses the handler's clients. setUp rebuilds schema t before
 * every test, so no table data carries over between tests. tearDown destroys only the handler that
 * started last, which is why the looping tests destroy each earlier handler themselves.
 */
package oracle.goldengate.eventhandler.redshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.runner.HostRunner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads through RedshiftEventHandler as the host runner joins it, into PostgreSQL behind the
 * Redshift stand-in driver (stubs/start-postgres.sh starts it), with the S3 folder in a temporary
 * directory.
 */
class RedshiftLoadTest {
    /**
     * The handler connects with this URL. The test's own connection in setUp uses jdbc:postgresql
     * with the same host and database, so both see the same tables.
     */
    private static final String URL = "jdbc:redshift://localhost:5432/redshift";
    private static final String EMP = "id|name|salary";
    private static final List<String> EMP_ROWS = List.of("1|a|10", "2|b|20", "3|c|30");

    /**
     * A fresh folder is made for every test; it holds the S3 root and any generated SQL.
     */
    @TempDir
    Path dir;
    private Connection db;
    private HostRunner runner;
    private EventHandler handler;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("s3.root", dir.resolve("s3").toString());
        System.setProperty("aws.accessKeyId", "key");
        System.setProperty("aws.secretKey", "secret");
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/redshift", "redshift", "redshift");
        // CASCADE also drops the staging and historical_emp tables that earlier tests left in
        // schema t.
        sql("DROP SCHEMA IF EXISTS t CASCADE", "CREATE SCHEMA t",
                "CREATE TABLE t.emp (id integer PRIMARY KEY, name varchar(20), salary integer)",
                "CREATE TABLE t.dept (id integer PRIMARY KEY, title varchar(20))");
        resetEmp();
    }

    @AfterEach
    void tearDown() throws Exception {
        if (handler != null) {
            handler.destroy();
        }
        db.close();
    }

    /**
     * Restores the base rows 1, 2 and 3. The looping tests call it again because every pass
     * changes emp.
     */
    private void resetEmp() throws SQLException {
        sql("TRUNCATE t.emp", "INSERT INTO t.emp VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)");
    }

    /** Starts the handler through the runner; a setting without gg. prefix is the handler's. */
    private void start(String... settings) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("gg.target", "redshift");
        properties.setProperty("gg.handlerlist", "redshift");
        properties.setProperty("gg.handler.redshift.type", "filewriter");
        properties.setProperty("gg.handler.redshift.format", "avro_row_ocf");
        properties.setProperty("gg.handler.redshift.eventHandler", "s3");
        properties.setProperty("gg.eventhandler.s3.type", "s3");
        properties.setProperty("gg.eventhandler.s3.eventHandler", "redshift");
        properties.setProperty("gg.eventhandler.s3.bucket", "bucket");
        properties.setProperty("gg.eventhandler.s3.region", "us-east-1");
        properties.setProperty("gg.eventhandler.redshift.type", "redshift");
        properties.setProperty("gg.eventhandler.redshift.connectionURL", URL);
        properties.setProperty("gg.eventhandler.redshift.UserName", "redshift");
        properties.setProperty("gg.eventhandler.redshift.Password", "redshift");
        for (String setting : settings) {
            // The split is limited to two parts, so a value that itself contains '=' stays whole.
            String[] pair = setting.split("=", 2);
            properties.setProperty(pair[0].startsWith("gg.") ? pair[0] : "gg.eventhandler.redshift." + pair[0], pair[1]);
        }
        // Every start builds a new runner and handler and overwrites both fields, so a handler
        // that was not destroyed before would stay open.
        runner = new HostRunner(properties);
        handler = runner.startHandler();
    }

    private Status load(String table, String... lines) throws Exception {
        // writeFile gives the upstream state that describes the written file, and that state is
        // what the handler executes.
        return execute(runner.writeFile(table, Arrays.asList(lines)));
    }

    /**
     * successCallback runs only after OK and must itself return OK. After ABEND no callback runs,
     * so tests see only what execute left in the tables.
     */
    private Status execute(EventState upStreamState) {
        EventState thisState = new EventState();
        Status status = handler.execute(upStreamState, thisState);
        if (status == Status.OK) {
            assertEquals(Status.OK, handler.successCallback(upStreamState, thisState));
        }
        return status;
    }

    private void sql(String... statements) throws SQLException {
        try (Statement statement = db.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static List<String> rows(ResultSet resultSet) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (resultSet.next()) {
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                values.add(resultSet.getString(i));
            }
            rows.add(String.join("|", values));
        }
        return rows;
    }

    private List<String> rows(String query) throws SQLException {
        try (Statement statement = db.createStatement()) {
            return rows(statement.executeQuery(query));
        }
    }

    /** Runs the query on the table's own client connection, where its temporary tables live. */
    private static List<String> clientRows(String table, String query) throws SQLException {
        try (Statement statement = RedshiftDataWareHouseJDBCClient.getInstance(new TableName(table)).execute(query)) {
            return rows(statement.getResultSet());
        }
    }

    /**
     * Captures System.err while the executable runs. The finally block restores the old stream
     * even when an assertion inside fails; that failure then propagates and the captured text is
     * lost.
     */
    private static String log(Executable executable) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            executable.execute();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    /**
     * Matches generated files by the table name followed by "_", so "t.emp_" never picks up a
     * t.dept file. Exactly one match is required, so a second file for the same table fails the
     * test.
     */
    private String generatedSQL(String target) throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("sql"))) {
            List<Path> matches = files.filter(file -> file.getFileName().toString().startsWith(target + "_"))
                    .collect(Collectors.toList());
            assertEquals(1, matches.size());
            return Files.readString(matches.get(0));
        }
    }

    @Test
    void stageCopiesEachFileIntoTheStagingTable() throws Exception {
        start("action=stage");
        assertEquals(Status.OK, load("t.emp", EMP, "I|4|d|40", "U|1|a|11"));
        // The staging table is created in schema t with the target's columns plus two varchar(30)
        // columns, optype and position.
        assertEquals(List.of("id|integer", "name|character varying(20)", "salary|integer",
                        "optype|character varying(30)", "position|character varying(30)"),
                rows("SELECT \"column\", type FROM pg_table_def WHERE schemaname = 't' AND tablename = '_stage_emp'"));
        // Ordering by position gives back the file's row order, and optype keeps each row's code.
        assertEquals(List.of("4|d|40|I", "1|a|11|U"), rows("SELECT id, name, salary, optype FROM t._stage_emp ORDER BY position"));
        assertEquals(Status.OK, load("t.emp", EMP, "D|2|b|20"));
        // The second file's row is added to the first two instead of replacing them: 2 + 1 = 3.
        assertEquals(3, rows("SELECT * FROM t._stage_emp").size());
        assertEquals(EMP_ROWS, rows("SELECT * FROM t.emp ORDER BY id"));
    }

    @Test
    void mergeLoadsAvroAndDelimitedFiles() throws Exception {
        // The first pass loads Avro OCF under gg.target=redshift. The second switches the target
        // to none with delimitedtext, so the same merge is shown for both file kinds.
        for (String target : new String[]{"redshift", "none"}) {
            resetEmp();
            start("gg.target=" + target, "gg.handler.redshift.format=" + (target.equals("none") ? "delimitedtext" : "avro_row_ocf"));
            // Row 1 is updated, row 2 deleted and row 4 inserted with the literal NULL as its
            // name. Row 3, which the file does not touch, stays.
            assertEquals(Status.OK, load("t.emp", EMP, "U|1|a|11", "D|2|b|20", "I|4|NULL|40"), target);
            assertEquals(List.of("1|a|11", "3|c|30", "4|null|40"), rows("SELECT * FROM t.emp ORDER BY id"), target);
            // The staging table is temporary, so it is read through the client's own connection;
            // after the merge it holds no rows.
            assertEquals(List.of("0"), clientRows("t.emp", "SELECT count(*) FROM _stage_emp"));
            handler.destroy();
        }
    }

    @Test
    void mergeWithUpsertInsertsUpdatesOfMissingKeys() throws Exception {
        start("action=mergeWithUpsert");
        assertEquals(Status.OK, load("t.emp", EMP, "D|1|a|10", "U|2|b|21", "U|5|e|50", "I|6|f|60"));
        assertEquals(List.of("2|b|21", "3|c|30", "5|e|50", "6|f|60"), rows("SELECT * FROM t.emp ORDER BY id"));
    }

    @Test
    void aggregationKeepsTheLatestRowPerKey() throws Exception {
        for (String action : new String[]{"merge", "mergeWithUpsert"}) {
            resetEmp();
            start("action=" + action, "aggregateStagingTableRows=true");
            // With aggregation, key 7 is inserted and then updated and ends at 71. Key 1's two
            // updates leave only the last one, 12.
            assertEquals(Status.OK, load("t.emp", EMP, "I|7|g|70", "U|7|g|71", "U|1|a|11", "U|1|a|12"), action);
            assertEquals(List.of("1|a|12", "2|b|20", "3|c|30", "7|g|71"), rows("SELECT * FROM t.emp ORDER BY id"), action);
            handler.destroy();
        }
        // A third run with the default action writes SQL instead, to show how aggregation shapes
        // the statements.
        start("aggregateStagingTableRows=true", "generateSQL=true", "generateSQLDir=" + dir.resolve("sql"));
        assertEquals(Status.OK, load("t.emp", EMP, "U|1|a|11"));
        String sql = generatedSQL("t.emp");
        // The generated DDL marks position as SORTKEY and builds temp_emp from the staging table.
        assertTrue(sql.contains("\"position\" VARCHAR(30) SORTKEY"), sql);
        assertTrue(sql.contains("CREATE TEMP TABLE temp_emp AS SELECT * FROM _stage_emp"), sql);
    }

    @Test
    void auditHistoryKeepsEveryRowOfEveryFile() throws Exception {
        start("copyToAuditHistoryTable=true");
        assertEquals(Status.OK, load("t.emp", EMP, "I|4|d|40"));
        assertEquals(Status.OK, load("t.emp", EMP, "U|4|d|41", "D|3|c|30"));
        assertEquals(List.of("4|d|40|I", "4|d|41|U", "3|c|30|D"),
                rows("SELECT id, name, salary, optype FROM t.historical_emp ORDER BY position"));
        assertEquals(List.of("3"), rows("SELECT count(DISTINCT position) FROM t.historical_emp"));
    }

    @Test
    void truncateAfterLoadEmptiesTheTarget() throws Exception {
        start();
        // The T row empties the whole target, including the three base rows and the row 4 just
        // inserted.
        assertEquals(Status.OK, load("t.emp", EMP, "I|4|d|40", "T"));
        assertEquals(List.of(), rows("SELECT * FROM t.emp"));
    }

    @Test
    void generateSQLWritesEachTablesStatementsAndLeavesTheTargetAlone() throws Exception {
        // maxConnections=1 makes both tables share one client. The files checked below still hold
        // only their own table's statements.
        start("generateSQL=true", "generateSQLDir=" + dir.resolve("sql"), "maxConnections=1");
        assertEquals(Status.OK, load("t.emp", EMP, "U|1|a|11", "D|2|b|20", "I|4|d|40", "T"));
        assertEquals(Status.OK, load("t.dept", "id|title", "I|1|x"));
        String emp = generatedSQL("t.emp");
        // The default action is MERGE, and the file opens with a comment header that uses the
        // platform line separator.
        assertTrue(emp.startsWith("/*" + System.lineSeparator() + "Action: MERGE"), emp);
        for (String expected : new String[]{"BEGIN TRANSACTION;", "CREATE TEMP TABLE  _stage_emp", "COPY _stage_emp FROM 's3://bucket/t.emp/",
                "avro as 'auto' REGION 'us-east-1' TIMEFORMAT 'auto' DATEFORMAT 'auto';", "UPDATE t.emp SET",
                "DELETE FROM t.emp USING _stage_emp", "INSERT INTO t.emp SELECT", "TRUNCATE TABLE _stage_emp;", "TRUNCATE TABLE t.emp;"}) {
            assertTrue(emp.contains(expected), expected + " in " + emp);
        }
        assertTrue(emp.trim().endsWith("END TRANSACTION;"), emp);
        String dept = generatedSQL("t.dept");
        assertTrue(dept.contains("COPY _stage_dept") && !dept.contains("emp"), dept);
        // Generating SQL leaves the target unchanged even though the file held an update, a
        // delete, an insert and a truncate.
        assertEquals(EMP_ROWS, rows("SELECT * FROM t.emp ORDER BY id"));
    }

    @Test
    void metadataChangeLoadsTheNewColumn() throws Exception {
        start();
        assertEquals(Status.OK, load("t.dept", "id|title", "I|1|x"));
        // The column is added between two loads, so the second file's extra budget column has to
        // reach both the new row and the updated row 1.
        sql("ALTER TABLE t.dept ADD COLUMN budget integer");
        assertEquals(Status.OK, load("t.dept", "id|title|budget", "I|2|y|200", "U|1|x|100"));
        assertEquals(List.of("1|x|100", "2|y|200"), rows("SELECT * FROM t.dept ORDER BY id"));
    }

    @Test
    void copyErrorRollsBackLogsTheLoadErrorAndAbends() throws Throwable {
        start();
        String log = log(() -> assertEquals(Status.ABEND, load("t.emp", EMP, "I|4|d|40", "I|5|e|abc")));
        // The handler's error output carries the stl_load_errors fields of the failed COPY: line,
        // column and reason.
        assertTrue(log.contains("line_number = [2]") && log.contains("colname = [salary]")
                && log.contains("err_reason = [invalid input syntax for type integer"), log);
        // The rollback also removes row 4, whose line was valid, so the load is all or nothing.
        assertEquals(EMP_ROWS, rows("SELECT * FROM t.emp ORDER BY id"));
    }

    @Test
    void missingS3FileAbends() throws Throwable {
        start();
        EventState state = runner.writeFile("t.emp", List.of(EMP, "I|4|d|40"));
        state.getProperties().setProperty("fw.datafilename", "missing.avro");
        assertTrue(log(() -> assertEquals(Status.ABEND, execute(state))).contains("line_number = [0]"));
    }

    @Test
    void failedCommitOrStagingTruncateAbends() throws Exception {
        // A deferred unique constraint on name lets the copy and merge succeed, then fails at
        // commit, because 'a' is already row 1's name. The function raises an error whenever a
        // trigger calls it.
        sql("ALTER TABLE t.emp ADD UNIQUE (name) DEFERRABLE INITIALLY DEFERRED",
                "CREATE FUNCTION t.refuse() RETURNS trigger LANGUAGE plpgsql AS $$BEGIN RAISE EXCEPTION 'kept'; END$$");
        for (String action : new String[]{"merge", "mergeWithUpsert"}) {
            start("action=" + action);
            assertEquals(Status.ABEND, load("t.emp", EMP, "I|4|a|40"), action);
            handler.destroy();
        }
        start("action=mergeWithUpsert");
        assertEquals(Status.OK, load("t.dept", "id|title", "I|1|x"));
        RedshiftDataWareHouseJDBCClient client = RedshiftDataWareHouseJDBCClient.getInstance(new TableName("t.dept"));
        // The trigger makes truncating the temporary staging table fail. The commit keeps the
        // trigger, so the handler's own rollback on the next load does not remove it.
        client.executeUpdate("CREATE TRIGGER refuse BEFORE TRUNCATE ON _stage_dept EXECUTE FUNCTION t.refuse()");
        client.commit();
        // The copy into dept succeeds, but the staging truncate that follows fails, and the load
        // abends.
        assertEquals(Status.ABEND, load("t.dept", "id|title", "I|2|y"));
    }

    @Test
    void mergeRowCountMismatchRollsBackAndAbends() throws Exception {
        start();
        // Plain merge expects every update to hit a row. The update of key 9 matches nothing, so
        // the load abends and rolls back, and row 1's update is undone as well.
        assertEquals(Status.ABEND, load("t.emp", EMP, "U|1|a|11", "U|9|z|90"));
        assertEquals(EMP_ROWS, rows("SELECT * FROM t.emp ORDER BY id"));
    }

    @Test
    void upstreamStateWithoutAnS3FileOrOneTableAbends() throws Exception {
        start();
        EventState state = runner.writeFile("t.emp", List.of(EMP, "I|4|d|40"));
        // A file location other than s3 abends. So do a missing table name and the interlaced name
        // used for a file that mixes several tables.
        state.getProperties().setProperty("fw.location", "HDFS");
        assertEquals(Status.ABEND, execute(state));
        state.getProperties().setProperty("fw.location", "s3");
        state.setTableName(null);
        assertEquals(Status.ABEND, execute(state));
        state.setTableName(EventState.interlacedTableName);
        assertEquals(Status.ABEND, execute(state));
        assertEquals(EMP_ROWS, rows("SELECT * FROM t.emp ORDER BY id"));
    }

    @Test
    void missingTargetTableAbends() throws Exception {
        start();
        // A table that does not exist in the target abends the load.
        assertEquals(Status.ABEND, load("t.nothing", "id", "I|1"));
        RedshiftDataWareHouseJDBCClient client = RedshiftDataWareHouseJDBCClient.getInstance(new TableName("t.nothing"));
        TableMetaData nothing = new TableMetaData(new TableName("t.nothing"), List.of());
        // Given empty metadata for the missing table, both merge methods return false instead of
        // throwing.
        assertFalse(client.merge("t.nothing", "_stage_nothing", 0L, 0L, 1L, nothing));
        assertFalse(client.mergeWithUpsert("t.nothing", "_stage_nothing", 0L, 0L, 1L, nothing));
    }

    @Test
    void connectionLimitReusesAPooledClient() throws Throwable {
        start("maxConnections=1");
        assertEquals(Status.OK, load("t.emp", EMP, "I|4|d|40"));
        // With one connection allowed, the dept load logs that it reuses the emp client.
        String log = log(() -> assertEquals(Status.OK, load("t.dept", "id|title", "I|1|x")));
        assertTrue(log.contains("Re-using JDBC connection for table[t.dept]"), log);
        assertSame(RedshiftDataWareHouseJDBCClient.getInstance(new TableName("t.emp")),
                RedshiftDataWareHouseJDBCClient.getInstance(new TableName("t.dept")));
        // The three base rows plus the inserted row 4 show that the emp load committed on the
        // shared client.
        assertEquals(4, rows("SELECT * FROM t.emp").size());
        assertEquals(List.of("1|x"), rows("SELECT * FROM t.dept"));
    }

    @Test
    void oneCachedStatementStillLoadsAlternatingTables() throws Exception {
        // With one connection and maxStatements=1, the loads alternate tables, and the updates in
        // the third and fourth loads must still land.
        start("maxConnections=1", "maxStatements=1");
        assertEquals(Status.OK, load("t.emp", EMP, "I|4|d|40"));
        assertEquals(Status.OK, load("t.dept", "id|title", "I|1|x"));
        assertEquals(Status.OK, load("t.emp", EMP, "U|4|d|41"));
        assertEquals(Status.OK, load("t.dept", "id|title", "U|1|y"));
        assertEquals(List.of("4|d|41"), rows("SELECT * FROM t.emp WHERE id = 4"));
        assertEquals(List.of("1|y"), rows("SELECT * FROM t.dept"));
    }

    @Test
    void failureCallbackRollsBackAndDestroyClosesEveryClient() throws Exception {
        start();
        assertEquals(Status.OK, load("t.emp", EMP, "I|4|d|40"));
        EventState upStreamState = runner.writeFile("t.emp", List.of(EMP));
        EventState thisState = new EventState();
        // The state is marked as successful before failureCallback runs, so the rollback below
        // happens despite that flag.
        thisState.getProperties().setProperty("eh.success", "true");
        RedshiftDataWareHouseJDBCClient client = RedshiftDataWareHouseJDBCClient.getInstance(new TableName("t.emp"));
        // This insert stays uncommitted in the client's transaction.
        client.executeUpdate("INSERT INTO t.emp VALUES (8, 'h', 80)");
        handler.failureCallback(upStreamState, thisState);
        // failureCallback has already rolled the insert back, so this commit writes nothing, and
        // the count stays at the base three plus row 4.
        client.commit();
        assertEquals(4, rows("SELECT * FROM t.emp").size());
        handler.destroy();
        // After destroy, the table has no client any more, and the old client's execute returns
        // null.
        assertNull(RedshiftDataWareHouseJDBCClient.getInstance(new TableName("t.emp")));
        assertNull(client.execute("SELECT 1"));
    }
}
