/*
 * Stand-in for the server that commands the data pusher; it is not part of the pusher and is built
 * only with the tests. It listens on 127.0.0.1 and has no auth checks, broker or persistence:
 * - GET  /sapi/jdbcDatasources/{id}/queryInfo answers the query JSON read from a file on each call;
 * - POST upsertData, updateQueryStatus and logfiles upload are printed and kept in memory;
 * - /websocket is a STOMP 1.2 endpoint that records SUBSCRIBE frames and sends commands as MESSAGE
 *   frames to the sessions subscribed to /entitysync/{datasourceID}/pushdata;
 * - POST /stub/commands passes its JSON body on as such a command.
 * Start: StubServer PORT QUERY_FILE
 */
package com.sytevio.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class StubServer {

    public static final String WEBSOCKET_PATH = "/websocket";
    private static final String QUERY_INFO = "^/sapi/jdbcDatasources/\\d+/queryInfo$";
    private static final String RECORDED_POSTS = "^/(sapi/jdbcDatasources/\\d+/upsertData|api/jdbcDatasources/\\d+/updateQueryStatus|sapi/logfiles/\\d+/upload)$";

    /** A POST that arrived: its path, Authorization header and body. */
    public static class Received {
        public final String path, authorization, body;

        Received(String path, String authorization, String body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final Server server;
    private final Path queryFile;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    /** Each websocket session's subscriptions, subscription id to destination. */
    private final Map<Session, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong();

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in server on http://127.0.0.1:" + stub.getPort() + ", websocket " + WEBSOCKET_PATH);
        stub.server.join();
    }

    public StubServer(int port, Path queryFile) throws Exception {
        this.queryFile = queryFile;
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new RestServlet()), "/*");
        ServerEndpointConfig endpoint = ServerEndpointConfig.Builder.create(StompEndpoint.class, WEBSOCKET_PATH).build();
        endpoint.getUserProperties().put(StubServer.class.getName(), this);
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(endpoint));
        server.setHandler(context);
        server.start();
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The POSTs that arrived at paths ending with pathEnd, in order. */
    public List<Received> received(String pathEnd) {
        return received.stream().filter(r -> r.path.endsWith(pathEnd)).collect(Collectors.toList());
    }

    /** The destinations subscribed to, one entry a subscription. */
    public List<String> subscriptions() {
        return subscriptions.values().stream().flatMap(s -> s.values().stream()).collect(Collectors.toList());
    }

    /**
     * Sends the command JSON as a MESSAGE frame to each session subscribed to
     * /entitysync/{its datasourceID}/pushdata; returns how many subscriptions it reached.
     */
    public int sendCommand(String json) throws IOException {
        String destination = "/entitysync/" + new ObjectMapper().readTree(json).get("datasourceID").asLong() + "/pushdata";
        int sent = 0;
        for (Map.Entry<Session, Map<String, String>> session : subscriptions.entrySet()) {
            for (Map.Entry<String, String> subscription : session.getValue().entrySet()) {
                if (subscription.getValue().equals(destination)) {
                    send(session.getKey(), "MESSAGE\ndestination:" + destination + "\nsubscription:" + subscription.getKey() + "\nmessage-id:"
                            + messageIds.incrementAndGet() + "\ncontent-type:application/json\n\n" + json);
                    sent++;
                }
            }
        }
        System.out.println("Command sent to " + sent + " subscription(s) of " + destination + ": " + json);
        return sent;
    }

    private static void send(Session session, String frame) throws IOException {
        synchronized (session) {
            session.getBasicRemote().sendText(frame + "\0");
        }
    }

    private class RestServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI();
            if (request.getMethod().equals("GET") && path.matches(QUERY_INFO)) {
                response.setContentType("application/json");
                response.getOutputStream().write(Files.readAllBytes(queryFile));
                return;
            }
            if (!request.getMethod().equals("POST")) {
                response.sendError(405);
                return;
            }
            String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/stub/commands")) {
                response.getWriter().println("sent to " + sendCommand(body) + " subscription(s)");
            } else if (path.matches(RECORDED_POSTS)) {
                String authorization = request.getHeader("Authorization");
                System.out.println("POST " + path + " Authorization: " + authorization + "\n" + body);
                received.add(new Received(path, authorization, body));
            } else {
                response.sendError(404);
            }
        }
    }

    public static class StompEndpoint extends Endpoint {

        private Map<Session, Map<String, String>> subscriptions;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            subscriptions = ((StubServer) config.getUserProperties().get(StubServer.class.getName())).subscriptions;
            subscriptions.put(session, new ConcurrentHashMap<>());
            session.addMessageHandler(new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String text) {
                    // Frames are split only at NUL bytes, and any content-length header is
                    // ignored, so a body containing a NUL is cut short here; STOMP 1.2 lets a
                    // content-length header carry such bodies.
                    for (String frame : text.split("\0")) {
                        handleFrame(session, frame.replaceFirst("^[\r\n]+", ""));
                    }
                }
            });
        }

        @Override
        public void onClose(Session session, CloseReason closeReason) {
            subscriptions.remove(session);
        }

        private void handleFrame(Session session, String frame) {
            if (frame.isEmpty()) {
                return; // heart-beat
            }
            String[] lines = frame.split("\r?\n");
            Map<String, String> headers = new HashMap<>();
            // Header values are kept raw, without the unescaping of \c, \n, \r and \\ that STOMP
            // 1.2 applies to headers of frames other than CONNECT and CONNECTED.
            for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
                String[] header = lines[i].split(":", 2);
                headers.putIfAbsent(header[0], header.length > 1 ? header[1] : "");
            }
            System.out.println("STOMP " + lines[0] + " " + headers);
            try {
                switch (lines[0]) {
                    case "CONNECT":
                    case "STOMP":
                        // The reply is fixed: it names version 1.2 and heart-beat 0,0 whatever
                        // accept-version and heart-beat the client sent, so neither side sends
                        // heart-beats.
                        send(session, "CONNECTED\nversion:1.2\nheart-beat:0,0\n\n");
                        break;
                    case "SUBSCRIBE":
                        subscriptions.get(session).put(headers.get("id"), headers.get("destination"));
                        break;
                    case "UNSUBSCRIBE":
                        subscriptions.get(session).remove(headers.get("id"));
                        break;
                    // SEND, DISCONNECT and unknown commands are dropped silently, and no frame
                    // ever gets a RECEIPT, although STOMP 1.2 requires one for any frame that
                    // carries a receipt header.
                    default:
                        break;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
