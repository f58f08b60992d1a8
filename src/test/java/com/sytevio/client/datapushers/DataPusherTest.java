/*
 * Builds three source tables, starts one DataPusher through serviceMain against a StubServer that
 * serves the query from a file, and drives it with websocket commands or direct routeCommand
 * calls. The checks read what the stub recorded (upsert bodies, status updates, uploads and
 * subscriptions) as well as the pusher's log file. The stub, the pusher and the log are shared
 * across tests, so each test compares counts taken before and after its action rather than
 * absolute totals. Rewriting query.json changes the password that the pusher reads next; this is
 * how credential failures are caused and then undone in finally blocks.
 */
package com.sytevio.client.datapushers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sytevio.installedapps.DataPusherCommand;
import com.sytevio.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pusher as a service: started through serviceMain against the stand-in server, commands sent
 * over the websocket or routed as handleFrame routes them.
 */
public class DataPusherTest {

    /**
     * A class-level rule, so the folder lasts as long as the static stub and pusher that use it.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String TABLES = "{\"push_keyed\":1}";
    private static final String SECOND_TABLES = "{\"push_pair\":1}";
    /**
     * Push_Pair is opted in as "Push_Pair" while the map says push_pair, and push_nokey is opted
     * in although it has no key.
     */
    private static final String OPT_IN = "[\"push_keyed\",\"Push_Pair\",\"push_nokey\"]";

    private static StubServer stub;
    private static Path queryFile;
    private static Path logFile;
    private static DataPusher pusher;

    @BeforeClass
    public static void startStandInAndPusher() throws Exception {
        // push_keyed's nullable TIMESTAMP and Push_Pair's composite key and DECIMAL column test
        // how values are keyed and written.
        TestDatabase.execute("DROP TABLE IF EXISTS push_keyed, Push_Pair, push_nokey",
                "CREATE TABLE push_keyed (id INT PRIMARY KEY, name VARCHAR(20), seen TIMESTAMP NULL)",
                "CREATE TABLE Push_Pair (a INT, b INT, qty DECIMAL(6,2), PRIMARY KEY (a, b))",
                "CREATE TABLE push_nokey (note VARCHAR(20))",
                "INSERT INTO push_keyed VALUES (1,'one','2026-01-02 03:04:05'),(2,'two',NULL),(3,'three',NULL),(4,'four',NULL),(5,'five',NULL)",
                "INSERT INTO Push_Pair VALUES (1,1,1.5),(1,2,2),(2,1,3),(2,2,4),(3,1,5)",
                "INSERT INTO push_nokey VALUES ('never sent')");
        // Removes earlier sent-row state, so the first push sends every row.
        new File("blueiq.data.db").delete();
        queryFile = folder.newFile("query.json").toPath();
        // An empty password, which the test database accepts.
        writeQuery("");
        // Port 0 lets the stub take a free port, which homeFor reads back through getPort.
        stub = new StubServer(0, queryFile);
        File home = homeFor(42);
        // The pusher is expected to log under home/logs/pusher_log.txt, the logs folder named by
        // LOGFILE_RELATIVE_PATH.
        logFile = new File(home, "logs/pusher_log.txt").toPath();
        pusher = new DataPusher();
        // serviceMain must return 0 after starting; the pusher then keeps running for the other
        // tests.
        assertEquals(0, pusher.serviceMain(new String[] {home.getPath()}));
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        stub.stop();
    }

    /**
     * Each home gets its own config, with every URL pointing at the stub, a fixed token and a
     * batch size of 2.
     */
    private static File homeFor(long datasourceID) throws Exception {
        File home = folder.newFolder();
        Files.createDirectories(home.toPath().resolve("config"));
        String base = "127.0.0.1:" + stub.getPort();
        Files.writeString(home.toPath().resolve("config/client.config.json"), "{\"restURL\":\"http://" + base + "\",\"dataRestURL\":\"http://" + base
                + "\",\"wsURL\":\"ws://" + base + StubServer.WEBSOCKET_PATH + "\",\"credentials\":{\"datasourceID\":" + datasourceID
                + ",\"token\":\"secret-token\"},\"dataCollector\":{\"maxSendBatchSize\":2}}");
        return home;
    }

    private static void writeQuery(String password) throws Exception {
        Files.writeString(queryFile, TestDatabase.queryJson(password, TABLES, SECOND_TABLES, OPT_IN));
    }

