/*
 * Holds the Redshift handler's settings with their defaults. It turns the string-valued action and
 * finalize action into enum values, logging and throwing ConfigException when a value is not
 * supported. Only setAction, setFinalizeAction and setGenerateSQLDir validate their input; the
 * statement limit and the URL and password rules are checked in the handler's init.
 */
package oracle.goldengate.eventhandler.redshift;

import oracle.goldengate.handler.filewriter.FWFinalizeAction;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration properties for Redshift event handler
 */
public class RedshiftEventHandlerProperties {
    private static final Logger logger = LoggerFactory.getLogger(RedshiftEventHandlerProperties.class);

    /**
     * Chooses how execute loads each file: stage only, stage then merge, or stage then merge with
     * upsert.
     */
    public enum Action {
        STAGE,
        MERGE,MERGE_WITH_UPSERT
    }

    /**
     * The default JDBC driver class, which init logs and every client request passes on.
     */
    private String driverClass = "com.amazon.redshift.jdbc.Driver";
    /**
     * Has no default, and init throws ConfigException while it is null.
     */
    private String connectionURL;
    private String userName;
    private String password;
    /**
     * When true, execute writes the client's SQL to files under generateSQLDir, whose default
     * dirsql is a relative path.
     */
    private boolean generateSQL;
    private String generateSQLDir = "dirsql";
    private String timestampFormat;
    private String dateFormat;
    /**
     * Built once per instance from the GROUPNAME JVM system property, lowercased, followed by
     * _stage_. GROUPNAME=R1 gives r1_stage_, and an unset property gives _stage_.
     */
    private String stagingTablePrefix = System.getProperty("GROUPNAME", "").toLowerCase()+"_stage_";
    /**
     * Comma-separated column names that execute splits and passes to stage.
     */
    private String stagingTableCols = "optype,position";
    private String auditHistoryTablePrefix = "historical_";
    private boolean copyToAuditHistoryTable = false;
    private boolean aggregateStagingTableRows = false;
    /**
     * Boxed so that init can skip its check when the value is null. The default of 250 is the top
     * of the range init accepts.
     */
    private Integer maxStatements = 250;
    /**
     * Passed to the client factory along with the other settings.
     */
    private Integer maxConnections = 10;
    private boolean reportThroughput = false;
    private FWFinalizeAction finalizeAction = FWFinalizeAction.ACTION_NONE;
    /**
     * MERGE is used when setAction is never called.
     */
    private Action action = Action.MERGE;

    public RedshiftEventHandlerProperties() {
    }

    public Action getAction() {
        return action;
    }

    /**
     * Case is ignored, so MERGEWITHUPSERT also selects MERGE_WITH_UPSERT. An unsupported value
     * leaves the current action unchanged and throws.
     */
    public void setAction(String action) {
        if (action.equalsIgnoreCase("stage")) {
            this.action = Action.STAGE;
        } else if(action.equalsIgnoreCase("merge")) {
            this.action = Action.MERGE;
        } else if(action.equalsIgnoreCase("mergeWithUpsert")) {
            this.action = Action.MERGE_WITH_UPSERT;
        }else {
            String err = new StringBuilder("The Redshift action of [").append(action).append("] is not supported.")
                    .append("  One of [stage,merge,mergeWithUpsert] is supported.").toString();
            logger.error(err);
            throw new ConfigException(err);
        }
    }

    public void setFinalizeAction(String action) {
        // FWFinalizeAction.compareAction decides whether the value matches none. Every other value
        // throws, so finalizeAction can only hold ACTION_NONE.
        if (FWFinalizeAction.ACTION_NONE.compareAction(action)) {
            this.finalizeAction = FWFinalizeAction.ACTION_NONE;
        } else
            {
            String err = new StringBuilder("The Redshift finalize action of [").append(action)
                    .append("] is not supported.  Only [none] is supported.").toString();
            logger.error(err);
            throw new ConfigException(err);
        }
    }

    public FWFinalizeAction getFinalizeAction() {
        return this.finalizeAction;
    }


    public String getDriverClass() {
        return this.driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getConnectionURL() {
        return this.connectionURL;
    }

    public void setConnectionURL(String connectionURL){
        this.connectionURL = connectionURL;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isGenerateSQL() {
        return generateSQL;
    }

    public void setGenerateSQL(boolean generateSQL) {
        this.generateSQL = generateSQL;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getStagingTablePrefix() {
        return stagingTablePrefix;
    }

    public void setStagingTablePrefix(String stagingTablePrefix) {
        this.stagingTablePrefix = stagingTablePrefix;
    }


    public String getStagingTableCols() {
        return stagingTableCols;
    }

    public void setStagingTableCols(String stagingTableCols) {
        this.stagingTableCols = stagingTableCols;
    }

    public void setGenerateSQLDir(String generateSQLDir) {
        // Both null and empty are rejected, so the directory execute builds file paths from is
        // never null or empty.
        if (generateSQLDir == null || generateSQLDir.isEmpty()) {
            String err = String.format("The configuration value [%s] for generateSQL is invalid", generateSQLDir);
            logger.error(err);
            throw new ConfigException(err);
        }
        this.generateSQLDir = generateSQLDir;
    }

    public String getGenerateSQLDir() {
        return generateSQLDir;
    }

    public String getAuditHistoryTablePrefix() {
        return auditHistoryTablePrefix;
    }

    public void setAuditHistoryTablePrefix(String auditHistoryTablePrefix) {
        this.auditHistoryTablePrefix = auditHistoryTablePrefix;
    }

    public boolean isCopyToAuditHistoryTable() {
        return copyToAuditHistoryTable;
    }

    public void setCopyToAuditHistoryTable(boolean copyToAuditHistoryTable) {
        this.copyToAuditHistoryTable = copyToAuditHistoryTable;
    }

    public boolean isAggregateStagingTableRows() {
        return aggregateStagingTableRows;
    }

    public void setAggregateStagingTableRows(boolean aggregateStagingTableRows) {
        this.aggregateStagingTableRows = aggregateStagingTableRows;
    }

    public Integer getMaxStatements() {
        return maxStatements;
    }

    public void setMaxStatements(Integer maxStatements) {
        this.maxStatements = maxStatements;
    }

    public Integer getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
    }

    public boolean isReportThroughput() {
        return reportThroughput;
    }

    public void setReportThroughput(boolean reportThroughput) {
        this.reportThroughput = reportThroughput;
    }
}
