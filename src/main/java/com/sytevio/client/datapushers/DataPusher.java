/*
 * Runs the data pusher as a winrun4j service. serviceMain resolves a home directory, sets up the
 * logger, loads the JSON configuration and opens a STOMP-over-websocket session subscribed to the
 * datasource's pushdata topic. Each frame on that topic becomes a DataPusherCommand that
 * routeCommand checks against this datasource, then dispatches to push, cancel, self-destruct,
 * credential validation or log upload. A push fetches the query over REST and lets the collector
 * pull data, handing record batches and status updates to DataSender. The static
 * currentlyRunningQuery with its lock, plus the semaphore, keep pushes from overlapping.
 */
package com.sytevio.client.datapushers;

import com.sytevio.communication.IBlueReconnectHandler;
import com.sytevio.communication.IBlueUnmatchedMessageHandler;
import com.sytevio.communication.messages.AbstractBlueMessage;
import com.sytevio.exceptions.QueryAlreadyInProgressException;
import com.sytevio.exceptions.QuerySemaphoreLockedException;
import com.sytevio.installedapps.DataPusherCommand;
import com.sytevio.installedapps.DataRecordCollection;
import com.sytevio.installedapps.InstalledAppLogger;
import com.sytevio.installedapps.InstalledApplicationUtils;
import com.sytevio.installedapps.LogFileUploader;
import com.sytevio.installedapps.Query;
import com.sytevio.installedapps.QueryStatus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandler;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * The unmatched-message and reconnect callbacks below have empty bodies, so those events are
 * ignored.
 */
public class DataPusher extends AbstractService implements IBlueUnmatchedMessageHandler, IBlueReconnectHandler {

    public static final String LOG_FILE_SHORT_NAME = "pusher_log.txt";

    public static final String DEFAULT_CONFIGURATION_FILE_NAME = "client.config.json";

    public static final String CONFIG_RELATIVE_PATH = "config";

    /**
     * Replaced by the reload subscriber registered in reloadConfiguration; every URL, token and
     * datasource ID is read through it at call time.
     */
    private Configuration configuration;

    private QueryRetriever queryRetriever = new QueryRetriever();

    private DataSender dataSender = new DataSender();

    private DataCollector dataCollector = new DataCollector();

    private WebSocketClient webSocketClient = null;

    /**
     * Starts empty; initExecutionHomeDirectory replaces it with args[0] or BLUE_HOME if either is
     * given.
     */
    private String executionHomeDirectory = "";

    // Object used for synchronizing access to the currentlyRunningQuery variable
    private static Query currentlyRunningQuery = null;
    /**
     * Static, so shared by every DataPusher in the JVM; doPushRequest and
     * cancelCurrentlyRunningQuery also hold it so their check or cancel cannot interleave with a
     * set.
     */
    private static Object currentlyRunningQueryLock = new Object();

    // The semaphore must be available in order to execute a Push request
    private Semaphore querySemaphore = new Semaphore(1);

    /**
     * A second push waits up to 30 seconds for the running one before being refused.
     */
    private static final long WAIT_FOR_QUERY_SEMAPHORE_MS = 30000;

    public static final int NUM_THREADS_IN_POOL = 8;

    /**
     * Each template's {datasourceID} is replaced by buildFullURL and the result appended to the
     * REST base URL; the status URL uses /api where the others use /sapi.
     */
    private static final String LOGFILE_UPLOAD_URI = "/sapi/logfiles/{datasourceID}/upload";
    private static final String PUSH_DATA_URL = "/sapi/jdbcDatasources/{datasourceID}/upsertData";
    private static final String RETRIEVE_QUERY_URL = "/sapi/jdbcDatasources/{datasourceID}/queryInfo";
    private static final String QUERY_STATUS_URL = "/api/jdbcDatasources/{datasourceID}/updateQueryStatus";