    /**
     * Polls up to 300 times at 100 ms intervals, about 30 s, then asserts once more so that a
     * timeout fails with the given description. DataCollectorTest also uses it.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static List<String> log() {
        try {
            // The file is read fresh on each call, so waiting loops see lines that the pusher's
            // threads append.
            return Files.readAllLines(logFile);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static long fatalLines() {
        // Matches the " FATAL " token that the logger places between the application name and the
        // message.
        return log().stream().filter(line -> line.contains(" FATAL ")).count();
    }

    /** Sends PushData over the websocket and waits until the push has ended and sent its status. */
    private static void pushOverWebsocket() throws Exception {
        // Counts statuses first, so the wait below needs a new status, not one left from an
        // earlier push.
        int statuses = stub.received("/updateQueryStatus").size();
        // Expects the stub to report exactly one delivery of the frame.
        assertEquals(1, stub.sendCommand("{\"datasourceID\":42,\"command\":\"PushData\"}"));
        // Both conditions are needed: the current query is cleared when the push ends, and a new
        // status POST shows that the push reported.
        await("the push to end", () -> stub.received("/updateQueryStatus").size() > statuses && DataPusher.getCurrentlyRunningQuery() == null);
    }

    private static List<JsonNode> upsertsSince(int count) throws Exception {
        return bodiesSince("/upsertData", count);
    }

    /** The bodies POSTed to pathEnd after the first count ones; each must carry the token. */
    private static List<JsonNode> bodiesSince(String pathEnd, int count) throws Exception {
        List<StubServer.Received> posts = stub.received(pathEnd);
        ObjectMapper mapper = new ObjectMapper();
        // Sized by the difference, so a count larger than the total throws
        // NegativeArraySizeException.
        JsonNode[] bodies = new JsonNode[posts.size() - count];
        for (int i = count; i < posts.size(); i++) {
            assertEquals("Bearer secret-token", posts.get(i).authorization);
            bodies[i - count] = mapper.readTree(posts.get(i).body);
        }
        return Arrays.asList(bodies);
    }

    private static long rowsOf(List<JsonNode> bodies, String table) {
        // Sums records over every batch of one table; for example, batches of 2, 2 and 1 give 5.
        return bodies.stream().filter(body -> body.get("tableName").asText().equals(table)).mapToLong(body -> body.get("records").size()).sum();
    }

    /**
     * Builds a command to pass to routeCommand directly, without a websocket frame.
     */
    private static DataPusherCommand command(long datasourceID, DataPusherCommand.Command name, Map<String, Object> parameters) {
        DataPusherCommand command = new DataPusherCommand();
        command.setDatasourceID(datasourceID);
        command.setCommand(name);
        command.setParameters(parameters);
        return command;
    }

    @Test
    public void serviceMainSubscribesToTheDatasourceCommands() {
        // The subscription path carries datasource 42 from the config.
        assertTrue(stub.subscriptions().contains("/entitysync/42/pushdata"));
    }

    @Test
    public void aCommandForAnotherDatasourceIsRefused() {
        // Datasource 7 is not the configured 42, so the command is refused with its ID in the
        // message and no query starts.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> pusher.routeCommand(command(7, DataPusherCommand.Command.PushData, null)));
        assertTrue(refused.getMessage().contains("datasourceID=7"));
        assertNull(DataPusher.getCurrentlyRunningQuery());
    }

    @Test
    public void pushSendsNewRowsInBatchesThenOnlyChangedRows() throws Exception {
        // Clears sent-row state, so this push treats every row as new whatever order the tests ran
        // in.
        new File("blueiq.data.db").delete();
        int before = stub.received("/upsertData").size();
        pushOverWebsocket();
        List<JsonNode> first = upsertsSince(before);
        // No body may hold more than the configured batch size of 2.
        assertTrue(first.stream().allMatch(body -> body.get("records").size() <= 2));
        assertEquals(5, rowsOf(first, "push_keyed"));
        assertEquals(5, rowsOf(first, "Push_Pair"));
        // push_nokey is opted in but has no primary key, so none of its rows are sent.
        assertEquals(0, rowsOf(first, "push_nokey"));
        // The TIMESTAMP goes out as java.sql.Timestamp text, which ends in .0.
        assertEquals("2026-01-02 03:04:05.0", first.stream().filter(body -> body.get("tableName").asText().equals("push_keyed")).findFirst().get()
                .get("records").get(0).get("values").get("seen").get("value").asText());

        int statuses = stub.received("/updateQueryStatus").size();
        pushOverWebsocket();
        // No row changed, so the second push uploads nothing.
        assertEquals(0, upsertsSince(before + first.size()).size());
        // The second push counts its own 10 rows, and its last table leaves both lists empty.
        List<JsonNode> secondStatuses = bodiesSince("/updateQueryStatus", statuses);
        assertEquals(10, secondStatuses.stream().mapToLong(body -> body.get("totalRecordsProcessedSoFar").asLong()).max().getAsLong());
        assertTrue(secondStatuses.stream().anyMatch(body -> body.get("firstPriorityTablesRemaining").size() + body.get("secondPriorityTablesRemaining").size() == 0));

        // Changes one row of the composite-key table.
        TestDatabase.execute("UPDATE Push_Pair SET qty = 9 WHERE a = 2 AND b = 1");
        pushOverWebsocket();
        List<JsonNode> changed = upsertsSince(before + first.size());
        // Only that row is sent, in a single batch.
        assertEquals(1, changed.size());
        JsonNode row = changed.get(0).get("records").get(0).get("values");
        // DECIMAL(6,2) comes back with two decimals, so 9 is sent as 9.00.
        assertEquals("2 1 9.00", row.get("a").get("value").asText() + " " + row.get("b").get("value").asText() + " " + row.get("qty").get("value").asText());
    }

