package oracle.goldengate.datasource.apply;

/**
 * Stand-in for the host's SQL templates of the staging and merge apply. Placeholders are written
 * ${NAME} and filled in by the caller.
 */
public interface SQLTemplate {

    String getSqlUpdateTargetUsingStaged();

    String getSqlDeleteTargetUsingStaged();

    String getSqlInsertTargetUsingStaged();

    String getSqlStagingTableDDL();

    String getSqlAlterStagingTableDDL();

    String getSqlStaging(Object... params);

    String getSqlAggregatedStagingTableDDL();

    String getSqlTableRename();

    default String getSqlTruncateTable() {
        return "TRUNCATE TABLE ${TABLENAME}";
    }

    default String getSqlDeleteTable() {
        return "DELETE FROM ${TABLENAME}";
    }

    default String getSqlDropTable() {
        return "DROP TABLE ${TABLENAME}";
    }

    default String getSqlInsertIntoTargetSelectAllFromSource() {
        return "INSERT INTO ${TARGETTABLE} SELECT * FROM ${SOURCETABLE}";
    }
}
