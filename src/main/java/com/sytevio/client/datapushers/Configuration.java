/*
 * Holds the pusher's settings, which ConfigurationLoader builds from a JSON file with Jackson's
 * ObjectMapper: the REST and websocket base URLs, a data REST URL, an updater flag, the datasource
 * credentials and the collector's batch size. DataPusher reads the URLs and credentials through
 * its own getters, and hands the nested DataCollector settings to its collector when it pulls
 * data.
 */
package com.sytevio.client.datapushers;

public class Configuration {

    private String restURL;
    private String dataRestURL;
    private String wsURL;
    /**
     * Defaults to true when the JSON does not set it.
     */
    private boolean ensureUpdaterIsRunning = true;
    /**
     * Stays null unless the JSON provides it, and DataPusher's getDatasourceID and getToken
     * dereference it without a check, so a configuration without credentials fails on the first
     * URL build.
     */
    private Credentials credentials;
    
    /**
     * Preset so a file without this section still yields a batch size of 4000 rather than a null
     * object passed to pullData.
     */
    private DataCollector dataCollector = new DataCollector();

    public String getRestURL() {
        return restURL;
    }

    public void setRestURL(String restURL) {
        this.restURL = restURL;
    }

    public String getDataRestURL() {
        return dataRestURL;
    }

    public void setDataRestURL(String dataRestURL) {
        this.dataRestURL = dataRestURL;
    }

    public String getWsURL() {
        return wsURL;
    }

    public void setWsURL(String wsURL) {
        this.wsURL = wsURL;
    }

    public boolean isEnsureUpdaterIsRunning() {
        return ensureUpdaterIsRunning;
    }

    public void setEnsureUpdaterIsRunning(boolean ensureUpdaterIsRunning) {
        this.ensureUpdaterIsRunning = ensureUpdaterIsRunning;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
    
    
    public DataCollector getDataCollector() {
        return dataCollector;
    }

    public void setDataCollector(DataCollector dataCollector) {
        this.dataCollector = dataCollector;
    }
    
    
    
    /**
     * The datasource ID is substituted into every REST URL template, checked against each incoming
     * command, and used in the websocket topic; the token goes with each REST call.
     */
    public class Credentials {
        
        private long datasourceID;
        private String token;

        public long getDatasourceID() {
            return datasourceID;
        }

        public void setDatasourceID(long datasourceID) {
            this.datasourceID = datasourceID;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
        
    }
    
    public class DataCollector {
        /**
         * Applies unless the JSON overrides it.
         */
        private long maxSendBatchSize = 4000;

        public long getMaxSendBatchSize() {
            return maxSendBatchSize;
        }

        public void setMaxSendBatchSize(long maxSendBatchSize) {
            this.maxSendBatchSize = maxSendBatchSize;
        }
        

    }
    
}