    @Test
    public void aPushWithFailingCredentialsSendsNothingAndTheNextPushRuns() throws Exception {
        // An empty pathEnd counts every recorded POST, so any upload or status sent during the
        // failed push would change the count.
        int posts = stub.received("").size();
        // A wrong password makes the pusher's JDBC connection fail.
        writeQuery("wrong-password");
        try {
            stub.sendCommand("{\"datasourceID\":42,\"command\":\"PushData\"}");
            await("the credential failure", () -> log().stream().anyMatch(line -> line.contains("Cannot pull data")));
        } finally {
            // Restored in finally, so later tests can connect even if the wait times out.
            writeQuery("");
        }
        await("the query to be cleared", () -> DataPusher.getCurrentlyRunningQuery() == null);
        assertEquals(posts, stub.received("").size());
        // A normal push must still run, which shows that the failed push released the running
        // query.
        pushOverWebsocket();
    }

    @Test
    public void validateQueryCredentialsLogsAFatalLineOnlyForABadPassword() throws Exception {
        long fatal = fatalLines();
        // With the right password, validation adds no FATAL line.
        pusher.routeCommand(command(42, DataPusherCommand.Command.ValidateQueryCredentials, null));
        assertEquals(fatal, fatalLines());
        writeQuery("wrong-password");
        try {
            pusher.routeCommand(command(42, DataPusherCommand.Command.ValidateQueryCredentials, null));
        } finally {
            writeQuery("");
        }
        // The fatal line includes Query.toString, whose prefix is matched here.
        assertTrue(log().stream().anyMatch(line -> line.contains("FATAL Failed to connect to JDBC local database with query=Query[datasourceID=42")));
    }

    @Test
    public void uploadLogFilesSendsTheLastLinesOrNothingWithoutAFileName() throws Exception {
        // number_of_lines arrives in the parameters map as an Integer.
        pusher.routeCommand(command(42, DataPusherCommand.Command.UploadLogFiles, Map.of("logfile_name", "pusher_log.txt", "number_of_lines", 3)));
        List<String> lines = log();
        List<StubServer.Received> uploads = stub.received("/sapi/logfiles/42/upload");
        assertEquals(1, uploads.size());
        // The lines are joined with a newline, as LogFileUploader does, so the body must equal the
        // log's last three lines.
        assertEquals(String.join("\n", lines.subList(lines.size() - 3, lines.size())), uploads.get(0).body);
        assertEquals("Bearer secret-token", uploads.get(0).authorization);

        // Without logfile_name nothing is uploaded, and a FATAL line becomes the last line of the
        // log.
        pusher.routeCommand(command(42, DataPusherCommand.Command.UploadLogFiles, Map.of("number_of_lines", 3)));
        // Still one upload in total.
        assertEquals(1, stub.received("/upload").size());
        lines = log();
        assertTrue(lines.get(lines.size() - 1).contains("FATAL Cannot upload logfile lines; required parameter logfile_name is missing"));
    }

    @Test
    public void serviceSelfDestructRemovesBothServicesAndExits() throws Exception {
        // Datasource 43 keeps the child's subscription apart from the in-process pusher's 42.
        File home = homeFor(43);
        // Under Surefire the test class path is in its own property; elsewhere this falls back to
        // java.class.path.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, DataPusher.class.getName(), home.getPath())
                .directory(home).redirectErrorStream(true).redirectOutput(new File(home, "child.out"));
        // stubs/bin comes first on PATH, so an sc found there runs instead of the system one; the
        // assertion below reads what it recorded in sc_requests.txt.
        builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process child = builder.start();
        try {
            await("the child pusher to subscribe", () -> stub.subscriptions().contains("/entitysync/43/pushdata"));
            assertEquals(1, stub.sendCommand("{\"datasourceID\":43,\"command\":\"ServiceSelfDestruct\"}"));
            // The exit runs on the websocket client's thread, which its shutdown hook waits ~30 s for.
            assertTrue(child.waitFor(90, TimeUnit.SECONDS));
        } finally {
            // Always kills the child, which does nothing if it has already exited, so a hung child
            // cannot outlive the test.
            child.destroyForcibly();
        }
        // Exit code 0 means the self-destruct path ended the process normally.
        assertEquals(0, child.exitValue());
        // The updater service is stopped and deleted before the pusher's own service is deleted.
        assertEquals(Arrays.asList("stop blueupdater", "delete blueupdater", "delete bluedatapusher"),
                Files.readAllLines(home.toPath().resolve("sc_requests.txt")));
    }
}
