package oracle.goldengate.datasource.metadata.provider;

/**
 * Stand-in for the host's holder of the one target metadata provider.
 */
public class TargetMetaDataStore {
    private static final TargetMetaDataStore instance = new TargetMetaDataStore();
    private volatile TargetMetaDataProvider metaDataProvider;

    public static TargetMetaDataStore getInstance() {
        return instance;
    }

    public TargetMetaDataProvider getMetaDataProvider() {
        return metaDataProvider;
    }

    void setMetaDataProvider(TargetMetaDataProvider metaDataProvider) {
        this.metaDataProvider = metaDataProvider;
    }

    public static void unsetMetaDataProvider() {
        instance.metaDataProvider = null;
    }
}
