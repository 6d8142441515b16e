package oracle.goldengate.datasource.metadata.provider;

/**
 * Stand-in for the host's target metadata provider type.
 */
public interface TargetMetaDataProvider {
}
