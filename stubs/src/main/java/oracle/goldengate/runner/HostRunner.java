package oracle.goldengate.runner;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import oracle.goldengate.datasource.ConfigurationValidator;
import oracle.goldengate.datasource.DataSourceConfig;
import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.meta.ColumnMetaData;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's part of the chain: it validates the configuration, starts the Redshift
 * event handler, plays the file writer and the S3 event handler for each operations file, and
 * calls the handler as the host would.
 * <p>
 * Usage: config.properties schema.table operations-file [schema.table operations-file]...
 * <br>An operations file has the column names on its first line, then one operation a line:
 * I, U or D and the column values, '|'-separated, NULL for null; a line T is a truncate.
 */
public class HostRunner {
    private static final Logger logger = LoggerFactory.getLogger(HostRunner.class);
    private static final String REDSHIFT_HANDLER = "oracle.goldengate.eventhandler.redshift.RedshiftEventHandler";

    private final Properties properties;
    private final String handlerName;
    private final String s3Name;
    private final String redshiftName;
    private final Map<TableName, List<String>> headers = new HashMap<>();
    private long position;

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("Usage: HostRunner config.properties schema.table operations-file [schema.table operations-file]...");
            System.exit(2);
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            properties.load(reader);
        }
        HostRunner runner = new HostRunner(properties);
        EventHandler handler = runner.startHandler();
        for (int i = 1; i < args.length; i += 2) {
            EventState upStreamState = runner.writeFile(args[i], Files.readAllLines(Paths.get(args[i + 1])));
            EventState thisState = new EventState();
            if (handler.execute(upStreamState, thisState) == GGDataSource.Status.OK) {
                handler.successCallback(upStreamState, thisState);
                logger.info("Loaded [{}] into [{}].", args[i + 1], args[i]);
            } else {
                handler.failureCallback(upStreamState, thisState);
                logger.error("ABEND loading [{}] into [{}].", args[i + 1], args[i]);
                handler.destroy();
                System.exit(1);
            }
        }
        handler.destroy();
    }

    /**
     * Calls every configuration validator, then follows the handler chain to the Redshift link.
     */
    public HostRunner(Properties properties) {
        this.properties = properties;
        String handlerList = properties.getProperty("gg.handlerlist", properties.getProperty("gg.target"));
        for (ConfigurationValidator validator : ServiceLoader.load(ConfigurationValidator.class)) {
            if (handlerList != null) {
                for (String name : handlerList.split(",")) {
                    validator.validateHandlerConfiguration(name.trim(), properties);
                }
            }
            validator.validateGeneralConfiguration(new DataSourceConfig(properties));
        }
        handlerName = properties.getProperty("gg.handlerlist").split(",")[0].trim();
        s3Name = properties.getProperty("gg.handler." + handlerName + ".eventHandler");
        redshiftName = properties.getProperty("gg.eventhandler." + s3Name + ".eventHandler");
    }

    /**
     * Creates the S3 link's event handler, calls its setter for each of its properties, then init.
     */
    public EventHandler startHandler() throws ReflectiveOperationException {
        String prefix = "gg.eventhandler." + redshiftName + ".";
        String type = properties.getProperty(prefix + "type");
        EventHandler handler = (EventHandler) Class.forName("redshift".equals(type) ? REDSHIFT_HANDLER : type)
                .getDeclaredConstructor().newInstance();
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith(prefix) || key.equals(prefix + "type")) {
                continue;
            }
            String property = key.substring(prefix.length());
            Method setter = Arrays.stream(handler.getClass().getMethods())
                    .filter(method -> method.getName().equalsIgnoreCase("set" + property) && method.getParameterCount() == 1)
                    .findFirst().orElse(null);
            if (setter == null) {
                logger.warn("The event handler has no setter for the property [{}].", key);
                continue;
            }
            String value = properties.getProperty(key).trim();
            Class<?> parameterType = setter.getParameterTypes()[0];
            try {
                setter.invoke(handler, (parameterType == boolean.class || parameterType == Boolean.class) ? Boolean.valueOf(value)
                        : (parameterType == int.class || parameterType == Integer.class) ? (Object) Integer.valueOf(value) : value);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw e;
            }
        }
        handler.init(new DsConfiguration());
        return handler;
    }

    /**
     * Writes the operations into a data file as the file writer would, puts it into the S3 folder,
     * and returns the state that the S3 link hands to the Redshift link.
     */
    public EventState writeFile(String table, List<String> lines) throws IOException {
        TableName tableName = new TableName(table);
        List<String> header = Arrays.asList(lines.get(0).split("\\|"));
        long inserts = 0, updates = 0, deletes = 0;
        boolean truncated = false;
        List<List<String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            List<String> values = new ArrayList<>(Arrays.asList(line.split("\\|", -1)));
            String opType = values.remove(0);
            switch (opType) {
                case "T":
                    truncated = true;
                    continue;
                case "I":
                    inserts++;
                    break;
                case "U":
                    updates++;
                    break;
                case "D":
                    deletes++;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown operation [" + line + "].");
            }
            values.add(opType);
            values.add(String.format("%020d", ++position));
            rows.add(values);
        }
        boolean avro = "avro_row_ocf".equals(properties.getProperty("gg.handler." + handlerName + ".format"));
        String bucket = properties.getProperty("gg.eventhandler." + s3Name + ".bucket");
        String dir = properties.getProperty("gg.eventhandler." + s3Name + ".pathMappingTemplate", "${fullyQualifiedTableName}")
                .replace("${fullyQualifiedTableName}", table);
        String fileName = table + "_" + System.currentTimeMillis() + "_" + position + (avro ? ".avro" : ".txt");
        // The data file is written to a local folder, the s3.root system property or s3, under the
        // bucket and mapped path, unlike the S3 event handler, which uploads it to Amazon S3.
        Path path = Paths.get(System.getProperty("s3.root", "s3"), bucket, dir, fileName);
        Files.createDirectories(path.getParent());
        List<String> columns = new ArrayList<>(header);
        columns.addAll(Arrays.asList("optype", "position"));
        if (avro) {
            SchemaBuilder.FieldAssembler<Schema> fields = SchemaBuilder.record(tableName.getShortName()).fields();
            columns.forEach(column -> fields.optionalString(column));
            Schema schema = fields.endRecord();
            try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
                writer.create(schema, path.toFile());
                for (List<String> row : rows) {
                    GenericRecord record = new GenericData.Record(schema);
                    for (int i = 0; i < columns.size(); i++) {
                        record.put(columns.get(i), "NULL".equals(row.get(i)) ? null : row.get(i));
                    }
                    writer.append(record);
                }
            }
        } else {
            Files.write(path, rows.stream().map(row -> String.join("|", row)).collect(Collectors.toList()));
        }

        EventState state = new EventState();
        Properties fileProperties = state.getProperties();
        fileProperties.setProperty("fw.location", "S3");
        fileProperties.setProperty("s3.bucket", bucket);
        fileProperties.setProperty("fw.datafiledir", dir);
        fileProperties.setProperty("fw.datafilename", fileName);
        fileProperties.setProperty("aws.region", properties.getProperty("gg.eventhandler." + s3Name + ".region"));
        fileProperties.setProperty("fw.format", avro ? "avro" : "delimitedtext");
        fileProperties.setProperty("fw.truncated", String.valueOf(truncated));
        state.setTableName(tableName);
        state.setTableMetadata(new TableMetaData(tableName, header.stream().map(ColumnMetaData::new).collect(Collectors.toList())));
        List<String> previous = headers.put(tableName, header);
        state.setMetadataChange(previous != null && !previous.equals(header));
        state.setOperationCountInfo(new EventState.OperationCountInfo(inserts, updates, deletes));
        return state;
    }
}
