/*
 * Auto-configures a replication pipeline for gg.target=redshift by filling in defaults and
 * checking values in the properties passed in, and throws ConfigException where a value conflicts
 * with the required one. validateHandlerConfiguration first enforces the fixed names of the chain,
 * then walks it: a file writer handler whose event handler has type s3, whose own event handler
 * has type redshift. Only when that chain matches does it apply the file writer, formatter, s3 and
 * redshift settings in turn. It may then build a JDBC metadata provider from the redshift
 * connection values and register it through the shared TargetMetaDataStore.
 * validateGeneralConfiguration separately defaults gg.abend.on.missing.columns on the
 * DataSourceConfig.
 */
package oracle.goldengate.eventhandler.redshift;

import java.util.Properties;

import oracle.goldengate.datasource.ConfigurationValidator;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.conf.PropertyOption;
import oracle.goldengate.datasource.metadata.provider.DefaultMetaDataProvider;
import oracle.goldengate.datasource.metadata.provider.DsMDP;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataProvider;
import oracle.goldengate.datasource.metadata.provider.TargetMetaDataStore;
import oracle.goldengate.util.ConfigException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements pre-configuration of handlers, dependent handlers, formatters and
 * Metadata Providers for replication to Redshift target database.
 */
public class RedshiftConfigurationValidator implements ConfigurationValidator {
    /**
     * Shared by every method below; each default written into the properties is recorded with an
     * info line naming the key and, except for the password, its value.
     */
    private static final Logger logger = LoggerFactory.getLogger(RedshiftConfigurationValidator.class);

    /**
     * The instance holds no fields, so every method works only on the Properties or
     * DataSourceConfig it is given.
     */
    public RedshiftConfigurationValidator() {
    }

    /**
     * Checks the handler named by key. It returns without changes when gg.target is not exactly
     * redshift. It also stops quietly, after the fixed chain names are enforced, when the handler
     * or either event handler in the chain has another type. Any required value that is missing or
     * wrong surfaces as a ConfigException.
     */
    @Override
    public void validateHandlerConfiguration(String key, Properties allProperties) {
        logger.debug("This Redshift Validator is invoked.");

        // The match is exact and case-sensitive, so a value such as Redshift leaves every property
        // untouched.
        final String target = allProperties.getProperty("gg.target");
        // Auto configure only when [gg.target=redshift].
        if (target == null || !target.equals("redshift")) {
            return;
        }

        logger.info("Auto configuration has detected replication target [redshift].");
        // Runs before any lookup below, so a configuration holding only gg.target=redshift gains
        // the names redshift and s3 and their types before the chain is walked. It throws instead
        // when one of those properties already holds a different value.
        autoConfigureTargetComponents(allProperties);        
        
        // An empty type is treated like a missing one and ends the check quietly, as does any type
        // other than filewriter.
        final String handlerType = getHandlerProperty(allProperties, key, "type", true);
        // Auto configure only when handler is File Writer.
        if (handlerType == null || handlerType.isEmpty() || !handlerType.equals("filewriter")) {
            return;
        }

        // The file writer's eventHandler value is a name, not a type; it keys the s3 event
        // handler's own properties here and in autoConfigureS3EventHandler.
        final String eventHandlerInFW = getHandlerProperty(allProperties, key, "eventHandler", true);
        if (eventHandlerInFW == null) {
            return;
        }

        String ehType = getEventHandlerProperty(allProperties, eventHandlerInFW, "type", true);
        // Auto configure only when the event handler is the S3 event handler.
        if (ehType == null || ehType.isEmpty() || !ehType.equals("s3")) {
            return;
        }

        // Likewise the s3 event handler names the next handler in the chain; that name keys the
        // redshift event handler's properties and the connection values read for the metadata
        // provider.
        final String eventHandlerInS3EventHandler = getEventHandlerProperty(allProperties, eventHandlerInFW,
                "eventHandler", true);
        if (eventHandlerInS3EventHandler == null) {
            return;
        }

        ehType = getEventHandlerProperty(allProperties, eventHandlerInS3EventHandler, "type", true);
        // Auto configure only when the event handler is the Redshift event handler.
        if (ehType == null || ehType.isEmpty() || !ehType.equals("redshift")) {
            return;
        }

        logger.debug("Auto configuring File Writer handler for Redshift target.");

        // Each step throws as soon as it finds a conflicting value, so the later steps in this
        // sequence do not run after a failure.
        autoConfigureFileWriterHandler(key, allProperties);
        autoConfigureAvroFormatter(key, allProperties);
        autoConfigureS3EventHandler(eventHandlerInFW, allProperties);
        autoConfigureRedshiftEventHandler(eventHandlerInS3EventHandler, allProperties);
        // Safe only after autoConfigureRedshiftEventHandler, which throws if any of the three
        // connection values is missing or empty. Otherwise the metadata provider could be given null values.
        autoConfigureJDBCMDP(eventHandlerInS3EventHandler, allProperties);

    }
    
