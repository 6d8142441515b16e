package oracle.goldengate.eventhandler.redshift;

import oracle.goldengate.datasource.apply.SQLTemplate;

/**
 * Holds the ${NAME} SQL templates for Redshift; callers substitute the placeholders before running
 * them.
 */
public class RedshiftSQLTemplate implements SQLTemplate {

    /**
     * Created eagerly at class load; with the private constructor it is the only instance.
     */
    private static RedshiftSQLTemplate ourInstance = new RedshiftSQLTemplate();

    public static RedshiftSQLTemplate getInstance() {
        return ourInstance;
    }
    private RedshiftSQLTemplate() {

    }

    // Template to update target table from aggregated data
    private String sqlUpdateTargetUsingStaged = "UPDATE ${TARGET} ${SET} FROM ${STAGE} WHERE ${WHERECLAUSE}";
    // Template to delete from target table from aggregated data
    private String sqlDeleteTargetUsingStaged = "DELETE FROM ${TARGET} USING ${STAGE} WHERE ${WHERECLAUSE}";
    // Template to insert into target table from aggregated data
    private String sqlInsertTargetUsingStaged = "INSERT INTO ${TARGET} SELECT ${COLUMNS} FROM ${STAGE}";

    // Template to create staging table
    private String sqlStagingTableDDL = "CREATE ${TEMP} TABLE ${IFNOTEXISTS} ${STAGE} ${COLDEF}";

    // Template to alter staging table DDL
    private String sqlAlterStagingTableDDL = "ALTER TABLE ${STAGE} ADD COLUMN ${COLUMN} VARCHAR(30)";

    // Redshift COPY template loading a staged S3 file with access key credentials
    private String sqlS3COPY = "COPY ${STAGE} FROM 's3://${BUCKET}/${S3DIR}/${S3FILENAME}' CREDENTIALS 'aws_access_key_id=${accessKeyId};aws_secret_access_key=${secretKey}' ${FORMAT} REGION '${REGION}' TIMEFORMAT ${TIMEFORMAT} DATEFORMAT ${DATEFORMAT}";

    // Template to move aggregated records into temp table
    private String sqlAggregatedStagingTableDDL = "CREATE ${TEMP} TABLE ${AGGREGATED_STAGE} AS " +
            "SELECT * FROM ${STAGE} WHERE \"position\" in (SELECT MAX(\"position\") FROM ${STAGE} GROUP BY ${KEYS})";

    // Template to rename table
    private String sqlTableRename = "ALTER TABLE ${FROM} RENAME TO ${TO}";

    /**
     * Unlike the other templates, the filename is a JDBC bind parameter rather than a ${}
     * placeholder.
     */
    public final String SQL_SELECT_LOAD_ERROR = "SELECT * FROM stl_load_errors WHERE filename = ?";

    /**
     * Both placeholders sit inside single quotes, so substituted names are compared as string
     * literals.
     */
    public final String SQL_SELECT_COLUMN_DEFS = "SELECT \"column\",\"type\" FROM pg_table_def WHERE tablename = '${TABLENAME}' and schemaname = '${SCHEMANAME}'";

    @Override
    public String getSqlUpdateTargetUsingStaged() {
        return sqlUpdateTargetUsingStaged;
    }

    @Override
    public String getSqlDeleteTargetUsingStaged() {
        return sqlDeleteTargetUsingStaged;
    }

    @Override
    public String getSqlInsertTargetUsingStaged() {
        return sqlInsertTargetUsingStaged;
    }

    @Override
    public String getSqlStagingTableDDL() {
        return sqlStagingTableDDL;
    }

    /**
     * Every column added through this template is typed VARCHAR(30).
     */
    @Override
    public String getSqlAlterStagingTableDDL() {
        return sqlAlterStagingTableDDL;
    }

    /**
     * Returns the S3 COPY template whatever params are passed.
     */
    @Override
    public String getSqlStaging(Object... params) {
        return sqlS3COPY;
    }

    /**
     * The template keeps, for each ${KEYS} group, the staged row with the highest "position"; e.g.
     * rows for one key at positions 3 and 7 leave only the row at 7.
     */
    @Override
    public String getSqlAggregatedStagingTableDDL() {
        return sqlAggregatedStagingTableDDL;
    }

    @Override
    public String getSqlTableRename() {
        return sqlTableRename;
    }
}
