package oracle.goldengate.datasource;

import java.util.Properties;

/**
 * Stand-in for the host's general configuration, over a Properties.
 */
public class DataSourceConfig {
    private final Properties properties;

    public DataSourceConfig(Properties properties) {
        this.properties = properties;
    }

    public String getPropertyUsingStringKey(String key) {
        return properties.getProperty(key);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }
}
