package oracle.goldengate.datasource.meta;

import java.util.Objects;

/**
 * Stand-in for the host's table name, made from [schema.]table.
 */
public class TableName {
    private final String schemaName;
    private final String shortName;

    public TableName(String name) {
        int dot = name.lastIndexOf('.');
        schemaName = (dot < 0) ? null : name.substring(0, dot);
        shortName = name.substring(dot + 1);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getOriginalName() {
        return hasSchemaName() ? schemaName + "." + shortName : shortName;
    }

    /**
     * Always false in this stub, and a three-part name keeps its first two parts together as the
     * schema, unlike the host, which reports a catalog for such a name.
     */
    public boolean hasCatalogName() {
        return false;
    }

    public String getOriginalCatalogName() {
        return null;
    }

    public boolean hasSchemaName() {
        return schemaName != null;
    }

    public String getOriginalSchemaName() {
        return schemaName;
    }

    public String getOriginalShortName() {
        return shortName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TableName && Objects.equals(getOriginalName(), ((TableName) o).getOriginalName());
    }

    @Override
    public int hashCode() {
        return getOriginalName().hashCode();
    }

    @Override
    public String toString() {
        return getOriginalName();
    }
}
