package oracle.goldengate.datasource;

/**
 * Stand-in for the host's data source configuration, handed to EventHandler.init.
 */
public class DsConfiguration {
}
