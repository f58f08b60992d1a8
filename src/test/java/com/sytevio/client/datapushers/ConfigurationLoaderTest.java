/*
 * Tests ConfigurationLoader against JSON files written to a temporary folder. One test checks that
 * every section is read and that absent keys take defaults. The other checks that reload replaces
 * the current configuration and notifies subscribers, and that a bad file leaves the previous
 * configuration in place.
 */
package com.sytevio.client.datapushers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new file, and the rule deletes the folder after each test, so tests
     * never read each other's content.
     */
    private String write(String json) throws IOException {
        File file = folder.newFile();
        Files.writeString(file.toPath(), json);
        return file.getPath();
    }

    @Test
    public void loadFillsEverySectionAndDefaultsTheBatchSize() throws Exception {
        Configuration full = ConfigurationLoader.load(write("{\"restURL\":\"http://r\",\"dataRestURL\":\"http://d\",\"wsURL\":\"ws://w\","
                + "\"ensureUpdaterIsRunning\":false,\"credentials\":{\"datasourceID\":42,\"token\":\"t\"},\"dataCollector\":{\"maxSendBatchSize\":7}}"));
        assertEquals("http://r", full.getRestURL());
        assertEquals("http://d", full.getDataRestURL());
        assertEquals("ws://w", full.getWsURL());
        assertFalse(full.isEnsureUpdaterIsRunning());
        assertEquals(42, full.getCredentials().getDatasourceID());
        assertEquals("t", full.getCredentials().getToken());
        assertEquals(7, full.getDataCollector().getMaxSendBatchSize());

        // Only restURL is given here: ensureUpdaterIsRunning defaults to true and maxSendBatchSize
        // to 4000, and the dataCollector section is present rather than null.
        Configuration bare = ConfigurationLoader.load(write("{\"restURL\":\"http://r\"}"));
        assertTrue(bare.isEnsureUpdaterIsRunning());
        assertEquals(4000, bare.getDataCollector().getMaxSendBatchSize());
    }

    @Test
    public void reloadNotifiesSubscribersUntilUnsubscribedAndABadFileKeepsThePrevious() throws Exception {
        // The loader's state is static, so each subscribe needs a matching unsubscribe, or later
        // reloads would keep calling this counter.
        AtomicInteger calls = new AtomicInteger();
        Runnable subscriber = calls::incrementAndGet;
        ConfigurationLoader.subscribe(subscriber);
        Configuration loaded = ConfigurationLoader.reload(write("{\"restURL\":\"http://first\"}"));
        assertEquals(1, calls.get());
        assertSame(loaded, ConfigurationLoader.get());

        // Truncated JSON. reload must throw IOException, leave get() on the previous object and
        // not notify subscribers.
        String bad = write("{\"restURL\": ");
        assertThrows(IOException.class, () -> ConfigurationLoader.reload(bad));
        assertSame(loaded, ConfigurationLoader.get());
        assertEquals(1, calls.get());

        // After unsubscribing, the count stays at 1 while the new file still becomes current.
        ConfigurationLoader.unsubscribe(subscriber);
        ConfigurationLoader.reload(write("{\"restURL\":\"http://second\"}"));
        assertEquals(1, calls.get());
        assertEquals("http://second", ConfigurationLoader.get().getRestURL());
    }
}
