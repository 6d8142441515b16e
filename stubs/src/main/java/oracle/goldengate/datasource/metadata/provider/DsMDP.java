package oracle.goldengate.datasource.metadata.provider;

import java.util.Properties;

/**
 * Plain stand-in for the host's configurable metadata provider: it keeps the properties it was
 * given and becomes the store's provider. Reading metadata is the host's work.
 */
public class DsMDP implements TargetMetaDataProvider {
    public enum MDP {
        jdbc
    }

    private final Properties properties;

    public DsMDP(Properties properties) {
        this.properties = properties;
    }

    public void initMDP() {
        TargetMetaDataStore.getInstance().setMetaDataProvider(this);
    }
}