    /**
     * Very simple fixed-size thread pool of low priority daemon threads
     * for use within this Pusher application.
     */
    public static ExecutorService threadPool = Executors.newFixedThreadPool(NUM_THREADS_IN_POOL, new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setDaemon(true); // Ensures that this thread will not keep the JVM alive
            t.setPriority(Thread.MIN_PRIORITY); // DataPusher threads will yield to other priorities
            return t;
        }
    });

    public static Query getCurrentlyRunningQuery() {
        synchronized (currentlyRunningQueryLock) {
            return currentlyRunningQuery;
        }
    }

    public static void setCurrentlyRunningQuery(Query currentlyRunningQuery) {
        synchronized (currentlyRunningQueryLock) {
            DataPusher.currentlyRunningQuery = currentlyRunningQuery;
        }
    }

    /**
     * Main method for this data pusher instance
     */
    public static void main(String[] args) {
        // Runs the service body directly from the command line; a ServiceException is only printed
        // to standard error.
        DataPusher pusher = new DataPusher();
        try {
            pusher.serviceMain(args);
        } catch (ServiceException ex) {
            ex.printStackTrace(System.err);
        }
    }

    @Override
    public int serviceMain(String[] args) throws ServiceException {
        // Order matters: the home directory feeds the log and config paths, and the configuration
        // must be loaded before the websocket step reads its URL and datasource ID. A config load
        // failure escapes as a RuntimeException.
        initExecutionHomeDirectory(args);
        initializeLogger();
        reloadConfiguration();

        initializeWebSocketConnection();
        
        // Periodic task; currently does nothing
        ScheduledExecutorService periodicTaskScheduler = Executors.newScheduledThreadPool(1);
        // The default thread factory makes a non-daemon thread, which stays alive after
        // serviceMain returns, unlike the daemon threads of threadPool.
        periodicTaskScheduler.scheduleWithFixedDelay(() -> {
        }, 500L, 5000L, TimeUnit.MILLISECONDS);

        // Returns right away; further work happens on websocket callback threads.
        return 0;
        
    }

    @Override
    public void handleUnmatchedMessage(AbstractBlueMessage message) {

    }

    @Override
    public void onReconnect() {

    }

    @Override
    public void onReconnectAttemptFailed(Exception ex) {

    }

    @Override
    public void onReconnectAttemptFailed(String message) {

    }

    @Override
    public void onConnectionLost(String message) {

    }

    /**
     * Stops and deletes the updater service, deletes this data pusher service,
     * then exits the JVM.
     */
    public void serviceSelfDestruct() {
        // Stops and removes the updater service, removes this service, then System.exit ends the
        // JVM, so the break after this call in routeCommand is never reached.
        InstalledApplicationUtils.stopService("blueupdater");
        InstalledApplicationUtils.deleteService("blueupdater");
        InstalledApplicationUtils.deleteService("bluedatapusher");
        System.exit(0);
    }

    public void validateQueryCredentials() {
        try {
            // An IOException from the fetch is logged as fatal and swallowed; other exceptions
            // propagate to handleFrame, which logs them.
            Query query = queryRetriever.getQuery(buildFullURL(getRestURL(), RETRIEVE_QUERY_URL), getToken());
            dataCollector.validateQueryCredentials(query);
        } catch (IOException ex) {
            InstalledAppLogger.writeFatal(ex, "Failed to validate credentials for datasource=" + getDatasourceID());
        }
    }

    public void uploadLogFiles(Map<String, Object> parameters) {

        final String LOGFILE_NAME = "logfile_name";
        final String NUMBER_OF_LINES = "number_of_lines";

        if (!(parameters.containsKey(LOGFILE_NAME) && parameters.get(LOGFILE_NAME) != null && parameters.get(LOGFILE_NAME) instanceof String)) {
            InstalledAppLogger.writeFatal("Cannot upload logfile lines; required parameter " + LOGFILE_NAME + " is missing or is not a String");
            return;
        }

        // isAssignableFrom(Integer.class) holds only when the value's class is Integer or a
        // supertype, so 500 as an Integer passes while 500L as a Long is rejected; the accepted
        // value is then widened to long.
        if (!(parameters.containsKey(NUMBER_OF_LINES) && parameters.get(NUMBER_OF_LINES) != null && parameters.get(NUMBER_OF_LINES).getClass().isAssignableFrom(Integer.class))) {
            InstalledAppLogger.writeFatal("Cannot upload logfile lines; required parameter " + NUMBER_OF_LINES + " is missing or is not an appropriate numeric type");
            return;
        }

        String logfileName = (String) parameters.get(LOGFILE_NAME);
        long numberOfLines = ((Number) parameters.get(NUMBER_OF_LINES)).longValue();
        try {
            // The name is appended as given, e.g. home "C:\blue" and "pusher_log.txt" give
            // "C:\blue\" + LOGFILE_RELATIVE_PATH + "\pusher_log.txt".
            String filePath = getExecutionHomeDirectory() + File.separator + InstalledApplicationUtils.LOGFILE_RELATIVE_PATH + File.separator;
            filePath += logfileName;
            File toUpload = new File(filePath);
            if (!toUpload.exists()) {
                InstalledAppLogger.writeFatal("Cannot upload logfile lines; logfile '" + filePath + "' does not exist");
                return;
            }
            // A malformed URL (URISyntaxException) or an upload failure lands in the catch below
            // and is only logged.
            LogFileUploader.uploadMostRecentFileLines(toUpload, new URI(buildFullURL(configuration.getRestURL(), LOGFILE_UPLOAD_URI)), numberOfLines, getToken());

        } catch (Exception ex) {
            InstalledAppLogger.writeFatal(ex, "Cannot upload logfile lines");
        }
    }

    /**
     * The datasource check runs first, so a command for another datasource throws before any
     * action; unlisted command values fall to default and do nothing.
     */
    public void routeCommand(DataPusherCommand command) throws InterruptedException {
        validateCommandDatasource(command);

        switch (command.getCommand()) {
            case PushData:
                doPushRequest();
                break;
            case CancelCurrentPushData:
                cancelCurrentlyRunningQuery();
                break;
            case ServiceSelfDestruct:
                serviceSelfDestruct();
                break;
            case ValidateQueryCredentials:
                validateQueryCredentials();
                break;
            case UploadLogFiles:
                uploadLogFiles(command.getParameters());
                break;
            default:
                break;
        }
    }

    public void doPushRequest() throws InterruptedException {
        // Rejects a push while a query is recorded as running; the semaphore below, not this
        // check, serializes the push bodies.
        synchronized (currentlyRunningQueryLock) {
            Query currentQuery = getCurrentlyRunningQuery();
            if (currentQuery != null) {
                throw new QueryAlreadyInProgressException(currentQuery);
            }
        }

        // Only one instance of this code can execute at a time
        if (!querySemaphore.tryAcquire(WAIT_FOR_QUERY_SEMAPHORE_MS, TimeUnit.MILLISECONDS)) {
            // The caller's thread, the websocket frame handler, blocks for up to the 30-second
            // wait before this is thrown.
            throw new QuerySemaphoreLockedException();
        }
        // The query's own logging level applies for the duration of the push; the finally block
        // restores this saved level.
        int savedLoggingLevel = InstalledAppLogger.getLoggingLevel();
        try {

            Query query = queryRetriever.getQuery(buildFullURL(getRestURL(), RETRIEVE_QUERY_URL), getToken());
            InstalledAppLogger.setLoggingLevel(query.getLoggingLevel());
            // Set before pullData so a second push is rejected and cancel has a target; this
            // method clears it only on failure.
            setCurrentlyRunningQuery(query);
            // The collector gets the query, the configured batch size and two callbacks: one posts
            // each DataRecordCollection to upsertData, the other posts each QueryStatus to
            // updateQueryStatus. URLs are rebuilt on every callback from the current
            // configuration.
            dataCollector.pullData(query, configuration.getDataCollector(), (DataRecordCollection collection) -> {
                dataSender.sendData(collection, buildFullURL(getRestURL(), PUSH_DATA_URL), getToken());
            }, (QueryStatus queryStatus) -> {
                dataSender.sendQueryStatusUpdate(queryStatus, buildFullURL(getRestURL(), QUERY_STATUS_URL), getToken());
            });

        } catch (Exception ex) {
            // Any failure, including a failed query fetch, is logged and swallowed, so the caller
            // sees no exception.
            InstalledAppLogger.writeFatal(ex, "Error processing query for datasource " + getDatasourceID());
            // No table task runs, so none will clear the query.
            setCurrentlyRunningQuery(null);
        } finally {
            InstalledAppLogger.setLoggingLevel(savedLoggingLevel);
            // Released in finally so a failed push does not block later ones.
            querySemaphore.release();
        }

    }

    public void cancelCurrentlyRunningQuery() {
        // Cancellation is delegated to the DataCollector
        synchronized (currentlyRunningQueryLock) {
            // Holding the lock also blocks get/setCurrentlyRunningQuery for as long as the
            // collector's cancel runs.
            dataCollector.cancelCurrentlyRunningQuery();
        }
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

    private void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    private void initializeWebSocketConnection() {
        webSocketClient = new StandardWebSocketClient();
        WebSocketStompClient stompClient = new WebSocketStompClient(webSocketClient);
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        stompClient.setTaskScheduler(new ConcurrentTaskScheduler());
        StompSessionHandler sessionHandler = new BlueWSSessionHandler();
        String url = getConfiguration().getWsURL();
        // future.get() blocks until the STOMP session is up or fails; a failure is logged at level
        // 1 and not retried here, leaving no command channel.
        ListenableFuture<StompSession> future = stompClient.connect(url, sessionHandler);
        try {
            StompSession newSession = future.get();
            InstalledAppLogger.write("New websocket session established :" + newSession.getSessionId(), 2);
        } catch (Exception ex) {
            InstalledAppLogger.write(ex, "Failed to establish websocket connection", 1);
        }
    }

    private void initializeLogger() {
        InstalledAppLogger.applicationName = "Data Pusher";
        String logFilePath = InstalledApplicationUtils.LOGFILE_RELATIVE_PATH;
        if (getExecutionHomeDirectory() != null) {
            logFilePath = getExecutionHomeDirectory() + File.separator + InstalledApplicationUtils.LOGFILE_RELATIVE_PATH;
        }
        // The logger records where the config file lives and the version loaded from the home
        // directory, and both are set before or right after init.
        InstalledAppLogger.configFilePath = buildConfigurationFilePath();
        InstalledAppLogger.init(LOG_FILE_SHORT_NAME, logFilePath);
        InstalledAppLogger.dataPusherVersion = InstalledApplicationUtils.loadCurrentVersion(getExecutionHomeDirectory());

    }

    /**
     * On Windows, home "C:\blue" gives "C:\blue\config\client.config.json"; a null home gives the
     * relative "config\client.config.json".
     */
    private String buildConfigurationFilePath() {
        String homeDirectory = getExecutionHomeDirectory();
        if (homeDirectory == null) {
            return CONFIG_RELATIVE_PATH + File.separator + DEFAULT_CONFIGURATION_FILE_NAME;
        } else {
            return getExecutionHomeDirectory() + File.separator + CONFIG_RELATIVE_PATH + File.separator + DEFAULT_CONFIGURATION_FILE_NAME;
        }
    }

    private void reloadConfiguration() {
        try {
            setConfiguration(ConfigurationLoader.reload(buildConfigurationFilePath()));
            // Later reloads through ConfigurationLoader swap this instance's configuration; each
            // call adds one more subscriber, since subscribe does not check for duplicates.
            ConfigurationLoader.subscribe(() -> {
                setConfiguration(ConfigurationLoader.get());
            });
        } catch (Exception ex) {
            // If we cannot load the configuration file then there is nothing valid we can do
            throw new RuntimeException("Failed to reload configuration", ex);
        }
    }

    private String getExecutionHomeDirectory() {
        return executionHomeDirectory;
    }

    private void initExecutionHomeDirectory(String[] args) {
        // A command-line argument takes precedence over the BLUE_HOME environment variable.
        if (args != null && args.length > 0) {
            executionHomeDirectory = args[0];
        } else {
            // Look for the BLUE_HOME environment variable
            String envVar = System.getenv("BLUE_HOME");
            if (envVar != null) {
                executionHomeDirectory = envVar;
            }
        }
    }

    private String getRestURL() {
        return getConfiguration().getRestURL();
    }

    private long getDatasourceID() {
        return getConfiguration().getCredentials().getDatasourceID();
    }

    private String getToken() {
        return getConfiguration().getCredentials().getToken();
    }

    /**
     * With datasource ID 42, RETRIEVE_QUERY_URL becomes restURL +
     * "/sapi/jdbcDatasources/42/queryInfo"; the base is used as is, so it must not end with a
     * slash.
     */
    private String buildFullURL(String baseURI, String relativePath) {
        long datasourceID = getDatasourceID();
        relativePath = relativePath.replace("{datasourceID}", String.valueOf(datasourceID));
        return baseURI + relativePath;
    }

    private void validateCommandDatasource(DataPusherCommand command) {
        long datasourceID = getDatasourceID();
        // E.g. a command for datasource 7 arriving at the pusher for 42 throws before anything
        // runs.
        if (command.getDatasourceID() != datasourceID) {
            throw new RuntimeException("Command for wrong data source! Received command intended for datasourceID=" + command.getDatasourceID() + " but I am the pusher for datasourceID=" + datasourceID);
        }
    }

    /**
     * A non-static inner class, so it can call the outer getDatasourceID and routeCommand.
     */
    class BlueWSSessionHandler extends StompSessionHandlerAdapter {

        @Override
        public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
            long datasourceID = getDatasourceID();
            // For datasource 42 this is "/entitysync/42/pushdata"; the same handler receives the
            // frames.
            session.subscribe("/entitysync/" + datasourceID + "/pushdata", this);
            InstalledAppLogger.write("Websocket connection created successfully", 2);
        }

        @Override
        public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
            InstalledAppLogger.writeFatal((Exception) exception, "Error in websocket handling", command + " " + headers + " " + payload);
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Tells the Jackson 2 message converter to turn each frame body into a
            // DataPusherCommand.
            return DataPusherCommand.class;

        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {

            // Every routing failure, including a wrong datasource or a refused push, is logged so
            // the handler keeps serving later frames.
            try {
                DataPusherCommand command = (DataPusherCommand) payload;
                InstalledAppLogger.write("Received: " + command, 3);
                routeCommand(command);
            } catch (Exception ex) {
                InstalledAppLogger.writeFatal(ex);
            }

        }

    }

}
