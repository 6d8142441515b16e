/*
 * Checks, without loading data, how RedshiftEventHandler and RedshiftConfigurationValidator treat
 * settings. The handler's init returns OK or throws ConfigException depending on the connection
 * and statement-limit settings, and some setters reject bad values as soon as they are called. For
 * gg.target=redshift, the validator fills a bare Properties with the whole filewriter, s3,
 * redshift chain and the JDBC metadata provider, and rejects values that conflict with that chain.
 * When the target is another one, or none is given, it leaves the properties as they were.
 */
package oracle.goldengate.eventhandler.redshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.function.Consumer;

import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.metadata.provider.DsMDP;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.util.ConfigException;

import org.junit.jupiter.api.Test;

class RedshiftConfigurationTest {

    /**
     * Gives each case a fully connected handler, then lets the lambda change only the setting
     * under test before init runs.
     */
    private static RedshiftEventHandler handler(Consumer<RedshiftEventHandler> settings) {
        RedshiftEventHandler handler = new RedshiftEventHandler();
        handler.setConnectionURL("jdbc:redshift://localhost:5432/redshift");
        handler.setUserName("redshift");
        handler.setPassword("redshift");
        settings.accept(handler);
        return handler;
    }

    @Test
    void initAcceptsValidSettingsAndRejectsInvalidOnes() {
        assertEquals(GGDataSource.Status.OK, handler(h -> h.setMaxStatements(250)).init(null));
        assertEquals(GGDataSource.Status.OK, handler(h -> { h.setUserName(null); h.setPassword(null); }).init(null));
        assertThrows(ConfigException.class, () -> handler(h -> h.setConnectionURL(null)).init(null));
        assertThrows(ConfigException.class, () -> handler(h -> h.setPassword(null)).init(null));
        assertThrows(ConfigException.class, () -> handler(h -> h.setMaxStatements(0)).init(null));
        assertThrows(ConfigException.class, () -> handler(h -> h.setMaxStatements(251)).init(null));
    }

    @Test
    void settersRejectWhatTheyDoNotSupport() {
        RedshiftEventHandler handler = new RedshiftEventHandler();
        // Each of these three values is accepted, so the throws below come only from the changed
        // argument.
        handler.setAction("MergeWithUpsert");
        handler.setFinalizeAction("NONE");
        handler.setGenerateSQLDir("sql");
        assertThrows(ConfigException.class, () -> handler.setAction("upsert"));
        assertThrows(ConfigException.class, () -> handler.setFinalizeAction("delete"));
        // An empty or null SQL directory fails in the setter itself, before init is ever called.
        assertThrows(ConfigException.class, () -> handler.setGenerateSQLDir(""));
        assertThrows(ConfigException.class, () -> handler.setGenerateSQLDir(null));
    }

    /**
     * Only the target and the event handler's connection settings are set, so every chain key
     * asserted later must come from the validator.
     */
    private static Properties redshiftTarget() {
        Properties properties = new Properties();
        properties.setProperty("gg.target", "redshift");
        properties.setProperty("gg.eventhandler.redshift.connectionURL", "jdbc:redshift://localhost:5432/redshift");
        properties.setProperty("gg.eventhandler.redshift.UserName", "redshift");
        properties.setProperty("gg.eventhandler.redshift.Password", "secret");
        return properties;
    }

    @Test
    void autoConfigurationFillsTheChainAndTheMetadataProvider() {
        TargetMetaDataStore.unsetMetaDataProvider();
        Properties properties = redshiftTarget();
        // The validator writes its defaults into the Properties object it is given, so the
        // assertions below read that same object.
        new RedshiftConfigurationValidator().validateHandlerConfiguration("redshift", properties);

        assertEquals("redshift", properties.getProperty("gg.handlerlist"));
        assertEquals("filewriter", properties.getProperty("gg.handler.redshift.type"));
        assertEquals("s3", properties.getProperty("gg.handler.redshift.eventHandler"));
        assertEquals("redshift", properties.getProperty("gg.eventhandler.s3.eventHandler"));
        assertEquals("redshift", properties.getProperty("gg.eventhandler.redshift.type"));
        assertEquals("avro_row_ocf", properties.getProperty("gg.handler.redshift.format"));
        assertEquals("true", properties.getProperty("gg.handler.redshift.partitionByTable"));
        assertEquals("delete-insert-increment-pos", properties.getProperty("gg.handler.redshift.format.pkUpdateHandling"));
        assertEquals("${fullyQualifiedTableName}", properties.getProperty("gg.eventhandler.s3.pathMappingTemplate"));
        assertEquals("true", properties.getProperty("gg.aggregate.operations"));
        assertEquals("jdbc", properties.getProperty("gg.mdp.type"));
        assertEquals("jdbc:redshift://localhost:5432/redshift", properties.getProperty("gg.mdp.connectionUrl"));
        assertEquals("secret", properties.getProperty("gg.mdp.password"));
        assertTrue(TargetMetaDataStore.getInstance().getMetaDataProvider() instanceof DsMDP);
    }

    @Test
    void autoConfigurationRejectsConflictsAndMissingSettings() {
        // The first three pairs replace a value the validator would otherwise set to its own
        // choice. The fourth gives an empty password.
        String[][] conflicts = {{"gg.handlerlist", "other"}, {"gg.handler.redshift.format", "delimitedtext"},
                {"gg.handler.redshift.format.pkUpdateHandling", "abend"}, {"gg.eventhandler.redshift.Password", ""}};
        for (String[] conflict : conflicts) {
            // Every case starts again from clean properties, so an exception can only come from
            // that case's single conflicting key.
            Properties properties = redshiftTarget();
            properties.setProperty(conflict[0], conflict[1]);
            // The key is passed as the assertion message, so a failure names the setting that was
            // let through.
            assertThrows(ConfigException.class,
                    () -> new RedshiftConfigurationValidator().validateHandlerConfiguration("redshift", properties), conflict[0]);
        }
    }

    @Test
    void stagingTableAggregationLeavesInMemoryAggregationAlone() {
        Properties properties = redshiftTarget();
        properties.setProperty("gg.eventhandler.redshift.aggregateStagingTableRows", "true");
        new RedshiftConfigurationValidator().validateHandlerConfiguration("redshift", properties);
        assertNull(properties.getProperty("gg.aggregate.operations"));
    }

    @Test
    void anotherTargetIsLeftUnchanged() {
        Properties properties = redshiftTarget();
        properties.setProperty("gg.target", "snowflake");
        Properties before = (Properties) properties.clone();
        new RedshiftConfigurationValidator().validateHandlerConfiguration("redshift", properties);
        new RedshiftConfigurationValidator().validateGeneralConfiguration(new DataSourceConfig(properties));
        assertEquals(before, properties);
    }

    @Test
    void generalConfigurationAbendsOnMissingColumns() {
        Properties properties = redshiftTarget();
        new RedshiftConfigurationValidator().validateGeneralConfiguration(new DataSourceConfig(properties));
        // General validation turns on abending for missing columns when the target is redshift.
        assertEquals("true", properties.getProperty("gg.abend.on.missing.columns"));

        Properties untargeted = new Properties();
        new RedshiftConfigurationValidator().validateGeneralConfiguration(new DataSourceConfig(untargeted));
        // With no gg.target at all, general validation adds nothing.
        assertTrue(untargeted.isEmpty());
    }
}
