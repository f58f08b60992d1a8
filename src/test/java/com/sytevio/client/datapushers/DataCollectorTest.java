/*
 * Exercises DataCollector against the MariaDB test database: table discovery under the priority
 * and opt-in rules, cancelling a push between batches and then resuming it, and a query without
 * first-priority tables. Pulls run in the background, so each test sets DataPusher's current query
 * first and waits until it is cleared. Sent-row state lives in blueiq.data.db, which is deleted
 * before the class runs, so the first pull of each table sends every row.
 */
package com.sytevio.client.datapushers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytevio.installedapps.DataRecordCollection;
import com.sytevio.installedapps.Query;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataCollectorTest {

    /**
     * JUnit 4 builds a new test object for each test, so each test gets its own collector.
     */
    private final DataCollector collector = new DataCollector();

    @BeforeClass
    public static void freshHashDatabase() {
        // The return value is ignored, because a missing file is fine.
        new File("blueiq.data.db").delete();
    }

    /**
     * Builds a query for datasource 42 on the test database; any of the table arguments may be
     * null.
     */
    private static Query query(Map<String, Integer> first, Map<String, Integer> second, List<String> optIn, List<String> optOut) {
        Query query = new Query();
        query.setDatasourceID(42);
        query.setDriverClass("org.mariadb.jdbc.Driver");
        query.setJdbcConnectionString(TestDatabase.URL);
        query.setJdbcUsername(TestDatabase.USER);
        // An empty password, which the test database accepts; DataPusherTest swaps in a wrong one
        // to force a credential failure.
        query.setJdbcPassword("");
        query.setFirstPriorityTables(first);
        query.setSecondPriorityTables(second);
        query.setOptIn(optIn);
        query.setOptOut(optOut);
        return query;
    }

    @Test
    public void discoveryKeepsOptedInKeyedTablesAndPlacesSecondPriorityAfterFirst() throws Exception {
        // Mixed case on purpose: Dc_Alpha keeps its own case in the results, while the query
        // spells it in other cases.
        TestDatabase.execute("DROP TABLE IF EXISTS Dc_Alpha, dc_beta, dc_gamma, dc_nokey, dc_delta",
                "CREATE TABLE Dc_Alpha (id INT PRIMARY KEY, v VARCHAR(10))",
                "CREATE TABLE dc_beta (a INT, b INT, v INT, PRIMARY KEY (a, b))",
                "CREATE TABLE dc_gamma (id INT PRIMARY KEY)",
                "CREATE TABLE dc_nokey (v INT)",
                "CREATE TABLE dc_delta (id INT PRIMARY KEY)");
        // dc_other is in a priority map but has no table, DC_NOKEY is opted in but has no key,
        // dc_gamma is both opted in and opted out, and dc_delta is never opted in. Only Dc_Alpha
        // and dc_beta should remain.
        Query query = query(Map.of("dc_alpha", 3, "dc_other", 1), Map.of("dc_beta", 2),
                Arrays.asList("DC_ALPHA", "Dc_Beta", "dc_gamma", "DC_NOKEY"), Arrays.asList("DC_Gamma"));
        try (Connection connection = DriverManager.getConnection(TestDatabase.URL, TestDatabase.USER, "")) {
            // Makes this session read double-quoted text as identifiers rather than as strings.
            connection.createStatement().execute("SET SQL_MODE=ANSI_QUOTES");
            Map<String, DataCollector.TableMetadata> tables = collector.buildDatabaseMetadataFromConnection(connection, true, query);

            // Keys keep the database's case, Dc_Alpha, not the dc_alpha spelling used in the maps.
            assertEquals(Set.of("Dc_Alpha", "dc_beta"), tables.keySet());
            assertEquals(Integer.valueOf(3), tables.get("Dc_Alpha").priorityOrder);
            // The second-priority order is placed after the first-priority ones: 2 plus the
            // highest first-priority order, 3, gives 5.
            assertEquals(Integer.valueOf(5), tables.get("dc_beta").priorityOrder);
            assertEquals(2, tables.get("dc_beta").primaryKeyColumns.size());
            // Column class names come from JDBC, for example java.lang.Integer for an INT column.
            assertEquals("java.lang.Integer", tables.get("dc_beta").columns.get("v").className);
        }
    }

    @Test
    public void cancelStopsAfterTheCurrentBatchAndTheNextPullSendsTheRest() throws Exception {
        // Five rows, so batches of 2 come out as 2, 2 and 1.
        TestDatabase.execute("DROP TABLE IF EXISTS dc_cancel", "CREATE TABLE dc_cancel (id INT PRIMARY KEY, v VARCHAR(10))",
                "INSERT INTO dc_cancel VALUES (1,'a'),(2,'b'),(3,'c'),(4,'d'),(5,'e')");
        Query query = query(Map.of("dc_cancel", 1), null, Arrays.asList("dc_cancel"), null);
        Configuration.DataCollector config = new Configuration().getDataCollector();
        config.setMaxSendBatchSize(2);
        List<List<String>> batches = new CopyOnWriteArrayList<>();

        // pullData runs in the background and clears this query when it ends, which is what the
        // await below waits for.
        DataPusher.setCurrentlyRunningQuery(query);
        collector.pullData(query, config, (DataRecordCollection sent) -> {
            batches.add(ids(sent));
            // Cancels from inside the first batch's send, so the pull stops before the second
            // batch.
            collector.cancelCurrentlyRunningQuery();
        }, status -> {
        });
        DataPusherTest.await("the push to end", () -> DataPusher.getCurrentlyRunningQuery() == null);
        // Only rows 1 and 2 were sent before the cancel took effect.
        assertEquals(Arrays.asList(Arrays.asList("1", "2")), batches);

        batches.clear();
        DataPusher.setCurrentlyRunningQuery(query);
        // Same collector and the same state file: rows 1 and 2 count as sent, so only 3, 4 and 5
        // go, again in batches of 2.
        collector.pullData(query, config, sent -> batches.add(ids(sent)), status -> {
        });
        DataPusherTest.await("the push to end", () -> DataPusher.getCurrentlyRunningQuery() == null);
        assertEquals(Arrays.asList(Arrays.asList("3", "4"), Arrays.asList("5")), batches);
    }

    @Test
    public void aQueryWithoutFirstPriorityTablesIsValidAndPulled() throws Exception {
        TestDatabase.execute("DROP TABLE IF EXISTS dc_second", "CREATE TABLE dc_second (id INT PRIMARY KEY)", "INSERT INTO dc_second VALUES (1)");
        // An empty first-priority map passes credential validation.
        assertTrue(collector.validateQueryCredentials(query(Map.of(), Map.of("dc_second", 1), null, null)));
        // This time the first-priority map is null rather than empty, and the pull must still send
        // dc_second's single row.
        Query query = query(null, Map.of("dc_second", 1), Arrays.asList("dc_second"), null);
        List<List<String>> batches = new CopyOnWriteArrayList<>();

        DataPusher.setCurrentlyRunningQuery(query);
        collector.pullData(query, new Configuration().getDataCollector(), sent -> batches.add(ids(sent)), status -> {
        });
        DataPusherTest.await("the push to end", () -> DataPusher.getCurrentlyRunningQuery() == null);
        assertEquals(Arrays.asList(Arrays.asList("1")), batches);
    }

    /**
     * Reads each record's id as text, so Integer 3 becomes "3" and batches compare as lists of
     * strings.
     */
    private static List<String> ids(DataRecordCollection sent) {
        List<String> ids = new ArrayList<>();
        sent.getRecords().forEach(record -> ids.add(String.valueOf(record.getValues().get("id").getValue())));
        return ids;
    }
}
