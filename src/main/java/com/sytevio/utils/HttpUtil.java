/*
 * Thin wrapper over the JDK HTTP client. One shared HTTP/1.1 client sends each request
 * synchronously and returns the response body as a UTF-8 string.
 */
package com.sytevio.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    public enum HttpRequestMethod {
        GET, POST
    }

    /**
     * Shared by all calls; the JDK client is built to be reused across threads. It is pinned to
     * HTTP/1.1, so requests are not upgraded to HTTP/2.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Sends a GET with no body, content type or token; failures surface as an IOException, as in
     * send.
     */
    public static String sendHttpGet(String url) throws IOException {
        return send(url, HttpRequestMethod.GET, null, null, null);
    }

    /**
     * Sends the request and returns the answer's body; a body or token left null is not sent, and
     * an answer outside 2xx is an IOException.
     */
    public static String send(String url, HttpRequestMethod method, String contentType, String body, String token) throws IOException {
        // For a malformed url, URI.create throws IllegalArgumentException, not IOException.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method.name(),
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted during " + method + " " + url, ex);
        }
        // Integer division maps every status from 200 to 299 to 2. For example, 204 / 100 = 2
        // passes, while 304 / 100 = 3 throws.
        if (response.statusCode() / 100 != 2) {
            // Puts the response body in the message, so the server's stated reason reaches the
            // logs.
            throw new IOException(method + " " + url + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
