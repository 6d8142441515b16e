package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in for the host's state that one link of the event handler chain hands to the next.
 */
public class EventState {
    /** Table name of a file that holds the operations of several tables. */
    public static final TableName interlacedTableName = new TableName("GG_INTERLACED");

    public static class OperationCountInfo {
        private final long insertCount;
        private final long updateCount;
        private final long deleteCount;

        public OperationCountInfo(long insertCount, long updateCount, long deleteCount) {
            this.insertCount = insertCount;
            this.updateCount = updateCount;
            this.deleteCount = deleteCount;
        }

        public long getInsertCount() {
            return insertCount;
        }

        public long getUpdateCount() {
            return updateCount;
        }

        public long getDeleteCount() {
            return deleteCount;
        }
    }

    private Properties properties = new Properties();
    private TableName tableName;
    private TableMetaData tableMetaData;
    private boolean metadataChange;
    private OperationCountInfo operationCountInfo = new OperationCountInfo(0, 0, 0);

    public Properties getProperties() {
        return properties;
    }

    public TableName getTableName() {
        return tableName;
    }

    public void setTableName(TableName tableName) {
        this.tableName = tableName;
    }

    public TableMetaData getTableMetadata() {
        return tableMetaData;
    }

    public void setTableMetadata(TableMetaData tableMetaData) {
        this.tableMetaData = tableMetaData;
    }

    public boolean metadataChange() {
        return metadataChange;
    }

    public void setMetadataChange(boolean metadataChange) {
        this.metadataChange = metadataChange;
    }

    public OperationCountInfo getOperationCountInfo() {
        return operationCountInfo;
    }

    public void setOperationCountInfo(OperationCountInfo operationCountInfo) {
        this.operationCountInfo = operationCountInfo;
    }

    public void copyEventState(EventState other) {
        properties = new Properties();
        properties.putAll(other.properties);
        tableName = other.tableName;
        tableMetaData = other.tableMetaData;
        metadataChange = other.metadataChange;
        operationCountInfo = other.operationCountInfo;
    }
}
