package oracle.goldengate.util.datawarehouse.apply;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in for the host's staging and merge apply: the operations a data warehouse client
 * implements, and builders that fill the ${...} placeholders of its SQL templates.
 */
public interface DataWareHouseApply {

    boolean getTableMetadata(TableName tableName);

    boolean stage(String target, String stage, boolean stageOnly, boolean isTempTable, boolean ifNotExistsClause,
                  String[] additionalStagingCols, boolean copyToAuditHistoryTable, String auditHistoryTable,
                  Object... params);

    boolean merge(String target, String stage, Object... params);

    /**
     * Appends target.key = stage.key for each key, joined by AND, then, when values are given,
     * stage.column IN ('value', ...) for each column.
     */
    default void getWhereClause(String target, String stage, Iterator<String> keys, List<String> columnValues,
                                List<String> columns, String quote, StringBuilder sb) {
        List<String> conditions = new ArrayList<>();
        keys.forEachRemaining(key -> conditions.add(target + "." + quote + key + quote + " = "
                + stage + "." + quote + key + quote));
        if (columnValues != null) {
            String values = columnValues.stream().map(value -> "'" + value + "'").collect(Collectors.joining(","));
            columns.forEach(column -> conditions.add(stage + "." + quote + column + quote + " IN (" + values + ")"));
        }
        sb.append(String.join(" AND ", conditions));
    }

    /**
     * Fills ${TARGET}, ${STAGE} and ${COLUMNS} (the columns less the excluded ones), adding the
     * WHERE clause when it is not null.
     */
    default String getSQLInsertTargetUsingStaged(String target, String stage, String whereClause, String quote,
                                                 List<String> cols, Set<String> excludedCols, String template) {
        String columns = cols.stream().filter(col -> excludedCols == null || !excludedCols.contains(col))
                .map(col -> quote + col + quote).collect(Collectors.joining(","));
        String sql = template.replace("${TARGET}", target).replace("${STAGE}", stage).replace("${COLUMNS}", columns);
        return (whereClause == null) ? sql : sql + " WHERE " + whereClause;
    }

    default String getSQLDeleteTargetUsingStaged(String target, String stage, String whereClause, Set<String> keys,
                                                 String template) {
        return template.replace("${TARGET}", target).replace("${STAGE}", stage).replace("${WHERECLAUSE}", whereClause);
    }

    /**
     * Fills ${SET} with the columns that are not keys, set from the staging table; when every
     * column is a key, with all of them.
     */
    default String getSQLUpdateTargetUsingStaged(String target, String stage, String whereClause, Set<String> keys,
                                                 List<String> cols, String quote, String template) {
        List<String> setCols = cols.stream().filter(col -> !keys.contains(col)).collect(Collectors.toList());
        String set = "SET " + (setCols.isEmpty() ? cols : setCols).stream()
                .map(col -> quote + col + quote + " = " + stage + "." + quote + col + quote)
                .collect(Collectors.joining(", "));
        return template.replace("${TARGET}", target).replace("${STAGE}", stage).replace("${SET}", set)
                .replace("${WHERECLAUSE}", whereClause);
    }

    default String getStagingTableDDL(String target, String stage, boolean isTempTable, boolean ifNotExistsClause,
                                      String coldef, String template) {
        return template.replace("${TEMP}", isTempTable ? "TEMP" : "")
                .replace("${IFNOTEXISTS}", ifNotExistsClause ? "IF NOT EXISTS" : "")
                .replace("${TARGET}", target).replace("${STAGE}", stage).replace("${COLDEF}", coldef);
    }

    default String getAggregatedStagingTableDDL(String aggregatedStage, String stage, boolean isTempTable,
                                                Set<String> keys, String quote, String template) {
        String keyList = keys.stream().map(key -> quote + key + quote).collect(Collectors.joining(","));
        return template.replace("${TEMP}", isTempTable ? "TEMP" : "").replace("${AGGREGATED_STAGE}", aggregatedStage)
                .replace("${STAGE}", stage).replace("${KEYS}", keyList);
    }

    default List<String> getAlterStagingTableDDL(String stage, String[] columns, String quote, String template) {
        List<String> sqls = new ArrayList<>();
        for (String column : columns) {
            sqls.add(template.replace("${STAGE}", stage).replace("${COLUMN}", quote + column + quote));
        }
        return sqls;
    }
}
