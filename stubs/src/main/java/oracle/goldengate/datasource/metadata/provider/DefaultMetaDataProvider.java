package oracle.goldengate.datasource.metadata.provider;

/**
 * Stand-in for the host's default metadata provider, which may let a target auto-configure another.
 */
public class DefaultMetaDataProvider implements TargetMetaDataProvider {
    private final boolean autoConfigure;

    public DefaultMetaDataProvider(boolean autoConfigure) {
        this.autoConfigure = autoConfigure;
    }

    public boolean isAutoConfigure() {
        return autoConfigure;
    }
}