	/**
	 * Enforces a fixed chain of names: handler list redshift, file writer handler redshift, its
	 * event handler s3 of type s3, and that handler's event handler redshift of type redshift.
	 * Each missing property is written with its default and logged. A present one must equal the
	 * default exactly, otherwise a ConfigException names the required value. For example,
	 * gg.handlerlist=redshift,extra or an empty string fails, because the comparison is a
	 * whole-string equals, not a list or trimmed match.
	 */
	private void autoConfigureTargetComponents(Properties allProperties) {
        String handlerlist = allProperties.getProperty("gg.handlerlist");
        if (handlerlist == null) {
            setProperty(allProperties, "gg.handlerlist", "redshift");
			logger.info("Auto configuration has set the property [{}] to the value [{}].",
					"gg.handlerlist", "redshift");
			// The local copy is updated too, so the check below passes for the value just written;
			// each later block repeats this pattern.
			handlerlist = "redshift";
		}
		if (!handlerlist.equals("redshift")) {
			final String err = String.format(
					"Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].",
					"gg.target", "redshift", "gg.handlerlist", "redshift");
			throw new ConfigException(err);
		}
		
		// Only the error message below uses this name; the property keys in this method spell
		// redshift out directly, so renaming needs both places.
		final String fwName = "redshift";
		String fwType = allProperties.getProperty("gg.handler.redshift.type");
		if (fwType == null) {
			setProperty(allProperties, "gg.handler.redshift.type", "filewriter");
			logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.handler.redshift.type",
					"filewriter");
			fwType = "filewriter";
		}
		if (!fwType.equals("filewriter")) {
			final String err = String.format(
					"Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].",
					"gg.target", "redshift", "gg.handler." + fwName + ".type", "filewriter");
			throw new ConfigException(err);
		}
		
		// This is the event handler's name, not its type; the next two checks use s3 as that name
		// inside their keys.
		String s3Name = allProperties.getProperty("gg.handler.redshift.eventHandler");
		if (s3Name == null) {
			setProperty(allProperties, "gg.handler.redshift.eventHandler", "s3");
			logger.info("Auto configuration has set the property [{}] to the value [{}].",
					"gg.handler.redshift.eventHandler", "s3");
			s3Name = "s3";
		}
		if (!s3Name.equals("s3")) {
			final String err = String.format(
					"Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].",
					"gg.target", "redshift", "gg.handler.redshift.eventHandler", "s3");
			throw new ConfigException(err);
		}
		
