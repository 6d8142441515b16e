package oracle.goldengate.datasource.meta;

/**
 * Stand-in for the host's column metadata.
 */
public class ColumnMetaData {
    private final String columnName;

    public ColumnMetaData(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }
}
