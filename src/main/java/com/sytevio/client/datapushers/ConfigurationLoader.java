package com.sytevio.client.datapushers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Static holder for the last loaded Configuration, plus callbacks that run after each reload.
 */
public class ConfigurationLoader {

    private static Configuration configuration;
    /**
     * Plain ArrayList with no locking, so subscribe, unsubscribe and reload must not run
     * concurrently.
     */
    private static List<Runnable> subscribers = new ArrayList<>();

    public static Configuration load(String jsonFilePath) throws JsonParseException, JsonMappingException, IOException {
        // Same as reload, including notifying any subscribers already registered.
        return reload(jsonFilePath);
    }

    public static Configuration reload(String jsonFilePath) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        // Replaces the shared instance before subscribers run, so get() inside a callback returns
        // the new one. On a parse failure the exception propagates and the previous instance
        // stays.
        configuration = mapper.readValue(new File(jsonFilePath), Configuration.class);
        sendReloadedNotifications();
        return configuration;

    }

    public static Configuration get() {
        // Null until the first successful load.
        return configuration;
    }

    public static void subscribe(Runnable r) {
        validateRunnableNotNull(r);
        subscribers.add(r);

    }

    public static void unsubscribe(Runnable r) {
        validateRunnableNotNull(r);
        // Removes only the first entry equal to r; a runnable subscribed twice stays once.
        subscribers.remove(r);
    }

    private static void sendReloadedNotifications() {
        // Runs synchronously on the reloading thread, in subscription order; an exception from one
        // callback stops the rest and propagates out of reload. A copy is walked, so a callback may
        // subscribe or unsubscribe.
        for (Runnable s : new ArrayList<>(subscribers)) {
            s.run();
        }
    }

    private static void validateRunnableNotNull(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r cannot be null");
        }
    }

}
