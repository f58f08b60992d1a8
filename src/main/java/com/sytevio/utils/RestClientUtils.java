/*
 * Both public overloads end in one private send. The first uses a plain ObjectMapper; the second
 * registers the given DataValue serializer in a new module, so every DataValue inside the object
 * is written as text. A new mapper is built on each call.
 */
package com.sytevio.utils;

import com.sytevio.installedapps.CustomDataValueSerializer;
import com.sytevio.installedapps.DataValue;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

/**
 * Sends objects as JSON with a bearer token; a failed send, including an answer outside 2xx,
 * throws UncheckedIOException.
 */
public class RestClientUtils {

    public static void sendObjectAsJsonToURL(Object object, String url, HttpUtil.HttpRequestMethod method, String token) {
        send(new ObjectMapper(), object, url, method, token);
    }

    public static void sendObjectAsJsonToURL(Object object, String url, HttpUtil.HttpRequestMethod method, String token,
            CustomDataValueSerializer dataValueSerializer) {
        // A new module and mapper on each call, so the custom serializer never reaches the plain
        // overload.
        SimpleModule module = new SimpleModule("DataValueAsText", Version.unknownVersion());
        module.addSerializer(DataValue.class, dataValueSerializer);
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        send(mapper, object, url, method, token);
    }

    private static void send(ObjectMapper mapper, Object object, String url, HttpUtil.HttpRequestMethod method, String token) {
        try {
            // The body goes out as application/json, and HttpUtil turns the token into a Bearer
            // header.
            HttpUtil.send(url, method, "application/json", mapper.writeValueAsString(object), token);
        } catch (IOException ex) {
            // Wrapped as unchecked, so neither public method declares a checked exception.
            throw new UncheckedIOException(ex);
        }
    }
}
