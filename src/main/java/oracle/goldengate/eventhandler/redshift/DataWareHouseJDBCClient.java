/*
 * Stages change data for a warehouse table and then merges it into the target with set-based SQL.
 * stage copies a batch into a staging table, first creating that table, and optionally an audit
 * history table, from the target's JDBC column metadata. merge then updates, deletes and inserts
 * the target from the staged rows, truncates the stage and commits; when aggregateStagingTableRows
 * is set, stage first collapses the staged rows per key through a temporary table and merge hands
 * off to mergeWithUpsert. Keys and columns are cached per table in colMap and prepared statements
 * per target in CachedStatements, while in generate mode each step only appends its SQL to
 * mapTableSQLs for generateSQL to write to a file. Private boolean helpers return true on failure,
 * the public operations true on success.
 */
package oracle.goldengate.eventhandler.redshift;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.goldengate.datasource.apply.SQLTemplate;
import oracle.goldengate.datasource.meta.TableMetaData;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.JDBCClient;
import oracle.goldengate.util.datawarehouse.apply.DataWareHouseApply;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC client that applies changes to a data warehouse by staging them into a staging table
 * and then merging the staging table into the target table, instead of applying individual SQL
 * statements. <br> Optionally, the rows in the staging table can be aggregated per key before
 * the merge. <br> NOTE: The column count of the staging table differs from the target table,
 * because the staging table has additional meta columns (for example the operation type) on top
 * of the actual columns.
 */
public abstract class DataWareHouseJDBCClient extends JDBCClient implements DataWareHouseApply {
	private static final Logger logger = LoggerFactory.getLogger(DataWareHouseJDBCClient.class);
	/**
	 * Per-table cache of key column names (left) and all column names in metadata order (right),
	 * keyed by the string getTableName builds from schema and short name; merge and the update and
	 * insert helpers look it up by target, so target must be that same string.
	 */
	private Map<String, Pair<Set<String>, List<String>>> colMap;
	/**
	 * Created only in generate mode, so outside that mode getMapTableSQLs returns null and
	 * getTableSQLs cannot be used.
	 */
	private Map<String, List<String>> mapTableSQLs;
	/**
	 * Staging table names already checked or created, so stage asks the database whether a staging
	 * table exists only once per name; created on the first stage call and pruned by
	 * metadataChangeEvent.
	 */
	private Set<String> setExistingStagingTables;
	private static final String COLUMN_NAME = "COLUMN_NAME";
	private static final String TYPE_NAME = "TYPE_NAME";
	/**
	 * When true, each apply step records its SQL in mapTableSQLs and reports success without
	 * touching the database.
	 */
	private boolean generateSQL;
	protected String dateFormat;
	protected String timestampFormat;
	private SQLTemplate sqlTemplate;
	/**
	 * Comma-separated meta column names of the staging table: the first name is the column the
	 * update and delete SQL filter by operation type, and all names are left out of the insert
	 * column list, e.g. "optype,position" excludes both.
	 */
	private String stagingTableCols;
	/**
	 * Fixed for the life of the client, so every merge through it takes the same path, either
	 * merge or mergeWithUpsert.
	 */
	private boolean aggregateStagingTableRows;
	/**
	 * When set, every expected row count is forced to -1, so update, delete and insert accept any
	 * number of affected rows.
	 */
	private boolean disableRowCountValidation = false;
	/**
	 * Cumulative milliseconds, atomic because the stats task reads them on the scheduler thread
	 * while loads add to them.
	 */
	private AtomicLong stageTimeMillis = new AtomicLong(0);
	private AtomicLong mergeTimeMillis = new AtomicLong(0);
	private AtomicLong stageTableAggregationTimeMillis = new AtomicLong(0);

	/**
	 * Exist only when throughput reporting is on; close cancels the task and shuts the executor
	 * down.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	private ScheduledFuture scheduledFuture;

	/**
	 * Prepared statements for one target, each prepared lazily on first use and reused by later
	 * loads of that target; the delete-staged-using-target and delete-target-using-staged slots
	 * are told apart by the flipTarget flag.
	 */
	class CachedStatements {
		public PreparedStatement stmtDeleteStagingTable;
		public PreparedStatement stmtTruncateStagingTable;
		public PreparedStatement stmtUpdateTargetUsingStaged;
		public PreparedStatement stmtDeleteTargetUsingStaged;
		public PreparedStatement stmtDeleteStagedUsingTarget;
		public PreparedStatement stmtInsertTargetUsingStaged;
	}

	/**
	 * One CachedStatements per target; the merge methods put it back in their finally blocks, so
	 * statements prepared during a failed merge are also kept.
	 */
	private Map<String, CachedStatements> preparedStatementMap;
	/**
	 * Capacity passed to both caches; when an entry for a table is no longer there,
	 * getTableMetadata reloads it from the database and statements are prepared again.
	 */
	private Integer maxStatements;
	// The target of the table being loaded, whose generated SQL getTableSQLs returns.
	private String currentTarget;

	/**
	 * Registry of clients by table; one client can be registered for several tables, which
	 * closeAll allows for.
	 */
	protected static final Map<TableName, DataWareHouseJDBCClient> tableNameJDBCClientMap = new ConcurrentHashMap<>();
	/**
	 * Used both as a connection counter and as the lock for the pool methods, so
	 * getInstanceFromPool and closeAll never interleave.
	 */
	protected static final AtomicInteger activeConnections = new AtomicInteger(0);

