package oracle.goldengate.datasource;

import java.util.Properties;

/**
 * Stand-in for the host's configuration validator, which the host finds through ServiceLoader and
 * calls before the handlers start.
 */
public interface ConfigurationValidator {

    void validateHandlerConfiguration(String handlerName, Properties allProperties);

    void validateGeneralConfiguration(DataSourceConfig dataSourceConfig);

    /**
     * Reads gg.handler.[nameOrPrefix].[property], or [nameOrPrefix][property] when nameOrPrefix
     * is a whole prefix ending in a dot. With trim set, the value is trimmed.
     */
    default String getHandlerProperty(Properties allProperties, String nameOrPrefix, String property, boolean trim) {
        return readProperty(allProperties, "gg.handler.", nameOrPrefix, property, trim);
    }

    /**
     * As getHandlerProperty, for gg.eventhandler.[name].[property].
     */
    default String getEventHandlerProperty(Properties allProperties, String nameOrPrefix, String property, boolean trim) {
        return readProperty(allProperties, "gg.eventhandler.", nameOrPrefix, property, trim);
    }

    default void setProperty(Properties allProperties, String key, String value) {
        allProperties.setProperty(key, value);
    }

    private static String readProperty(Properties allProperties, String kind, String nameOrPrefix, String property,
                                       boolean trim) {
        String prefix = nameOrPrefix.endsWith(".") ? nameOrPrefix : kind + nameOrPrefix + ".";
        String value = allProperties.getProperty(prefix + property);
        return (trim && value != null) ? value.trim() : value;
    }
}