		String s3Type = allProperties.getProperty("gg.eventhandler.s3.type");
		if (s3Type == null) {
			setProperty(allProperties, "gg.eventhandler.s3.type", "s3");
			logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.eventhandler.s3.type",
					"s3");
			s3Type = "s3";
		}
		if (!s3Type.equals("s3")) {
			final String err = String.format(
					"Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].",
					"gg.target", "redshift", "gg.eventhandler.s3.type", "s3");
			throw new ConfigException(err);
		}
		
		// Again a name: the redshift event handler's properties are looked up under
		// gg.eventhandler.redshift below.
		String redshiftName = allProperties.getProperty("gg.eventhandler.s3.eventHandler");
		if (redshiftName == null) {
			setProperty(allProperties, "gg.eventhandler.s3.eventHandler", "redshift");
			logger.info("Auto configuration has set the property [{}] to the value [{}].",
					"gg.eventhandler.s3.eventHandler", "redshift");
			redshiftName = "redshift";
		}
		if (!redshiftName.equals("redshift")) {
			final String err = String.format(
					"Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].",
					"gg.target", "redshift", "gg.eventhandler.s3.eventHandler", "redshift");
			throw new ConfigException(err);
		}
		
		String redshiftType = allProperties.getProperty("gg.eventhandler.redshift.type");
		if (redshiftType == null) {
			setProperty(allProperties, "gg.eventhandler.redshift.type", "redshift");
			logger.info("Auto configuration has set the property [{}] to the value [{}].",
					"gg.eventhandler.redshift.type", "redshift");
			redshiftType = "redshift";
		}
		if (!redshiftType.equals("redshift")) {
			final String err = String.format(
					"Auto configuration property[%s] is set to [%s]. The property [%s] has to be set to [%s].",
					"gg.target", "redshift", "gg.eventhandler.redshift.type", "redshift");
			throw new ConfigException(err);
		}
	}    

    /**
     * Works on the DataSourceConfig rather than the handler Properties, and only when gg.target is
     * exactly redshift. It defaults gg.abend.on.missing.columns to true; an existing value is kept
     * as it is, and a warning is logged when it does not read as true.
     */
    @Override
    public void validateGeneralConfiguration(DataSourceConfig dataSourceConfig) {
        // Auto configure only when [gg.target=redshift].
        final String target = dataSourceConfig.getPropertyUsingStringKey("gg.target");
        if (target == null || !target.equals("redshift")) {
            return;
        }

        final String str = dataSourceConfig.getPropertyUsingStringKey("gg.abend.on.missing.columns");
        if (str == null) {
            dataSourceConfig.setProperty("gg.abend.on.missing.columns", "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].", "gg.abend.on.missing.columns", "true");
        } else {
            try {
                // Boolean.parseBoolean accepts only true, in any letter case; every other text,
                // such as yes or 1, parses as false and leads to the warning rather than an error.
                final boolean booleanVal = Boolean.parseBoolean(str);
                if (!booleanVal) {
                    logger.warn("The property [gg.abend.on.missing.columns] is not set to [true]."
                    		+ " If GoldenGate extract trail is configured to write compressed updates,"
                    		+ " this can lead to target columns set to null when column values are not available in the trail file.");
                }
            } catch (Exception e) {
                throw new ConfigException("Invalid value for configuration: [gg.abend.on.missing.columns].", e);
            }
        }
    }

    /**
     * Uses the singleton TargetMetaDataStore to decide whether a JDBC metadata provider may
     * replace the current one. If so, it writes the provider settings under the MDP key prefix,
     * copying the connection URL, user name and password from the redshift event handler ehName,
     * and starts a new DsMDP from the updated properties. A provider of any other class leaves
     * autoConfigure false, and nothing is written.
     */
    private void autoConfigureJDBCMDP(String ehName, Properties allProperties) {
        // The db MDP will be considered for auto-configuration only when:
        // 1. The target MDP is not configured.
        // 2. The target MDP is configured but it is an instance of default MDP which allows auto-configure.
        // If any other target MDP is configured, JDBC MDP will not be auto-configured.
        boolean autoConfigure = false;
        final TargetMetaDataProvider provider = TargetMetaDataStore.getInstance().getMetaDataProvider();
        if (provider == null) {
            logger.debug("Auto configure since there's no MDP instance.");
            autoConfigure = true;
        } else if (provider instanceof DefaultMetaDataProvider) {
            final DefaultMetaDataProvider defaultProvider = (DefaultMetaDataProvider)provider;
            if (defaultProvider.isAutoConfigure()) {
                logger.debug("Auto configure since default MDP allows it..");
                autoConfigure = true;
            } else {
                logger.debug("Auto configure is disabled, default MDP doesn't allow it.");
            }
        }

        if (!autoConfigure) {
            return;
        }

        logger.debug("Auto configuring JDBC metadata provider");

        // The handler keys are connectionURL, UserName and Password, while the provider keys
        // written below are connectionUrl, userName and password; only the source spelling has to
        // match the handler's properties.
        final String connectionUrl = getEventHandlerProperty(allProperties, ehName, "connectionURL", false);
        final String userName = getEventHandlerProperty(allProperties, ehName, "UserName", false);
        final String password = getEventHandlerProperty(allProperties, ehName, "Password", false);

        // Every provider setting below is written without first reading an existing value, unlike
        // the defaults elsewhere in this class.
        setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "type", DsMDP.MDP.jdbc.name());
        logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "type", DsMDP.MDP.jdbc.name());

        setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "connectionUrl", connectionUrl);
        logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "connectionUrl", connectionUrl);

        // The driver class is written as a constant rather than read from the event handler's
        // properties.
        setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "driverClassName", "com.amazon.redshift.jdbc42.Driver");
        logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "driverClassName",
        		"com.amazon.redshift.jdbc42.Driver");

        setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "userName", userName);
        logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "userName", userName);

        setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "password", password);
        // Only the key is logged here, unlike the other entries, so the password value does not
        // reach the log.
        logger.info("Auto configuration has set the property [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "password");

        setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "unquotedIdentifierMode", "ciLowerCase");
        logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "unquotedIdentifierMode", "ciLowerCase");

        setProperty(allProperties, PropertyOption.Prop.MDP_KEY_PREFIX + "quotedIdentifierMode", "ciLowerCase");
        logger.info("Auto configuration has set the property [{}] to the value [{}].", PropertyOption.Prop.MDP_KEY_PREFIX + "quotedIdentifierMode", "ciLowerCase");

        // All settings are in place before DsMDP is constructed from allProperties, so the new
        // provider is built from them; the store's current provider is cleared first.
        TargetMetaDataStore.unsetMetaDataProvider();
        final DsMDP mdp = new DsMDP(allProperties);
        mdp.initMDP();
    }

    /**
     * Fills two defaults for the s3 event handler named ehName, keyed as
     * gg.eventhandler.<ehName>.<property>. Unlike the fixed-value checks elsewhere, any non-empty
     * value already present is kept without comparison. For example, with ehName s3 and no
     * finalizeAction set, gg.eventhandler.s3.finalizeAction becomes delete.
     */
    private void autoConfigureS3EventHandler(String ehName, Properties allProperties) {
        final String s3EhPrefix = new StringBuilder("gg.eventhandler.").append(ehName).append(".").toString();

        String pathMappingTemplate = getEventHandlerProperty(allProperties, ehName, "pathMappingTemplate", false);
        if (pathMappingTemplate == null || pathMappingTemplate.isEmpty()) {
            setProperty(allProperties, new StringBuilder(s3EhPrefix).append("pathMappingTemplate").toString(),
                    "${fullyQualifiedTableName}");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(s3EhPrefix).append("pathMappingTemplate").toString(),
                    "${fullyQualifiedTableName}");
        }

        String finalizeAction = getEventHandlerProperty(allProperties, ehName, "finalizeAction", false);
        if (finalizeAction == null || finalizeAction.isEmpty()) {
            setProperty(allProperties, new StringBuilder(s3EhPrefix).append("finalizeAction").toString(), "delete");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(s3EhPrefix).append("finalizeAction").toString(), "delete");
        }
    }

    /**
     * Requires the connection settings of the redshift event handler named ehName and reconciles
     * staging-table aggregation with gg.aggregate.operations. Missing or empty connection values
     * throw immediately, checked in the order URL, user name, password, so only the first missing
     * one is reported.
     */
    private void autoConfigureRedshiftEventHandler(String ehName, Properties allProperties) {
        final String redshiftEhPrefix = new StringBuilder("gg.eventhandler.").append(ehName).append(".").toString();

        String connectionURL = getEventHandlerProperty(allProperties, ehName, "connectionURL", false);
        if (connectionURL == null || connectionURL.isEmpty()) {
            throw new ConfigException(String.format("The property [%s] must be set.",
                    new StringBuilder(redshiftEhPrefix).append("connectionURL").toString()));
        }

        String userName = getEventHandlerProperty(allProperties, ehName, "UserName", false);
        if (userName == null || userName.isEmpty()) {
            throw new ConfigException(String.format("The property [%s] must be set.",
                    new StringBuilder(redshiftEhPrefix).append("UserName").toString()));
        }

        String password = getEventHandlerProperty(allProperties, ehName, "Password", false);
        if (password == null || password.isEmpty()) {
            throw new ConfigException(String.format("The property [%s] must be set.",
                    new StringBuilder(redshiftEhPrefix).append("Password").toString()));
        }

        // Both flags go through Boolean.parseBoolean, so an absent value counts as false. If both
        // are true, only a warning is logged. If staging is true and operations is false, nothing
        // changes. If staging is false and operations is false, gg.aggregate.operations is set to
        // true. If staging is false and operations is true, nothing changes.
        String aggregateStagingTableRows = getEventHandlerProperty(allProperties, ehName,
                "aggregateStagingTableRows", false);
        String inMemoryAggregation = allProperties.getProperty("gg.aggregate.operations");
        boolean inMemoryAggregationActive = Boolean.parseBoolean(inMemoryAggregation);
        if (Boolean.parseBoolean(aggregateStagingTableRows)) {
        	if (inMemoryAggregationActive) {
                final String message = String.format(
                        "The properties [gg.aggregate.operations] and [%s] are both set to [true]."
                        + " Set either one of them to [false]. It is recommended to set [%s] to [false].",
                        new StringBuilder(redshiftEhPrefix).append("aggregateStagingTableRows").toString(),
                        new StringBuilder(redshiftEhPrefix).append("aggregateStagingTableRows").toString());
                logger.warn(message);
            }
        } else {
        	if (!inMemoryAggregationActive) {
        		setProperty(allProperties, "gg.aggregate.operations", "true");
        		logger.info("Auto configuration has set the property [{}] to the value [{}].",
                        "gg.aggregate.operations", "true");
        	}
        }
    }

    /**
     * Enforces three formatter settings under gg.handler.<fwName>.format. A missing or empty value
     * receives the required value; any other value must match it exactly or a ConfigException is
     * thrown. For example, pkUpdateHandling=abend fails, while leaving it out yields
     * delete-insert-increment-pos.
     */
    private void autoConfigureAvroFormatter(String fwName, Properties allProperties) {
        final String formatterPrefix = new StringBuilder("gg.handler.").append(fwName).append(".format.").toString();
        String pkUpdateHandling = getHandlerProperty(allProperties, formatterPrefix, "pkUpdateHandling", false);
        if (pkUpdateHandling == null || pkUpdateHandling.isEmpty()) {
            setProperty(allProperties, new StringBuilder(formatterPrefix).append("pkUpdateHandling").toString(),
                    "delete-insert-increment-pos");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(formatterPrefix).append("pkUpdateHandling").toString(),
                    "delete-insert-increment-pos");
        } else {
            if (!pkUpdateHandling.equals("delete-insert-increment-pos")) {
                throw new ConfigException(String.format("The property [%s] must be set to [%s]",
                        new StringBuilder(formatterPrefix).append("pkUpdateHandling").toString(),
                        "delete-insert-increment-pos"));
            }
        }

        String iso8601Format = getHandlerProperty(allProperties, formatterPrefix, "iso8601Format", false);
        if (iso8601Format == null || iso8601Format.isEmpty()) {
            setProperty(allProperties, new StringBuilder(formatterPrefix).append("iso8601Format").toString(),
                    "false");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(formatterPrefix).append("iso8601Format").toString(), "false");
        } else {
            // Compared with equals, so FALSE is rejected even though Boolean.parseBoolean would
            // read it as false.
            if (!iso8601Format.equals("false")) {
                throw new ConfigException(String.format("The property [%s] must be set to [%s]",
                        new StringBuilder(formatterPrefix).append("iso8601Format").toString(), "false"));
            }
        }

        String metaColumnsTemplate = getHandlerProperty(allProperties, formatterPrefix, "metaColumnsTemplate", false);
        if (metaColumnsTemplate == null || metaColumnsTemplate.isEmpty()) {
            setProperty(allProperties, new StringBuilder(formatterPrefix).append("metaColumnsTemplate").toString(),
                    "${optype},${position}");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(formatterPrefix).append("metaColumnsTemplate").toString(),
                    "${optype},${position}");
        } else {
            // The template is matched as a whole string, so a reordered or spaced list such as
            // ${position},${optype} is rejected.
            if (!metaColumnsTemplate.equals("${optype},${position}")) {
                throw new ConfigException(String.format("The property [%s] must be set to [%s]",
                        new StringBuilder(formatterPrefix).append("metaColumnsTemplate").toString(),
                        "${optype},${position}"));
            }
        }
    }

    /**
     * Applies file writer settings under gg.handler.<fwName>. Two kinds of check are used. mode,
     * includetokens, partitionByTable, rollOnShutdown and format must equal a fixed value: they
     * are defaulted when empty and rejected with a ConfigException otherwise. The remaining keys
     * only receive a default when empty, and any value already set is kept.
     */
    private void autoConfigureFileWriterHandler(String fwName, Properties allProperties) {
        final String handlerPrefix = new StringBuilder("gg.handler.").append(fwName).append(".").toString();

        // mode must be exactly op; any other value, such as tx, throws.
        String mode = getHandlerProperty(allProperties, fwName, "mode", false);
        if (mode == null || mode.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("mode").toString(), "op");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("mode").toString(), "op");
        } else {
            if (!mode.equals("op")) {
                throw new ConfigException(String.format("The property [%s] must be set to [%s]",
                        new StringBuilder(handlerPrefix).append("mode").toString(), "op"));
            }
        }

        String includetokens = getHandlerProperty(allProperties, fwName, "includetokens", false);
        if (includetokens == null || includetokens.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("includetokens").toString(), "false");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("includetokens").toString(), "false");
        } else {
            // Compared with equals, so includetokens=FALSE throws even though it would parse as
            // false.
            if (!includetokens.equals("false")) {
                throw new ConfigException(String.format("The property [%s] must be set to [%s]",
                        new StringBuilder(handlerPrefix).append("includetokens").toString(), "false"));
            }
        }

        String partitionByTable = getHandlerProperty(allProperties, fwName, "partitionByTable", false);
        if (partitionByTable == null || partitionByTable.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("partitionByTable").toString(), "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("partitionByTable").toString(), "true");
        } else {
            if (!partitionByTable.equals("true")) {
                throw new ConfigException(String.format("The property [%s] must be set to [%s]",
                        new StringBuilder(handlerPrefix).append("partitionByTable").toString(), "true"));
            }
        }

        // Only defaulted: a relative ./dirout is written when nothing is set, and any other
        // non-empty path is accepted as given.
        String pathMappingTemplate = getHandlerProperty(allProperties, fwName, "pathMappingTemplate", false);
        if (pathMappingTemplate == null || pathMappingTemplate.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("pathMappingTemplate").toString(),
                    "./dirout");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("pathMappingTemplate").toString(), "./dirout");
        }

        String stateFileDirectory = getHandlerProperty(allProperties, fwName, "stateFileDirectory", false);
        if (stateFileDirectory == null || stateFileDirectory.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("stateFileDirectory").toString(),
                    "./dirsta");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("stateFileDirectory").toString(), "./dirsta");
        }

        String fileNameMappingTemplate = getHandlerProperty(allProperties, fwName, "fileNameMappingTemplate", false);
        if (fileNameMappingTemplate == null || fileNameMappingTemplate.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("fileNameMappingTemplate").toString(),
                    "${fullyQualifiedTableName}_${currentTimestamp}.avro");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("fileNameMappingTemplate").toString(),
                    "${fullyQualifiedTableName}_${currentTimestamp}.avro");
        }

        // The roll intervals are stored as the text 7m; no parsing or range check happens here, so
        // any non-empty text is passed on unchanged.
        String fileRollInterval = getHandlerProperty(allProperties, fwName, "fileRollInterval", false);
        if (fileRollInterval == null || fileRollInterval.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("fileRollInterval").toString(), "7m");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("fileRollInterval").toString(), "7m");
        }

        String inactivityRollInterval = getHandlerProperty(allProperties, fwName, "inactivityRollInterval", false);
        if (inactivityRollInterval == null || inactivityRollInterval.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("inactivityRollInterval").toString(),
                    "7m");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("inactivityRollInterval").toString(), "7m");
        }

        String rollOnShutdown = getHandlerProperty(allProperties, fwName, "rollOnShutdown", false);
        if (rollOnShutdown == null || rollOnShutdown.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("rollOnShutdown").toString(), "true");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("rollOnShutdown").toString(), "true");
        } else {
            // Exact text match, so TRUE or yes throws just like false does.
            if (!rollOnShutdown.equals("true")) {
                throw new ConfigException(String.format("The property [%s] must be set to [%s]",
                        new StringBuilder(handlerPrefix).append("rollOnShutdown").toString(), "true"));
            }
        }

        String fileWriteActiveSuffix = getHandlerProperty(allProperties, fwName, "fileWriteActiveSuffix", false);
        if (fileWriteActiveSuffix == null || fileWriteActiveSuffix.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("fileWriteActiveSuffix").toString(),
                    ".tmp");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("fileWriteActiveSuffix").toString(), ".tmp");
        }

        String format = getHandlerProperty(allProperties, fwName, "format", false);
        if (format == null || format.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("format").toString(), "avro_row_ocf");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("format").toString(), "avro_row_ocf");
        } else {
            // format must be exactly avro_row_ocf; the formatter options enforced in
            // autoConfigureAvroFormatter sit under the separate gg.handler.<fwName>.format.
            // prefix.
            if (!format.equals("avro_row_ocf")) {
                throw new ConfigException(String.format("The property [%s] must be set to [%s]",
                        new StringBuilder(handlerPrefix).append("format").toString(), "avro_row_ocf"));
            }
        }

        // This finalizeAction is the file writer's own key, separate from the s3 event handler's
        // finalizeAction set in autoConfigureS3EventHandler; both default to delete, and neither
        // checks an existing value.
        String finalizeAction = getHandlerProperty(allProperties, fwName, "finalizeAction", false);
        if (finalizeAction == null || finalizeAction.isEmpty()) {
            setProperty(allProperties, new StringBuilder(handlerPrefix).append("finalizeAction").toString(), "delete");
            logger.info("Auto configuration has set the property [{}] to the value [{}].",
                    new StringBuilder(handlerPrefix).append("finalizeAction").toString(), "delete");
        }
    }
}
