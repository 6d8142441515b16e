package oracle.goldengate.datasource.meta;

import java.util.List;

/**
 * Stand-in for the host's table metadata: the table's name and its replicated columns.
 */
public class TableMetaData {
    private final TableName tableName;
    private final List<ColumnMetaData> columnMetaData;

    public TableMetaData(TableName tableName, List<ColumnMetaData> columnMetaData) {
        this.tableName = tableName;
        this.columnMetaData = columnMetaData;
    }

    public TableName getTableName() {
        return tableName;
    }

    public List<ColumnMetaData> getColumnMetaData() {
        return columnMetaData;
    }
}