	public DataWareHouseJDBCClient(String driverClass, String connectionURL, String userName, String password,
	                               boolean isGenerateSQL, String dateFormat, String timestampFormat,
	                               SQLTemplate sqlTemplate, String stagingTableCols, boolean aggregateStagingTableRows,
	                               Integer maxStatements, TableName tableName, boolean reportThroughput) {
		super(driverClass, connectionURL, userName, password);
		this.maxStatements = maxStatements;

		// Both caches are bounded by the same maxStatements value.
		colMap = new LRUCache<>(maxStatements);
		preparedStatementMap = new LRUCache<>(maxStatements);

		// The assignment inside the condition sets generateSQL and, only when it is true, creates
		// the SQL map.
		if ((generateSQL = isGenerateSQL)) {
			mapTableSQLs = new ConcurrentHashMap<>();
		}
		this.dateFormat = dateFormat;
		this.timestampFormat = timestampFormat;
		this.sqlTemplate = sqlTemplate;
		this.stagingTableCols = stagingTableCols;
		this.aggregateStagingTableRows = aggregateStagingTableRows;
		// Aggregation always turns off row count validation, since collapsed rows no longer match
		// the operation counts; otherwise the system property turns it off when it reads "true" in
		// any letter case.
		if (aggregateStagingTableRows || Boolean.valueOf(System.getProperty("disable.row.count.validation", "false"))) {
			disableRowCountValidation = true;
		}

		if (reportThroughput) {
			scheduledExecutorService = Executors.newScheduledThreadPool(1);
			// The first report comes 60 seconds after construction, then 60 seconds after the
			// previous one ends.
			scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(this::stats, 60000, 60000, TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * Logs the cumulative stage, aggregation and merge times; nothing is logged until some staging
	 * time has been recorded, and the aggregation and merge lines only once their totals are
	 * non-zero.
	 */
	private void stats() {
		if (stageTimeMillis.get() > 0) {
			logger.info("Stage and load statistics ********START*********************************");
			logger.info("Time spent for staging process [{}]", stageTimeMillis);
			if (aggregateStagingTableRows && stageTableAggregationTimeMillis.get() > 0) {
				logger.info("Time spent for aggregating the staging table during the staging process[{}].", stageTableAggregationTimeMillis);
			}
			if (mergeTimeMillis.get() > 0) {
				logger.info("Time spent for merge process [{}]", mergeTimeMillis);
			}
			logger.info("Stage and load statistics ********END***********************************");
		}
	}


	/**
	 * Loads and caches the key and column names of the table, returning true when they are cached
	 * or were loaded; a table with no primary key gets all its columns as keys, and a table with
	 * no columns returns false without caching, so the next call queries again.
	 */
	@Override
	public boolean getTableMetadata(TableName tableName) {
		Set<String> keys = new HashSet<>();
		List<String> cols = new ArrayList<>();

		String lookupKey = getTableName(tableName.getSchemaName(), tableName.getShortName());
		if (!colMap.containsKey(lookupKey)) {
			/* Synchronize as multiple 'preserve mode' threads will use the same connection */
			synchronized (connection) {
				try {

					logger.debug("Cache miss, table [{}] not available in the cache. Max statements[{}]",
						lookupKey, maxStatements);
					DatabaseMetaData databaseMetaData = connection.getMetaData();
					// Metadata lookups use the original catalog, schema and short names, passing
					// null for absent parts so the driver does not filter on them, while the cache
					// key uses the other name getters.
					ResultSet resultSet = databaseMetaData.getPrimaryKeys
						(((tableName.hasCatalogName()) ? tableName.getOriginalCatalogName() : null),
							((tableName.hasSchemaName()) ? tableName.getOriginalSchemaName() : null),
							tableName.getOriginalShortName());
					while (resultSet.next()) {
						keys.add(resultSet.getString(COLUMN_NAME));
					}
					resultSet.close();
					resultSet = databaseMetaData.getColumns
						(((tableName.hasCatalogName()) ? tableName.getOriginalCatalogName() : null),
							((tableName.hasSchemaName()) ? tableName.getOriginalSchemaName() : null),
							tableName.getOriginalShortName(), null);
					while (resultSet.next()) {
						String columnName = resultSet.getString(COLUMN_NAME);
						cols.add(columnName);
					}
					resultSet.close();

					if (keys.isEmpty()) {
						logger.debug("No key columns found for the table[{}]. " +
							"All the columns in the table will be used as a pseudo-key.", tableName);
						// Falling back to all columns means the key-based update and delete SQL
						// matches rows on every column.
						keys.addAll(cols);
					}

					if (cols.isEmpty()) {
						logger.info("Fatal error, no columns found for table[{}]", tableName);
						return false;
					}
					// Only reached with at least one column, and therefore at least one key.
					colMap.put(lookupKey, Pair.of(keys, cols));
					return true;

				} catch (SQLException e) {
					e.printStackTrace();
					logger.info("Exception for table[{}] while fetching table metadata.", tableName, e);
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Default implementation of the merge procedure: updates, deletes and inserts the target
	 * table using the rows of the staging table, then truncates the staging table and commits.
	 * When staging table rows are aggregated, the merge is done by {@link #mergeWithUpsert}.
	 *
	 * @param target   target table for the merged data
	 * @param stage    staging table name to be merged
	 * @param params[] deletes  number of DELETE operation
	 *                 updates  number of UPDATE operation
	 *                 inserts  number of INSERT operation
	 *                 TableMetaData the table's metadata
	 * @return true on success, o/w false
	 */
	@Override
	public boolean merge(String target, String stage, Object... params) {
		// Aggregated staging needs the upsert order, so the whole call is delegated.
		if (aggregateStagingTableRows) {
			return mergeWithUpsert(target, stage, params);
		}

		long startTimeMillis = System.currentTimeMillis();
		// A new CachedStatements is created when the target has none yet; the finally block stores
		// it.
		CachedStatements cachedStatements = preparedStatementMap.getOrDefault(target, new CachedStatements());
		boolean ret;
		try {
			int i = 0;
			// params must start with three boxed Long values and then a TableMetaData. Casting an
			// Integer here throws ClassCastException.
			long deletes = (long) params[i++];
			long updates = (long) params[i++];
			long inserts = (long) params[i++];
			TableName tableName = ((TableMetaData) params[i++]).getTableName();

			// Ensures colMap holds the table, since the lookup below by target would otherwise
			// find nothing.
			ret = getTableMetadata(tableName);
			if (!ret) {
				return false;
			}
			Pair<Set<String>, List<String>> pair = colMap.get(target);
			Set<String> keys = pair.getLeft();

			// Updates run first, checked against the update count cast to int; with updates = 5
			// and 4 rows changed, the step rolls back and the merge returns false.
			if (updates > 0) {
				ret = updateTargetUsingStaged(target, stage, (int) updates, cachedStatements);
			}

			// Deletes filter staged rows with operation type D and must affect exactly the delete
			// count unless validation is off.
			if (ret && deletes > 0) {
				ret = deleteTargetUsingStaged(target, stage, "D", keys, (int) deletes, false, cachedStatements);
			}

			// Inserts pass -1 and are never checked; the where clause limits them to staged rows
			// of optype I.
			if (ret && inserts > 0) {
				ret = insertTargetUsingStaged(target, stage, -1, cachedStatements, " WHERE \"optype\" = 'I'");
			}

			if (!ret) {
				return false;
			}
			// In generate mode the truncate is recorded instead of run, and no commit follows.
			if (generateSQL) {
				String sql = sqlTemplate.getSqlTruncateTable();
				sql = sql.replace("${TABLENAME}", stage);
				addGenerateSQL(sql, target);
				return true;
			}
			// truncateStagingTable and commitTransaction return true on failure, so these branches
			// are the error exits.
			if (truncateStagingTable(stage, cachedStatements)) {
				return false;
			}
			if (commitTransaction()) {
				return false;
			}
		} finally {
			// Runs on every exit, including the early returns, so merge time always includes
			// failed attempts.
			mergeTimeMillis.addAndGet(System.currentTimeMillis() - startTimeMillis);
			preparedStatementMap.put(target, cachedStatements);
		}
		return ret;
	}

	/**
	 * Prepares the truncate once per target and runs it; returns true on failure, false on
	 * success.
	 */
	private boolean truncateStagingTable(String stage, CachedStatements cachedStatements) {
		try {
			if (cachedStatements.stmtTruncateStagingTable == null) {
				String sql = sqlTemplate.getSqlTruncateTable();
				sql = sql.replace("${TABLENAME}", stage);
				cachedStatements.stmtTruncateStagingTable = prepareStatement(sql);
			}
			executeUpdate(cachedStatements.stmtTruncateStagingTable);
		} catch (SQLException e) {
			logger.error("Cannot truncate staging table.", e);
			return true;
		}

		return false;
	}

	/**
	 * Appends to the target's list, creating it on first use; the put also stores the new list
	 * when one was created.
	 */
	private void addGenerateSQL(String sql, String target) {
		List<String> listSQLs = mapTableSQLs.getOrDefault(target, new LinkedList<>());
		listSQLs.add(sql);
		mapTableSQLs.put(target, listSQLs);
	}

	private void addGenerateSQL(List<String> sqls, String target) {
		List<String> listSQLs = mapTableSQLs.getOrDefault(target, new LinkedList<>());
		listSQLs.addAll(sqls);
		mapTableSQLs.put(target, listSQLs);
	}

	/**
	 * Merge data with upsert.
	 *
	 * @param target   target table for the merged data
	 * @param stage    staging table name to be merged
	 * @param params[] deletes  number of DELETE operation
	 *                 updates  number of UPDATE operation
	 *                 inserts  number of INSERT operation
	 *                 TableMetaData the table's metadata
	 * @return true on success, o/w false
	 */
	public boolean mergeWithUpsert(String target, String stage, Object... params) {

		// Same parameter layout and bookkeeping as merge, but every step passes -1, so no row
		// counts are checked.
		long startTimeMillis = System.currentTimeMillis();
		CachedStatements cachedStatements = preparedStatementMap.getOrDefault(target, new CachedStatements());
		boolean ret;
		try {
			int i = 0;
			long deletes = (long) params[i++];
			long updates = (long) params[i++];
			long inserts = (long) params[i++];
			TableName tableName = ((TableMetaData) params[i++]).getTableName();

			ret = getTableMetadata(tableName);
			if (!ret) {
				return false;
			}
			Pair<Set<String>, List<String>> pair = colMap.get(target);
			Set<String> keys = pair.getLeft();

			// Target rows with a D in the staging table are deleted first, also when only inserts
			// are staged, so that a key deleted and inserted again does not leave the old row
			// behind.
			if (deletes > 0 || inserts > 0) {
				ret = deleteTargetUsingStaged(target, stage, "D", keys, -1, false, cachedStatements);
			}

			if (ret && updates > 0) {
				// Updates the target from the staged U rows.
				ret = updateTargetUsingStaged(target, stage, -1, cachedStatements);
			}

			if (ret && (updates > 0 || deletes > 0)) {
				// Runs the delete with stage and target swapped and no operation type filter,
				// removing staged rows whose keys match rows in the target before the insert.
				ret = deleteStagedUsingTarget(target, stage, null, keys, -1, cachedStatements);
			}

			if (ret && (updates > 0 || inserts > 0)) {
				ret = insertTargetUsingStaged(target, stage, -1, cachedStatements, " WHERE \"optype\" IN ('I','U')");
			}

			if (!ret) {
				return false;
			}
			if (generateSQL) {
				String sql = sqlTemplate.getSqlTruncateTable();
				sql = sql.replace("${TABLENAME}", stage);
				addGenerateSQL(sql, target);
				return true;
			}
			// Short-circuit: when the truncate fails, no commit is attempted.
			if (truncateStagingTable(stage, cachedStatements) || commitTransaction()) {
				return false;
			}
		} finally {
			mergeTimeMillis.addAndGet(System.currentTimeMillis() - startTimeMillis);
			preparedStatementMap.put(target, cachedStatements);
		}
		return ret;
	}

	protected boolean insertTargetUsingStaged(String target, String stage, int expectedRowCount,
											  CachedStatements cachedStatements, String whereClause) {

		// -1 means any row count is accepted.
		if (disableRowCountValidation) {
			expectedRowCount = -1;
		}

		Pair<Set<String>, List<String>> pair = colMap.get(target);
		List<String> cols = pair.getRight();

		// In generate mode the SQL is rebuilt on every call; otherwise it is prepared once per
		// target and reused.
		if (cachedStatements.stmtInsertTargetUsingStaged == null || generateSQL) {
			String sql = getSQLinsertTargetUsingStaged(target, stage, cols);
			// The where clause is part of the statement only when it is first prepared; later
			// calls reuse the cached statement whatever clause they pass.
			if (whereClause != null) {
				sql += whereClause;
			}

			if (generateSQL) {
				addGenerateSQL(sql, target);
				return true;
			}

			/* Other exceptions will be logged but fatal. Return will indicate an issue */
			try {
				cachedStatements.stmtInsertTargetUsingStaged = prepareStatement(sql);
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("Error preparing insertTargetUsingStaged SQL[{}] Exception: ", sql, e);
				return false;
			}
		}

		try {
			int actualRowCount = executeUpdate(cachedStatements.stmtInsertTargetUsingStaged);
			// executeUpdate returns the affected row count, compared with the expected count
			// unless that is -1.
			if (expectedRowCount == -1 || actualRowCount == expectedRowCount) {
				return true;
			}
			String sql = getSQLinsertTargetUsingStaged(target, stage, cols);
			logger.error("insertTargetUsingStaged SQL[{}] inserted [{}] rows, expected [{}] rows to be inserted. ",
				sql, actualRowCount, expectedRowCount);
			// A count mismatch rolls back the open transaction; an SQLException below only logs
			// and returns false.
			rollback();
			return false;
		} catch (SQLException e) {
			String sql = getSQLinsertTargetUsingStaged(target, stage, cols);
			logger.info("insertTargetUsingStaged SQL[{}] Exception: ", sql, e);
			return false;
		}
	}

	private String getSQLinsertTargetUsingStaged(String target, String stage, List<String> cols) {
		// Splits stagingTableCols on commas into the set of meta columns to leave out of the
		// insert; an empty string gives a null set rather than an empty one.
		StringTokenizer st = new StringTokenizer(stagingTableCols, ",");
		Set<String> excludedCols = (st.hasMoreTokens()) ? new HashSet<>() : null;
		while (st.hasMoreTokens()) {
			excludedCols.add(st.nextToken());
		}
		String sql = sqlTemplate.getSqlInsertTargetUsingStaged();
		sql = getSQLInsertTargetUsingStaged(target, stage, null, identifierQuoteString, cols, excludedCols, sql);
		return sql;
	}

	protected boolean deleteStagedUsingTarget(String target, String stage, String opTypes,
											  Set<String> keys, int expectedRowCount, CachedStatements cachedStatements) {
		// Reuses the delete logic with stage and target swapped and flipTarget set, so the
		// statement deletes from the staging table and is cached in its own slot.
		return deleteTargetUsingStaged(stage, target, opTypes, keys, expectedRowCount, true, cachedStatements);
	}

	protected boolean deleteTargetUsingStaged(String target, String stage, String opTypes, Set<String> keys,
											  int expectedRowCount, boolean flipTarget, CachedStatements cachedStatements) {
		if (disableRowCountValidation) {
			expectedRowCount = -1;
		}

		// With no key columns nothing is deleted and the step reports success.
		if (keys.size() > 0) {
			PreparedStatement preparedStatement;
			if (flipTarget) {
				preparedStatement = cachedStatements.stmtDeleteStagedUsingTarget;
			} else {
				preparedStatement = cachedStatements.stmtDeleteTargetUsingStaged;
			}
			// The statement slot is chosen by flipTarget, so the two directions never share a
			// prepared statement.
			if (preparedStatement == null || generateSQL) {
				String sql = getSQLdeleteTargetUsingStaged(target, stage, opTypes, keys);
				if (generateSQL) {
					// When flipped, the SQL is recorded under the staging table name, because
					// target here holds the stage.
					addGenerateSQL(sql, flipTarget ? stage : target);
					return true;
				}

				/* Other exceptions will be logged in case of preserve mode, but treated as fatal. Return will indicate an issue */
				try {
					preparedStatement = prepareStatement(sql);

					if (flipTarget) {
						cachedStatements.stmtDeleteStagedUsingTarget = preparedStatement;
					} else {
						cachedStatements.stmtDeleteTargetUsingStaged = preparedStatement;
					}
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error("Error preparing deleteTargetUsingStaged SQL[{}] Exception: ", sql, e);
					return false;
				}
			}
			try {
				int actualRowCount = executeUpdate(preparedStatement);
				// Mismatch example: deletes = 2 with 3 rows removed logs the SQL and rolls back.
				if (expectedRowCount == -1 || actualRowCount == expectedRowCount) {
					return true;
				}
				String sql = getSQLdeleteTargetUsingStaged(target, stage, opTypes, keys);
				logger.error("deleteTargetUsingStaged SQL[{}] deleted [{}] rows, expected [{}] rows to be deleted. ",
					sql, actualRowCount, expectedRowCount);
				rollback();
				return false;
			} catch (SQLException e) {
				String sql = getSQLdeleteTargetUsingStaged(target, stage, opTypes, keys);
				logger.error("deleteTargetUsingStaged SQL[{}] Exception: ", sql, e);
				return false;
			}
		}
		return true;
	}

	private String getSQLdeleteTargetUsingStaged(String target, String stage, String opTypes, Set<String> keys) {
		StringBuilder sb = new StringBuilder();
		// A null opTypes passes no value list, so the where clause is built without an operation
		// type filter.
		List<String> additionalStagingTableColumnValues = (opTypes == null) ? null : Arrays.asList(opTypes);
		StringTokenizer st = new StringTokenizer(stagingTableCols, ",");
		// Only the first meta column name is used, so stagingTableCols must hold at least one name
		// or nextToken throws.
		List<String> additionalStagingTableColumns = Arrays.asList(st.nextToken());

		getWhereClause(target, stage, keys.iterator(), additionalStagingTableColumnValues,
			additionalStagingTableColumns, identifierQuoteString, sb);

		String sql = sqlTemplate.getSqlDeleteTargetUsingStaged();
		sql = getSQLDeleteTargetUsingStaged(target, stage, sb.toString(), keys, sql);
		return sql;
	}

	protected boolean updateTargetUsingStaged(String target, String stage, int expectedRowCount, CachedStatements cachedStatements) {
		if (disableRowCountValidation) {
			expectedRowCount = -1;
		}
		Pair<Set<String>, List<String>> pair = colMap.get(target);
		Set<String> keys = pair.getLeft();
		List<String> cols = pair.getRight();

		if (cachedStatements.stmtUpdateTargetUsingStaged == null || generateSQL) {
			String sql = getSQLupdateTargetUsingStaged(target, stage, keys, cols);

			if (generateSQL) {
				addGenerateSQL(sql, target);
				return true;
			}
			/* Other exceptions will be logged but fatal. Return will indicate an issue */
			try {
				cachedStatements.stmtUpdateTargetUsingStaged = prepareStatement(sql);
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error("Error preparing updateTargetUsingStaged SQL[{}] Exception: ", sql, e);
				return false;
			}
		}
		try {
			int actualRowCount = executeUpdate(cachedStatements.stmtUpdateTargetUsingStaged);
			if (expectedRowCount == -1 || actualRowCount == expectedRowCount) {
				return true;
			}
			String sql = getSQLupdateTargetUsingStaged(target, stage, keys, cols);
			logger.error("updateTargetUsingStaged SQL[{}] updated [{}] rows, expected [{}] rows to be updated. ",
				sql, actualRowCount, expectedRowCount);
			rollback();
			return false;

		} catch (SQLException e) {
			String sql = getSQLupdateTargetUsingStaged(target, stage, keys, cols);
			logger.error("updateTargetUsingStaged SQL[{}] Exception: ", sql, e);
			return false;
		}
	}

	private String getSQLupdateTargetUsingStaged(String target, String stage, Set<String> keys, List<String> cols) {
		StringBuilder sb = new StringBuilder();
		// The update filters the first meta column on "U".
		List<String> additionalStagingTableColumnValues = Arrays.asList("U");
		StringTokenizer st = new StringTokenizer(stagingTableCols, ",");
		List<String> additionalStagingTableColumns = Arrays.asList(st.nextToken());

		getWhereClause(target, stage, keys.iterator(), additionalStagingTableColumnValues,
			additionalStagingTableColumns, identifierQuoteString, sb);

		String sql = sqlTemplate.getSqlUpdateTargetUsingStaged();
		sql = getSQLUpdateTargetUsingStaged(target, stage, sb.toString(), keys, cols, identifierQuoteString, sql);
		return sql;
	}


	/**
	 * Create a staging table if it does not exist and an audit history table if it does not
	 * exist, then copy the data into the staging table (and the audit history table). Optionally
	 * the staging table rows are aggregated per key. In generate SQL mode the statements are only
	 * collected.
	 *
	 * @param target                  target table for the merged data
	 * @param stage                   staging table name
	 * @param stageOnly               if true, only stage and don't merge to the target table
	 * @param isTempTable             create the staging table as temporary table
	 * @param ifNotExistsClause       only create the staging table object if it does not exist
	 * @param additionalStagingCols   Additional columns such as the position and operation type
	 *                                (INSERT, UPDATE, DELETE)
	 * @param copyToAuditHistoryTable copy the staging table in to its audit_history table
	 * @param auditHistoryTable       name of the auditHistoryTable which keeps all changes made to
	 *                                the table
	 * @param params[]                TableMetaData the table's metadata, followed by the load parameters
	 * @return true on success, o/w false
	 */
	@Override
	public boolean stage(String target, String stage, boolean stageOnly, boolean isTempTable,
						 boolean ifNotExistsClause, String[] additionalStagingCols,
						 boolean copyToAuditHistoryTable, String auditHistoryTable, Object... params) {

		// Stage time is added in the finally block on every exit.
		long startTimeMillis = System.currentTimeMillis();
		try {
			// params[0] must be the TableMetaData; the whole params array is also handed to the
			// staging template.
			TableMetaData tableMetaData = (TableMetaData) params[0];
			TableName tableName = tableMetaData.getTableName();
			// Remembered so getTableSQLs returns this table's statements.
			currentTarget = target;
			boolean ret = getTableMetadata(tableName);
			if (!ret) {
				logger.error(String.format("Unable to get table metadata for [%s]. " +
					"Check that the table exists on the target database.", tableName.toString()));
				return false;
			}

			CachedStatements cachedStatements = preparedStatementMap.getOrDefault(target, new CachedStatements());

			boolean tableExists;
			if (setExistingStagingTables == null) {
				setExistingStagingTables = ConcurrentHashMap.newKeySet();
			}

			// The name is added after the check whatever the result, because a missing table is
			// created further down in this call.
			if (setExistingStagingTables.contains(stage)) {
				tableExists = true;
			} else {
				tableExists = tableExists(stage);
				setExistingStagingTables.add(stage);
			}
			if (generateSQL) {
				// Each stage call starts a fresh batch of statements for the target, discarding
				// those of the previous batch before merge appends its own.
				List<String> generateSQLs = mapTableSQLs.getOrDefault(target, new LinkedList<>());
				generateSQLs.clear();

				if (!tableExists) {
					// In generate mode coldef is not checked for null; a metadata error would end
					// up in the recorded DDL.
					String coldef = getStagingTableColumnDefinitions(tableMetaData, target, stage, additionalStagingCols);
					String sql = sqlTemplate.getSqlStagingTableDDL();
					sql = getStagingTableDDL(target, stage, isTempTable, ifNotExistsClause, coldef, sql);
					generateSQLs.add(sql);

					// The audit table DDL uses the staging table as its template source, is never
					// temporary and always carries the if-not-exists clause.
					if (!stageOnly && copyToAuditHistoryTable) {
						sql = sqlTemplate.getSqlStagingTableDDL();
						sql = getStagingTableDDL(stage, auditHistoryTable, false, true, coldef, sql);
						generateSQLs.add(sql);
					}
				}
				String sql = sqlTemplate.getSqlStaging();
				sql = getSQLStaging(target, stage, sql, params);
				generateSQLs.add(sql);
				if (!stageOnly) {
					if (copyToAuditHistoryTable) {
						sql = sqlTemplate.getSqlStaging();
						sql = getSQLStaging(stage, auditHistoryTable, sql, params);
						generateSQLs.add(sql);
					}
					// Records the same four steps the aggregation performs below: build the temp_
					// table grouped by keys, delete the staged rows, copy the aggregated rows back
					// and drop the temp_ table.
					if (aggregateStagingTableRows) {
						Pair<Set<String>, List<String>> pair = colMap.get(target);
						Set<String> keys = pair.getLeft();
						sql = sqlTemplate.getSqlAggregatedStagingTableDDL();
						String aggregatedStagingTable = getTableName(null, "temp_" + tableName.getShortName());
						sql = getAggregatedStagingTableDDL(aggregatedStagingTable, stage, true, keys, identifierQuoteString, sql);
						generateSQLs.add(sql);
						sql = sqlTemplate.getSqlDeleteTable();
						sql = sql.replace("${TABLENAME}", stage);
						generateSQLs.add(sql);
						sql = sqlTemplate.getSqlInsertIntoTargetSelectAllFromSource();
						sql = sql.replace("${SOURCETABLE}", aggregatedStagingTable);
						sql = sql.replace("${TARGETTABLE}", stage);
						generateSQLs.add(sql);
						sql = sqlTemplate.getSqlDropTable();
						sql = sql.replace("${TABLENAME}", aggregatedStagingTable);
						generateSQLs.add(sql);
					}
				}
				mapTableSQLs.put(target, generateSQLs);
				return true;
			}

			if (!tableExists) {
				String coldef = getStagingTableColumnDefinitions(tableMetaData, target, stage, additionalStagingCols);
				// Null means the column metadata query failed.
				if (coldef == null) {
					return false;
				}

				// The create helpers return true on failure.
				if (createStagingTableLikeTarget(target, stage, isTempTable, ifNotExistsClause, coldef)) {
					return false;
				}

				if (!stageOnly && copyToAuditHistoryTable) {
					if (createAuditHistoryTableLikeStage(stage, auditHistoryTable, coldef)) {
						return false;
					}
				}
			}

			// A failed load also asks the subclass for the load errors before returning false.
			if (copyDataIntoStagingTable(target, stage, params)) {
				return false;
			}

			// Stage-only loads commit here and skip the audit copy and aggregation.
			if (stageOnly) {
				if (commitTransaction()) {
					return false;
				}
				return true;
			}

			// The audit copy runs the staging template again with the audit table in the stage
			// position.
			if (copyToAuditHistoryTable && copyDataIntoAuditHistoryTable(stage, auditHistoryTable, params)) {
				return false;
			}

			// Without aggregation the staged rows stay uncommitted until merge commits them.
			if (!aggregateStagingTableRows) {
				return true;
			}

			long aggregationStartTimeMillis = System.currentTimeMillis();
			/*  Aggregate the staging table using temp table - Start */

			String aggregatedStagingTable = getTableName(null, "temp_" + tableName.getShortName());
			Pair<Set<String>, List<String>> pair = colMap.get(target);
			Set<String> keys = pair.getLeft();
			if (createAndLoadAggregatedStagingTable(stage, aggregatedStagingTable, keys)) {
				return false;
			}
			if (deleteRowsInTheStagingTable(stage, cachedStatements)) {
				return false;
			}
			if (insertIntoStagingFromAggregatedStagingTable(stage, aggregatedStagingTable)) {
				return false;
			}

			// dropTable returns true on failure, so success is the negated call; a failed drop
			// falls through to return false.
			if (!dropTable(aggregatedStagingTable)) {
				/* Put prepared statement to the cached map */
				preparedStatementMap.put(target, cachedStatements);
				stageTableAggregationTimeMillis.addAndGet(System.currentTimeMillis() - aggregationStartTimeMillis);
				return true;
			}

			/*  Aggregate the staging table using temp table - End */

		} finally {
			stageTimeMillis.addAndGet(System.currentTimeMillis() - startTimeMillis);
		}
		return false;

	}

	/**
	 * Substitutes the table into the drop template and runs it; returns true on failure.
	 */
	private boolean dropTable(String table) {
		String sql = sqlTemplate.getSqlDropTable();
		sql = sql.replace("${TABLENAME}", table);


		try {
			executeUpdate(sql);
		} catch (SQLException e) {
			logger.error("Error Dropping table. SQL[{}].", sql, e);
			return true;
		}
		return false;
	}

	/**
	 * Copies every row of the aggregated table back into the emptied staging table; returns true
	 * on failure.
	 */
	private boolean insertIntoStagingFromAggregatedStagingTable(String stage, String aggregatedStagingTable) {
		String sql = sqlTemplate.getSqlInsertIntoTargetSelectAllFromSource();
		sql = sql.replace("${SOURCETABLE}", aggregatedStagingTable);
		sql = sql.replace("${TARGETTABLE}", stage);
		try {

			executeUpdate(sql);
		} catch (SQLException e) {
			logger.error("Error Insert into staging table from aggregated staging table. SQL[{}]", sql, e);
			return true;
		}
		return false;

	}

	/**
	 * Deletes all rows of the staging table with a statement prepared once per target; returns
	 * true on failure.
	 */
	private boolean deleteRowsInTheStagingTable(String stage, CachedStatements cachedStatements) {
		if (cachedStatements.stmtDeleteStagingTable == null) {
			String sql = sqlTemplate.getSqlDeleteTable();
			sql = sql.replace("${TABLENAME}", stage);
			/* cache the prepared statement */
			try {
				cachedStatements.stmtDeleteStagingTable = prepareStatement(sql);
			} catch (SQLException e) {
				logger.error("Error Prepare Delete staging table. SQL[{}]", sql, e);
				return true;
			}
		}

		try {
			executeUpdate(cachedStatements.stmtDeleteStagingTable);
		} catch (SQLException e) {
			logger.error("Error Deleting rows in the staging table.", e);
			return true;
		}
		return false;
	}

	/**
	 * Creates the aggregated table from the staging table grouped by the keys in one statement;
	 * returns true on failure.
	 */
	private boolean createAndLoadAggregatedStagingTable(String stage, String aggregatedStagingTable, Set<String> keys) {
		String sql = sqlTemplate.getSqlAggregatedStagingTableDDL();
		sql = getAggregatedStagingTableDDL(aggregatedStagingTable, stage, true, keys, identifierQuoteString, sql);


		try {
			executeUpdate(sql);
		} catch (SQLException e) {
			logger.error("Error creating temporary aggregated staging table. SQL[{}]", sql, e);
			return true;
		}

		return false;
	}

	/**
	 * Loads the same batch into the audit history table; returns true on failure.
	 */
	private boolean copyDataIntoAuditHistoryTable(String stage, String auditHistoryTable, Object[] params) {
		String sql = sqlTemplate.getSqlStaging();
		sql = getSQLStaging(stage, auditHistoryTable, sql, params);
		try {

			executeUpdate(sql);
		} catch (SQLException e) {
			logger.error("Cannot COPY file into the audit history table. Params bucket[{}]", Arrays.toString(params));
			logger.error("SQL[{}] Exception:", sql, e);
			return true;
		}
		return false;
	}

	/**
	 * Creates the audit table from the staging table's column definitions, never temporary and
	 * with the if-not-exists clause; returns true on failure.
	 */
	private boolean createAuditHistoryTableLikeStage(String stage, String auditHistoryTable, String coldef) {
		String sql = sqlTemplate.getSqlStagingTableDDL();
		sql = getStagingTableDDL(stage, auditHistoryTable, false, true, coldef, sql);
		try {
			executeUpdate(sql);
		} catch (SQLException e) {
			logger.error("Cannot create audit history table. SQL[{}]", sql, e);
			return true;
		}
		return false;
	}

	/**
	 * Wraps commit so callers can chain it with the other helpers; returns true on failure.
	 */
	private boolean commitTransaction() {
		try {
			commit();
		} catch (SQLException e) {
			logger.error("Cannot commit data to the target table.", e);
			return true;
		}
		return false;
	}

	/**
	 * Fills the subclass's staging template and runs it; on failure the load errors are fetched,
	 * and any exception from that is only logged at debug level.
	 */
	private boolean copyDataIntoStagingTable(String target, String stage, Object[] params) {
		String sql = sqlTemplate.getSqlStaging();
		sql = getSQLStaging(target, stage, sql, params);
		try {
			executeUpdate(sql);
		} catch (SQLException e) {
			logger.error("Cannot COPY file into the staging table. Params bucket[{}]", Arrays.toString(params));
			logger.error("SQL[{}] Exception:", sql, e);
			try {
				retrieveLoadErrors(params);
			} catch (Exception e1) {
				logger.debug("Exception during rollback", e1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs each ALTER statement in order and stops at the first failure, returning true.
	 */
	private boolean alterStagingTableAddMetaColumns(String stage, String[] additionalStagingCols) {
		String sql = sqlTemplate.getSqlAlterStagingTableDDL();
		List<String> sqls = getAlterStagingTableDDL(stage, additionalStagingCols, identifierQuoteString, sql);

		for (String s : sqls) {
			try {
				executeUpdate(s);
			} catch (SQLException e) {
				logger.error("Cannot alter temporary staging table to add operation type column. SQL[{}]", s, e);
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the staging table from the column definitions; returns true on failure.
	 */
	private boolean createStagingTableLikeTarget(String target, String stage, boolean isTempTable,
												 boolean ifNotExistsClause, String coldef) {
		String sql = sqlTemplate.getSqlStagingTableDDL();
		sql = getStagingTableDDL(target, stage, isTempTable, ifNotExistsClause, coldef, sql);
		try {
			executeUpdate(sql);
		} catch (SQLException e) {
			logger.error("Cannot create temporary staging table. SQL[{}]", sql, e);
			return true;
		}
		return false;
	}

	/**
	 * Builds the column list for the staging DDL: each table column quoted with its driver type
	 * name, then each meta column as VARCHAR(30).
	 */
	public String getStagingTableColumnDefinitions(TableMetaData tableMetaData, String target,
												   String stage, String[] additionalStagingCols) {
		TableName tableName = tableMetaData.getTableName();

		/* Synchronize as multiple 'preserve mode' threads will use the same connection */
		synchronized (connection) {
			// Locks the shared connection like getTableMetadata, since metadata queries run on the
			// same connection.
			StringBuilder sb = new StringBuilder().append("(").append(System.lineSeparator());
			try {
				DatabaseMetaData databaseMetaData = connection.getMetaData();

				ResultSet resultSet = databaseMetaData.getColumns
					(((tableName.hasCatalogName()) ? tableName.getOriginalCatalogName() : null),
						((tableName.hasSchemaName()) ? tableName.getOriginalSchemaName() : null),
						tableName.getOriginalShortName(), null);
				while (resultSet.next()) {
					String columnName = resultSet.getString(COLUMN_NAME);
					// Uses only the TYPE_NAME column of the metadata, so columns id and name with
					// types int4 and varchar plus meta column optype give ("id" int4, "name"
					// varchar, "optype" VARCHAR(30)), one per line.
					String nativeTypeName = resultSet.getString(TYPE_NAME);
					sb.append(identifierQuoteString + columnName + identifierQuoteString)
						.append(" ").append(nativeTypeName).append(",").append(System.lineSeparator());
				}
				resultSet.close();
			} catch (SQLException e) {
				logger.error("Exception for table[{}] while fetching table metadata.", tableName, e);
				return null;
			}

			// A comma follows each meta column except the last one.
			for (int i = 0; i < additionalStagingCols.length; i++) {
				sb.append(identifierQuoteString + additionalStagingCols[i] + identifierQuoteString)
					.append(" ").append("VARCHAR(30)");
				if ((i + 1) < additionalStagingCols.length) {
					sb.append(",");
				}
				sb.append(System.lineSeparator());
			}
			sb.append(")");
			return sb.toString();
		}
	}

	/**
	 * Null unless generate mode is on.
	 */
	public Map<String, List<String>> getMapTableSQLs() {
		return mapTableSQLs;
	}

	/**
	 * In generate mode, the statements collected for the table being loaded.
	 */
	public List<String> getTableSQLs() {
		// Outside generate mode mapTableSQLs is null and this call throws.
		return mapTableSQLs.getOrDefault(currentTarget, new LinkedList<>());
	}

	/**
	 * Writes the comment, begin, each statement ending in ';' and end into the file, creating its
	 * folder.
	 *
	 * @return true on success, o/w false
	 */
	public boolean generateSQL(List<String> sqls, String file, String begin, String end, String comment) {
		File sqlFile = new File(file);
		// Creates missing parent folders; a bare file name has no parent and skips this.
		if (sqlFile.getParentFile() != null) {
			sqlFile.getParentFile().mkdirs();
		}
		// Comment and begin are printed without a newline, so they must carry their own; sqls
		// ["A","B"] give the lines "A;" and "B;". Encoding and open failures are both IOExceptions
		// and return false.
		try (PrintWriter writer = new PrintWriter(sqlFile, "UTF-8")) {
			writer.print(comment);
			writer.print(begin);
			for (String sql : sqls) {
				writer.println(sql + ";");
			}
			writer.println(end);
		} catch (IOException e) {
			logger.error("Cannot write the SQL file [{}].", file, e);
			return false;
		}
		return true;
	}

	/**
	 * Truncates the target table and commits. In generate mode the statement is added to the
	 * table's SQL instead.
	 *
	 * @return true on success, o/w false
	 */
	public boolean truncateTable(String target) {
		// Outside generate mode the truncate is committed at once.
		String sql = sqlTemplate.getSqlTruncateTable().replace("${TABLENAME}", target);
		if (generateSQL) {
			addGenerateSQL(sql, target);
			return true;
		}
		try {
			executeUpdate(sql);
			commit();
		} catch (SQLException e) {
			logger.error("Cannot truncate the target table. SQL[{}]", sql, e);
			return false;
		}
		return true;
	}

	/**
	 * Forgets the table's cached keys, columns, statements and staging table, and drops the staging
	 * table, so that the next load creates it with the table's new columns.
	 *
	 * @return true on success, o/w false
	 */
	public boolean metadataChangeEvent(TableName tableName) {
		// The cache keys are built the same way as in getTableMetadata.
		String target = getTableName(tableName.getSchemaName(), tableName.getShortName());
		colMap.remove(target);
		preparedStatementMap.remove(target);
		// A staging table may have been created with or without the schema, so both names are
		// tried.
		String staged = getStagingTablePrefix() + tableName.getShortName();
		for (String stage : Arrays.asList(getTableName(null, staged), getTableName(tableName.getSchemaName(), staged))) {
			// A name is dropped only if it was tracked; "IF EXISTS" is put in front of the name in
			// the drop template, and a failed drop rolls back and stops the loop.
			if (setExistingStagingTables != null && setExistingStagingTables.remove(stage) && dropTable("IF EXISTS " + stage)) {
				rollback();
				return false;
			}
		}
		try {
			commit();
		} catch (SQLException e) {
			logger.error("Cannot commit the dropped staging table after a metadata change.", e);
			rollback();
			return false;
		}
		return true;
	}

	/**
	 * Subclasses may override the prefix; metadataChangeEvent builds staging names from it.
	 */
	protected String getStagingTablePrefix() {
		return "_stage_";
	}

	/**
	 * Fills the staging (load) template for the file described by params.
	 */
	public abstract String getSQLStaging(String target, String stage, String template, Object... params);

	/**
	 * Hands a client of the pool to the table and registers it for the table. Returns null when
	 * the pool is empty.
	 */
	protected static DataWareHouseJDBCClient getInstanceFromPool(TableName tableName) {
		// Shares the first registered client with the new table; the same client then serves
		// several tables.
		synchronized (activeConnections) {
			DataWareHouseJDBCClient client = tableNameJDBCClientMap.values().stream().findFirst().orElse(null);
			if (client != null) {
				tableNameJDBCClientMap.put(tableName, client);
			}
			return client;
		}
	}

	/**
	 * Closes every client, rolling back its open transaction first when asked, then empties the
	 * registry and resets the connection count.
	 */
	public static void closeAll(boolean rollback) {
		synchronized (activeConnections) {
			// Copied into a set so a client registered for several tables is rolled back and
			// closed only once.
			for (DataWareHouseJDBCClient client : new HashSet<>(tableNameJDBCClientMap.values())) {
				if (rollback) {
					client.rollback();
				}
				client.close();
			}
			tableNameJDBCClientMap.clear();
			// Resets the counter because every client has been closed.
			activeConnections.set(0);
		}
	}

	/**
	 * Retrieves the load errors after copying data into the staging table failed.
	 */
	public abstract void retrieveLoadErrors(Object... params) throws Exception;

	@Override
	public void close() {
		super.close();
		// Stops the throughput task and its thread after the connection is closed; the cancel may
		// interrupt a running report.
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}
	}
}
