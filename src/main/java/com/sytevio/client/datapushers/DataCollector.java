/*
 * Copies changed rows from a JDBC source database to a consumer, using a local SQLite file of
 * per-row MD5 hashes to skip rows unchanged since the last push. pullData checks credentials,
 * discovers source tables with their keys, columns and priorities, creates missing hash tables,
 * then submits one task per table, in priority order, to the DataPusher thread pool. Each task
 * loops over batches: findRecordsToSend rereads the table from the last handled row and collects
 * changed rows, sendData receives them, and updateLocalHashes then stores their new hashes. A
 * shared QueryStatus counts progress, a volatile flag lets cancelCurrentlyRunningQuery stop tasks
 * between rows, and the last task to finish clears the running query.
 */
package com.sytevio.client.datapushers;

import com.sytevio.exceptions.QueryCancellationRequestedException;
import com.sytevio.installedapps.DataColumn;
import com.sytevio.installedapps.DataRecordCollection;
import com.sytevio.installedapps.DataValue;
import com.sytevio.installedapps.DataValueRecord;
import com.sytevio.installedapps.InstalledAppLogger;
import com.sytevio.installedapps.Query;
import com.sytevio.installedapps.QueryStatus;
import com.sytevio.utils.PortableUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DataCollector {
	
	/**
	 * Each call opens a new connection to this SQLite file, which holds one hash table per pushed
	 * source table, named in lower case, holding the key columns and record_hash.
	 */
	public static final String SQLITE_CONNECTION_STRING = "jdbc:sqlite:blueiq.data.db";
	/**
	 * Column in every hash table holding the Base64 MD5 of a row's concatenated values.
	 */
	public static final String SQLITE_HASH_VALUE_COLUMN_NAME = "record_hash";
	private static final int SLEEP_EVERY_N_REQUESTS = 10;
	
	/**
	 * Serializes the hash writes of all table tasks, which each hold their own SQLite connection
	 * to the same file.
	 */
	private Object sqliteDBLock = new Object();
	/**
	 * Replaced at the start of each push and then shared by all of that push's table tasks, which
	 * each add their counts and send it.
	 */
	private QueryStatus queryStatus = new QueryStatus();
	/**
	 * Volatile so that a set from another thread is seen by the pool tasks, which check it after
	 * each row; reset to false at the start of every push.
	 */
	private volatile boolean cancelQueryRequested = false;
	/**
	 * This is main method that runs data pull and data send.  Each table is processed on the DataPusher thread pool.
	 * 
	 * @param query
	 * @param collectorConfig
	 * @param sendData : callback function that sends the data
	 * @param updateQueryStatus callback function that sends query status update to server
	 * 
	 * Also uses PortableUtils.calculateMD5DigestBase64encode
	 * 
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 * @throws SignatureException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 */
	public void pullData(Query query, Configuration.DataCollector collectorConfig, Consumer<DataRecordCollection> sendData,
			Consumer<QueryStatus> updateQueryStatus) throws SQLException, ClassNotFoundException, InvalidKeyException, SignatureException, NoSuchAlgorithmException {
		// When credentials fail nothing is discovered or submitted, and the running query is
		// cleared here since no task will clear it.
		if (!this.validateQueryCredentials(query)) {
			InstalledAppLogger.writeFatal("ERROR! Cannot pull data!  Failed to validate credentials for query "+query);
			DataPusher.setCurrentlyRunningQuery(null);
			return;
		}
		cancelQueryRequested = false;
		InstalledAppLogger.write("Beginning pull data for query "+query, 2);
		// Discovery keeps only tables that pass opt-in/opt-out and have a primary key, each with
		// its row count at this moment.
		Map<String, TableMetadata> datasourceTables = discoverDatasourceTables(query);
		createHashValuesTablesIfNecessary(datasourceTables);
		// Each push reports on a status of its own. The total covers only the tables kept by
		// discovery, which are those passing opt-in/opt-out and having a primary key.
		queryStatus = new QueryStatus();
		queryStatus.setTotalRecordsToProcess(
				datasourceTables.values().stream().map(v -> v.numRecords).reduce(0, (l,r) -> l+r));
		// Tables with a priority come first, lowest number first; see
		// sortTableMetadatasInPriorityOrder.
		List<TableMetadata> orderedTableMetadatas = this.sortTableMetadatasInPriorityOrder(datasourceTables);
		initializeQueryStatusPriorityLists(query);
		queryStatus.setStartedProcessing(PortableUtils.getUnixTimeMilliseconds());
		// The push ends when its last table task ends, however it ends; with no table it ends here.
		AtomicInteger tablesRemaining = new AtomicInteger(orderedTableMetadatas.size());
		if (orderedTableMetadatas.isEmpty())
			DataPusher.setCurrentlyRunningQuery(null);
		for (TableMetadata tableMetadata : orderedTableMetadatas) {
			// Tasks run concurrently on the pool, so priority order fixes only the submission
			// order; each task opens its own source and SQLite connections and keeps them for the
			// whole table.
			DataPusher.threadPool.submit(() -> {
				try (Connection connection = createLocalDatabaseConnection(query)) {
					try (Connection sqliteConnection = createSQLiteConnection()) {
						boolean doneSendingRecordsForCurrentTable = false;
						// recordsProcessedSoFar lives across batches and tells findRecordsToSend
						// where to resume; recordsProcessedThisTime is fresh each batch and feeds
						// the status total.
						CountContainer recordsProcessedSoFar = new CountContainer();
						while (!doneSendingRecordsForCurrentTable) {
							CountContainer recordsProcessedThisTime = new CountContainer();
						
							DataRecordCollection sendableData = new DataRecordCollection(
								tableMetadata.tableName, 
								query.getDatasourceID(),
								tableMetadata.primaryKeyColumns.keySet(),
								tableMetadata.columns.values().stream()
								.map(col_md -> new DataColumn(col_md.columnName, col_md.className))
								.collect(Collectors.toSet()));
							Map<DataValueRecord, DataValueRecordUpdateContainer> dataValueRecordUpdateContainers = 
									new HashMap<DataValueRecord, DataValueRecordUpdateContainer>();
							// Returns true once the result set is exhausted, and false when the
							// batch filled with maxSendBatchSize changed rows, so the loop runs
							// again. Example with batch size 100 and 250 changed rows: passes read
							// rows 1-100, 101-200, then 201-250 and end.
							doneSendingRecordsForCurrentTable = findRecordsToSend(
									sendableData,
									tableMetadata, 
									dataValueRecordUpdateContainers, 
									recordsProcessedSoFar,
									recordsProcessedThisTime, 
									collectorConfig.getMaxSendBatchSize(), 
									connection,
									sqliteConnection);
							InstalledAppLogger.write("Extracted "+
									sendableData.getRecords().size()+
									" records from "+tableMetadata.tableName+
									(sendableData.getRecords().size() > 0 ? "; preparing to send and update local hash values" : ""), 2);
							// Hashes are stored only after sendData returns; if it throws, the
							// task ends through the generic catch and the rows keep their old
							// hashes, so a later push sends them again.
							if (sendableData.getRecords().size() > 0) {
								sendData.accept(sendableData);
								updateLocalHashes(sendableData, dataValueRecordUpdateContainers, sqliteConnection);
							}
							queryStatus.increaseTotalRecordsProcessedSoFar(recordsProcessedThisTime.count);
							queryStatus.setCurrentTime(PortableUtils.getUnixTimeMilliseconds());
							// A failed status update is logged and the batch loop goes on.
							try {
								updateQueryStatus.accept(queryStatus);
							} catch (Exception ex) {
								InstalledAppLogger.write(ex, "Failed to send query status update to server", 1);
							}
						}
						// The table is removed from the status lists, which hold the query's lower-case
						// names, only after its loop finishes, and one more status update is then sent.
						queryStatus.removeTable(tableMetadata.tableName.toLowerCase());
						InstalledAppLogger.write("Completed sending records for table "+tableMetadata.tableName, 2);
						
						try {
							updateQueryStatus.accept(queryStatus);
						} catch (Exception ex) {
							InstalledAppLogger.write(ex, "Failed to send query status update to server", 1);
						}
					}
				} catch (QueryCancellationRequestedException ex) {
					// Cancellation from findRecordsToSend ends only this table's task; the other
					// tasks see the same flag on their next row. The finally block still runs
					// after this return.
					InstalledAppLogger.writeFatal(ex, "Query canceled for datasource id="+query.getDatasourceID()+" "+query.getFirstPriorityTables()+" "+query.getSecondPriorityTables());
					DataPusher.setCurrentlyRunningQuery(null);
					return;
				} catch (Exception ex) {
					// Any other failure, including from sendData or SQL, is logged and ends only
					// this table; other tables go on.
					InstalledAppLogger.writeFatal(ex, "Failed to pull and send data for table "+tableMetadata.tableName);
				} finally {
					// decrementAndGet reaches zero exactly once, in whichever task ends last, so
					// the running query is cleared after all tables whatever their outcome.
					if (tablesRemaining.decrementAndGet() == 0)
						DataPusher.setCurrentlyRunningQuery(null);
				}
			});
		}
	}
	
	/**
	 * Only sets the flag; each table task throws QueryCancellationRequestedException when it next
	 * finishes a row, unless that row fills the batch, in which case the check comes on the next
	 * pass.
	 */
	public void cancelCurrentlyRunningQuery() {
		this.cancelQueryRequested = true;
	}
	
	/**
	 * Copies the query's priority table names, as keyed in the query, into the fresh status so
	 * removeTable can strike each as its task ends. Null or empty maps add nothing.
	 */
	private void initializeQueryStatusPriorityLists(Query query) {
		if (query.getFirstPriorityTables() != null && query.getFirstPriorityTables().size() > 0) {
			query.getFirstPriorityTables().keySet().forEach(tn -> { 
				queryStatus.getFirstPriorityTablesRemaining().add(tn); 
			});
		}
		if (query.getSecondPriorityTables() != null && query.getSecondPriorityTables().size() > 0) {
			query.getSecondPriorityTables().keySet().forEach(tn -> { 
				queryStatus.getSecondPriorityTablesRemaining().add(tn); 
			});
		}
	}
	
	/**
	 * Opens and closes a source connection just for metadata; the table tasks open their own
	 * later.
	 */
	private Map<String, TableMetadata> discoverDatasourceTables(Query query) throws ClassNotFoundException, SQLException {
		try (Connection connection = createLocalDatabaseConnection(query)) {
			Map<String, TableMetadata> datasourceTables = buildDatabaseMetadataFromConnection(connection, true, 
					query);
			InstalledAppLogger.write("Loaded metedata for local database "+connection.getSchema()+" "+datasourceTables.keySet().size()+" tables mapped", 3);
			return datasourceTables;
		}
	}
	
	/**
	 * Lists the tables already in the SQLite file and creates a hash table for each discovered
	 * source table that lacks one, matching by lower-case name.
	 */
	private Map<String, TableMetadata> createHashValuesTablesIfNecessary(Map<String, TableMetadata> datasourceTables) 
			throws SQLException, ClassNotFoundException {
		try (Connection sqliteConnection = this.createSQLiteConnection()) {
			Map<String, TableMetadata> hashValueTables = buildDatabaseMetadataFromConnection(sqliteConnection, false, null);
			InstalledAppLogger.write("Loaded metedata for sqlite database "+sqliteConnection.getSchema()+" "+hashValueTables.keySet().size()+" tables mapped", 3);
			for (TableMetadata tableMetaData : datasourceTables.values()) {
				// Hash tables are created under the lower-case table name.
				if (!hashValueTables.containsKey(tableMetaData.tableName.toLowerCase())) {
					if (tableMetaData.primaryKeyColumns.size() > 0) {
						InstalledAppLogger.write("No '"+tableMetaData.tableName+"' hashed values table exists; creating", 1);
						createHashedValueTable(tableMetaData, sqliteConnection);							
					} else {
						InstalledAppLogger.write("No '"+tableMetaData.tableName+"' hashed values table exists and supposed to pull, but has no primary keys so ignoring", 1);							
					}
				}
			}
			return hashValueTables;
		}
	}
	
	/**
	 * Comparator puts tables with a priority before those without, ascending by number, and treats
	 * two tables without priority as equal. Example: priorities 5, null, 2 sort as 2, 5, null.
	 */
	private List<TableMetadata> sortTableMetadatasInPriorityOrder(Map<String, TableMetadata> datasourceTables) {
		return datasourceTables.values().stream().sorted((l,r) -> {
			if (r.priorityOrder == null) return l.priorityOrder == null ? 0 : -1;
			if (l.priorityOrder == null) return 1;
			return Integer.compare(l.priorityOrder, r.priorityOrder);
		}).collect(Collectors.toList());
	}

	/*
	 * This is where we implement logic for calculated and comparing md5 hashes of object values
	 * 
	 * We populate the provided 'sendableData' data structure with values that need to be sent -- if any
	 * 
	 */
	private boolean findRecordsToSend(DataRecordCollection sendableData, TableMetadata tableMetadata,
			Map<DataValueRecord, DataValueRecordUpdateContainer> dataValueRecordUpdateContainers,
			CountContainer countAlreadyProcessed, CountContainer recordsProcessedThisTime, long maxSendRecords,
			Connection connection, Connection sqliteConnection) throws SQLException, InvalidKeyException, SignatureException, NoSuchAlgorithmException {
		// Key columns are merged with the other columns so every column of the row is read, hashed
		// and sent; key values are also collected separately to find the row's stored hash.
		Map<String, ColumnMetadata> allColumnMetadata = new HashMap<String, ColumnMetadata>(tableMetadata.primaryKeyColumns);
		allColumnMetadata.putAll(tableMetadata.columns);
		try (ResultSet resultSet = getAllRecordsInTable(tableMetadata.tableName, connection)) {
			// The table is re-queried on every batch, so the cursor is placed on the last row
			// handled in earlier batches of the same table (before the first row when none was),
			// and next() reads the first row not yet handled; countAlreadyProcessed persists
			// across passes while recordsProcessedThisTime is fresh for each pass.
			resultSet.absolute((int)countAlreadyProcessed.count);
			// countRows counts rows of this pass only and gives the row number in value-error
			// text.
			int countRows = 0;
			while (resultSet.next()) {
				DataValueRecord record = new DataValueRecord(sendableData);
				List<DataValue> primaryKeys = new ArrayList<DataValue>();
				// The hash input is the string form of every column value joined together, so a
				// changed value in any column gives a new hash; null values join as the text null.
				String hashInput = "";
				for(ColumnMetadata columnMetadata : allColumnMetadata.values()) {
					DataValue value = buildDataValueForField(resultSet, columnMetadata, tableMetadata.tableName, countRows);
					if (tableMetadata.primaryKeyColumns.containsKey(value.getColumnName()))
						primaryKeys.add(value);
					hashInput+=value.getValue();
					record.getValues().put(value.getColumnName(), value);
				}
				String calculatedHash = PortableUtils.calculateMD5DigestBase64encode(hashInput);
				String storedHash = getStoredHashForTableAndPrimaryKeys(tableMetadata.tableName, primaryKeys, sqliteConnection);
				// A row is sent when no hash is stored for its keys, including when its hash table
				// does not exist yet, or when the stored hash differs.
				if (storedHash == null || !calculatedHash.equals(storedHash)) {
					sendableData.getRecords().add(record);
					dataValueRecordUpdateContainers.put(
							record, 
							new DataValueRecordUpdateContainer(calculatedHash, primaryKeys));
				}
				countRows++;
				countAlreadyProcessed.count++;
				recordsProcessedThisTime.count++;
				// The batch is full after maxSendRecords changed rows; unchanged rows don't count,
				// so a pass can read many more rows than it sends. The counts were advanced first,
				// so the next pass resumes after this row.
				if (dataValueRecordUpdateContainers.keySet().size() >= maxSendRecords)
					return false;
				if (cancelQueryRequested)
					throw new QueryCancellationRequestedException();
				if (countRows % SLEEP_EVERY_N_REQUESTS == 0) {
				}
			}
			// Reached when no rows remain after the resume position, including for an empty table
			// or one already fully handled.
			return true;
		}
	}
	
	/**
	 * Writes the new hash of each sent record by looking up the container stored for it in
	 * findRecordsToSend. A failure on one record is logged and the rest are still written; that
	 * record keeps its old hash and is sent again on a later push.
	 */
	private void updateLocalHashes(
			DataRecordCollection sentData, 
			Map<DataValueRecord, DataValueRecordUpdateContainer> dataValueRecordUpdateContainers,
			Connection sqliteConnection) {
		for (DataValueRecord record : sentData.getRecords()) {
			try {
				DataValueRecordUpdateContainer updateContainer = dataValueRecordUpdateContainers.get(record);
				if (updateContainer == null)
					throw new RuntimeException("Could not find updateContainer for DataValueRecord");
				upsertHashValue(
						sentData.getTableName(), 
						updateContainer.hash,
						updateContainer.primaryKeys,
						sqliteConnection);
			} catch (Exception ex) {
				InstalledAppLogger.write("Failed to update local hash for record "+record, ex, 1);
			}
		}
	}
	
	/*
	 * Check the query to see if it is intended to push the table
	 */
	private boolean shouldPullTable(Query query, String tableName) {
		// A table passes when the opt-in list is null, empty or names it, and the opt-out list is
		// null, empty or does not name it, both compared ignoring case. Example: opt-in [Orders]
		// with opt-out [orders] excludes Orders.
		List<String> optInTables = query.getOptIn();
		List<String> optOutTables = query.getOptOut();
		return (optInTables == null || optInTables.size() == 0 || 
					optInTables.stream().filter(ot -> ot.equalsIgnoreCase(tableName)).count() > 0) &&
				(optOutTables == null || optOutTables.size() == 0 || 
					optOutTables.stream().filter(ot -> ot.equalsIgnoreCase(tableName)).count() == 0);
	}
	
	/**
	 * Reads one column by name. If reading fails, the value becomes an error text with table, row
	 * and column, which is then hashed and sent like real data.
	 */
	private DataValue buildDataValueForField(
			ResultSet resultSet, 
			ColumnMetadata columnMetadata,
			String tableName,
			int rowIndex) {
		DataValue value = new DataValue();
		try {
			value.setColumnName(columnMetadata.columnName);
			value.setValue(resultSet.getObject(columnMetadata.columnName));
		} catch(Exception ex) {
			value.setValue("Error get value from database table "+tableName+" row "+rowIndex+" column "+value.getColumnName()+" "+ex.getMessage());
		}
		return value;
	}
	
	/**
	 * Builds the hash table from the key columns, lower-cased and quoted, with the source type
	 * names captured during discovery, plus record_hash. Example: source table Orders with key
	 * OrderId of type INT gives CREATE TABLE "orders" ("orderid" INT, record_hash VARCHAR(50),
	 * primary key("orderid")).
	 */
	private void createHashedValueTable(TableMetadata tableMetadata, Connection sqliteConnection) throws SQLException {
		List<String> columnNames = tableMetadata.primaryKeyColumns.values().stream().map(cm -> quoteIdentifier(cm.columnName.toLowerCase())).collect(Collectors.toList());
		List<String> columnDefinitions = tableMetadata.primaryKeyColumns.values()
				.stream()
				.map(cm -> quoteIdentifier(cm.columnName.toLowerCase())+" "+cm.sqlType)
				.collect(Collectors.toList());
		columnDefinitions.add(SQLITE_HASH_VALUE_COLUMN_NAME + " VARCHAR(50)");
		String sql = "CREATE TABLE "+quoteIdentifier(tableMetadata.tableName.toLowerCase())+" ("+String.join(", ", columnDefinitions)+", primary key("+String.join(", ", columnNames)+"))";
		try (Statement statement = sqliteConnection.createStatement()) {
			statement.executeUpdate(sql);
		}
	}
	
	/**
	 * closeOnCompletion makes closing the returned ResultSet also close its statement, so callers
	 * only close the ResultSet.
	 */
	private ResultSet getAllRecordsInTable(String tableName, Connection connection) throws SQLException {
		String sql = "SELECT * FROM "+quoteIdentifier(tableName)+" ";
		Statement statement = connection.createStatement();
		statement.closeOnCompletion();
		return statement.executeQuery(sql);
	}
	
	/**
	 * The condition 1=2 matches no rows, so only the table's column metadata comes back.
	 */
	private ResultSet getEmptyResultSetForTable(String tableName, Connection connection) throws SQLException {
		String sql = "SELECT * FROM "+quoteIdentifier(tableName)+" WHERE 1=2";
		Statement statement = connection.createStatement();
		statement.closeOnCompletion();
		return statement.executeQuery(sql);
	}
	
	/**
	 * Also serves validateQueryCredentials as a permission probe; any SQL failure propagates.
	 */
	private int getNumberOfRecordsInTable(String tableName, Connection connection) throws SQLException {
		String sql = "SELECT count(*) as cnt FROM "+quoteIdentifier(tableName)+" ";
		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)){
			resultSet.next();
			return resultSet.getInt("cnt");
		}
	}
	
	/**
	 * Looks up the row by all key columns, binding the key values as text. Returns null when no
	 * row matches or when the hash table does not exist; other SQL failures are rethrown unchecked
	 * with the SQL text.
	 */
	private String getStoredHashForTableAndPrimaryKeys(String tableName, List<DataValue> primaryKeys, Connection sqliteConnection) throws SQLException {
		String sql = "SELECT "+SQLITE_HASH_VALUE_COLUMN_NAME+" FROM "+quoteIdentifier(tableName)+" WHERE "+buildPrimaryKeyWhereClause(primaryKeys);
		try (PreparedStatement statement = sqliteConnection.prepareStatement(sql)) {
			bindPrimaryKeyValues(statement, primaryKeys, 1);
			try (ResultSet results = statement.executeQuery()) {
				if (results.next())
					return results.getString(SQLITE_HASH_VALUE_COLUMN_NAME);
				return null;
			}
		} catch (SQLException ex) {
			if (ex.getMessage().contains("no such table")) {
				return null;
			}
			throw new RuntimeException("SQL="+sql, ex);
		}
	}
	
	/**
	 * Re-reads the stored hash and inserts a row when none exists, does nothing when it already
	 * matches, otherwise updates it. Only execution is held under sqliteDBLock; the read and
	 * preparation happen outside it. Zero affected rows raises an unchecked exception, which
	 * updateLocalHashes logs.
	 */
	private void upsertHashValue(
			String tableName, 
			String calculatedHash,
			List<DataValue> primaryKeys,
			Connection sqliteConnection) throws SQLException {
		String existingHash = getStoredHashForTableAndPrimaryKeys(tableName, primaryKeys, sqliteConnection);
		String sql = null;
		PreparedStatement statement;
		if (existingHash == null) {
			List<String> primaryKeyColumnNames = primaryKeys.stream().map(pk -> quoteIdentifier(pk.getColumnName())).collect(Collectors.toList());
			String primaryKeyValuePlaceholders = String.join(", ", Collections.nCopies(primaryKeys.size(), "?"));
			sql = "INSERT INTO "+quoteIdentifier(tableName)+" ("+String.join(", ", primaryKeyColumnNames)+", "+SQLITE_HASH_VALUE_COLUMN_NAME+") "+
				  "VALUES ("+primaryKeyValuePlaceholders+", ?)";
			statement = sqliteConnection.prepareStatement(sql);
			// Keys take indexes 1 to n, so bindPrimaryKeyValues returns n+1 for the hash; with two
			// keys the hash binds at 3.
			int hashIndex = bindPrimaryKeyValues(statement, primaryKeys, 1);
			statement.setString(hashIndex, calculatedHash);
		} else {
			if (existingHash.equals(calculatedHash))
				return;
			sql = "UPDATE "+quoteIdentifier(tableName)+" SET "+SQLITE_HASH_VALUE_COLUMN_NAME+" = ? WHERE "+buildPrimaryKeyWhereClause(primaryKeys);
			statement = sqliteConnection.prepareStatement(sql);
			// In the UPDATE the hash parameter comes first, so the keys start at index 2.
			statement.setString(1, calculatedHash);
			bindPrimaryKeyValues(statement, primaryKeys, 2);
		}
		synchronized(sqliteDBLock) {
			// Try on the existing variable closes the statement after execution; the equal-hash
			// return happens before any statement is prepared.
			try (statement) {
				int rowsAffected = statement.executeUpdate();
				if (rowsAffected < 1)
					throw new RuntimeException("Failed to update stored hash with query: "+sql);
			}
		}
	}
	
	/**
	 * Example: keys id and region give "id"=? AND "region"=?; parameters follow key list order,
	 * matching bindPrimaryKeyValues.
	 */
	private String buildPrimaryKeyWhereClause(List<DataValue> primaryKeys) {
		List<String> primaryKeyColumnNames = primaryKeys.stream()
				.map(value -> quoteIdentifier(value.getColumnName())+"=?")
				.collect(Collectors.toList());
		return String.join(" AND ", primaryKeyColumnNames);
	}
	
	/*
	 * Binds the primary key values as text starting at the given parameter index; returns the next free index
	 */
	private int bindPrimaryKeyValues(PreparedStatement statement, List<DataValue> primaryKeys, int startIndex) throws SQLException {
		int index = startIndex;
		for (DataValue primaryKey : primaryKeys)
			statement.setString(index++, String.valueOf(primaryKey.getValue()));
		return index;
	}
	
	/**
	 * Wraps in double quotes and doubles any embedded double quote, so a"b becomes "a""b"; the
	 * source connection is set to ANSI_QUOTES so it reads these as identifiers.
	 */
	private static String quoteIdentifier(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Used for the source, with a query to filter and prioritize tables and with Java class names,
	 * and for the SQLite file with no query, which keeps every table. Tables without a primary key
	 * are dropped from the result, which is keyed by the table name as the driver reports it.
	 */
	public Map<String, TableMetadata> buildDatabaseMetadataFromConnection(Connection connection, boolean includeJavaTypes, Query query) throws SQLException {
		Map<String, TableMetadata> metadataMap = new HashMap<String, TableMetadata>();
		DatabaseMetaData dbMetadata = connection.getMetaData();
		// Largest first-priority number, with null entries as 0, or 0 when there are none;
		// second-priority numbers are shifted by it. Example: first {a:1, b:3} and second {c:2}
		// give c the order 5.
		int maxFirstPriorityOrder = query != null && query.getFirstPriorityTables() != null && query.getFirstPriorityTables().size() != 0 ? 
				query.getFirstPriorityTables().values().stream().map(i -> i != null ? i : 0).max((l,r) -> Integer.compare(l, r)).get() : 0;
		try (ResultSet tables = dbMetadata.getTables(null, null, "%", new String[] {"TABLE"})) {
			while (tables.next()) {
				TableMetadata tableMetadata = new TableMetadata();
				tableMetadata.tableName = tables.getString("TABLE_NAME");
				if (query == null || shouldPullTable(query, tableMetadata.tableName)) {
					// Assign priority for table pull order; second priority tables come after all first priority tables
					if (query != null) {
						if (query.getFirstPriorityTables() != null)
							tableMetadata.priorityOrder = query.getFirstPriorityTables().get(tableMetadata.tableName.toLowerCase());
						if (tableMetadata.priorityOrder == null && query.getSecondPriorityTables() != null) {
							tableMetadata.priorityOrder = query.getSecondPriorityTables().get(tableMetadata.tableName.toLowerCase());
							if (tableMetadata.priorityOrder != null)
								tableMetadata.priorityOrder += maxFirstPriorityOrder;
						}
					}
					try (ResultSet primaryKeys = dbMetadata.getPrimaryKeys(tables.getString("TABLE_CAT"), tables.getString("TABLE_SCHEM"), tableMetadata.tableName)) {
						while (primaryKeys.next()) {
							ColumnMetadata columnMetadata = new ColumnMetadata(primaryKeys.getString("COLUMN_NAME"));
							tableMetadata.primaryKeyColumns.put(columnMetadata.columnName, columnMetadata);
						}
					}
					try (ResultSet resultSet = getEmptyResultSetForTable(tableMetadata.tableName, connection)) {
						resultSet.next();
						ResultSetMetaData rsMeta = resultSet.getMetaData();
						int countColumns = rsMeta.getColumnCount();
						for (int i = 1; i <= countColumns; i ++) {
							String columnName = rsMeta.getColumnName(i);
							// Key columns keep their entry in primaryKeyColumns and only get their
							// types filled; the columns map holds non-key columns only, so the two
							// never overlap.
							ColumnMetadata columnMetadata = tableMetadata.primaryKeyColumns.get(columnName);
							if (columnMetadata == null) {
								columnMetadata = new ColumnMetadata(columnName);
								tableMetadata.columns.put(columnName, columnMetadata);
							}
							columnMetadata.sqlType = rsMeta.getColumnTypeName(i);
							if (includeJavaTypes)  {
								columnMetadata.className = rsMeta.getColumnClassName(i);
							}
						}
					}
					// The row count is taken for every passing table, even one later dropped for
					// lacking a key.
					tableMetadata.numRecords = getNumberOfRecordsInTable(tableMetadata.tableName, connection);
					if (tableMetadata.primaryKeyColumns.size() > 0) 
						metadataMap.put(tableMetadata.tableName, tableMetadata);
				}
			}
		}
		return metadataMap;
	}
	
	/**
	 * Returns true when a connection opens and, if first-priority tables exist, one of them,
	 * picked by findAny, can be counted; returns false after logging a driver, connection or count
	 * failure.
	 */
	public boolean validateQueryCredentials(Query query) {
		try (Connection connection = createLocalDatabaseConnection(query)){
			// test if they have permission to access a table; with no first-priority table, opening
			// the connection is the test
			if (query.getFirstPriorityTables() != null && !query.getFirstPriorityTables().isEmpty()) {
				String tableName = query.getFirstPriorityTables().keySet().stream().findAny().get();
				try {
					getNumberOfRecordsInTable(tableName, connection);
					return true;
				} catch (SQLException ex) {
					InstalledAppLogger.writeFatal(ex, "Failed to access local table '"+tableName+"' query="+query);
				}
			} else {
				return true;
			}
		} catch (ClassNotFoundException ex) {
			InstalledAppLogger.writeFatal(ex,"Failed to load driver class '"+query.getDriverClass()+"' to validate credentials for query="+query);
		} catch (SQLException ex) {
			InstalledAppLogger.writeFatal(ex, "Failed to connect to JDBC local database with query="+query);
		} 
		return false;
	}
	
	/**
	 * Loads the driver by class name, connects with the query's credentials, and switches the
	 * session to ANSI_QUOTES so double-quoted identifiers work; if that statement fails, the
	 * connection is closed before the error propagates.
	 */
	private Connection createLocalDatabaseConnection(Query query) throws SQLException, ClassNotFoundException {
		Class.forName(query.getDriverClass());
		Connection connection = DriverManager.getConnection(
				query.getJdbcConnectionString(),
				query.getJdbcUsername(),
				query.getJdbcPassword());
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate("SET SQL_MODE=ANSI_QUOTES");
		} catch (SQLException ex) {
			connection.close();
			throw ex;
		}
		return connection;
	}
	
	/**
	 * Opens a fresh connection per call; each caller here closes it with try-with-resources.
	 */
	private Connection createSQLiteConnection() throws SQLException, ClassNotFoundException {
		return DriverManager.getConnection(SQLITE_CONNECTION_STRING);
	}
	
	/**
	 * Per-table discovery result: priorityOrder null means no priority and sorts last, and
	 * numRecords is the count at discovery.
	 */
	class TableMetadata {
		public Map<String, ColumnMetadata> primaryKeyColumns = new HashMap<String, ColumnMetadata>();
		public Map<String, ColumnMetadata> columns = new HashMap<String, ColumnMetadata>();
		public String tableName;
		public Integer priorityOrder = null;
		public int numRecords;
		public String toString() {
			return "tableName="+tableName+", primaryKeyColumns"+this.primaryKeyColumns+", columns="+this.columns;
		}
	}
	
	/**
	 * className stays null unless discovery asked for Java types.
	 */
	class ColumnMetadata {
		public String columnName, sqlType, className;
		
		public ColumnMetadata(String columnName) {
			this(columnName, null);
		}
		public ColumnMetadata(String columnName, String columnType) {
			this.columnName = columnName;
			this.sqlType = columnType;
		}
		
		public String toString() {
			return "columnName="+columnName+", sqlType="+sqlType+", className="+className;
		}
	}
	
	/**
	 * Holds what updateLocalHashes needs after a send: the hash computed for the record and its
	 * key values in key order.
	 */
	class DataValueRecordUpdateContainer {
		public List<DataValue> primaryKeys;
		public String hash;
		public DataValueRecordUpdateContainer(
				String calculatedHash,
				List<DataValue> primaryKeys) {
			this.hash = calculatedHash;
			this.primaryKeys = primaryKeys;
		}
	}
	
	/**
	 * Mutable count passed into findRecordsToSend so that its increments are seen by the calling
	 * task loop.
	 */
	class CountContainer {
		long count = 0;
	}
}
