/*
 * Bean filled from the server's query JSON: the JDBC driver, URL and credentials for the source
 * database, a logging level, two table-priority maps and opt-in and opt-out name lists. Either
 * priority map may be null; DataCollectorTest pulls a query whose first-priority map is null.
 */
package com.sytevio.installedapps;

import java.util.List;
import java.util.Map;

/**
 * The query the server answers at queryInfo: which source database to read and which tables.
 */
public class Query {

    private long datasourceID;
    private String driverClass;
    private String jdbcConnectionString;
    private String jdbcUsername;
    private String jdbcPassword;
    private int loggingLevel;
    /**
     * Lower-case table name to its order.
     */
    private Map<String, Integer> firstPriorityTables;
    /**
     * Same shape as firstPriorityTables. In DataCollectorTest a second-priority order ends up
     * after the first-priority ones: dc_beta's 2 becomes 5.
     */
    private Map<String, Integer> secondPriorityTables;
    /**
     * Table names to include. The tests expect a case-insensitive match, so "Dc_Beta" selects the
     * table dc_beta.
     */
    private List<String> optIn;
    /**
     * Names to exclude even when they are opted in; in DataCollectorTest, "DC_Gamma" drops
     * dc_gamma.
     */
    private List<String> optOut;

    public long getDatasourceID() {
        return datasourceID;
    }

    public void setDatasourceID(long datasourceID) {
        this.datasourceID = datasourceID;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getJdbcConnectionString() {
        return jdbcConnectionString;
    }

    public void setJdbcConnectionString(String jdbcConnectionString) {
        this.jdbcConnectionString = jdbcConnectionString;
    }

    public String getJdbcUsername() {
        return jdbcUsername;
    }

    public void setJdbcUsername(String jdbcUsername) {
        this.jdbcUsername = jdbcUsername;
    }

    public String getJdbcPassword() {
        return jdbcPassword;
    }

    public void setJdbcPassword(String jdbcPassword) {
        this.jdbcPassword = jdbcPassword;
    }

    public int getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(int loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    public Map<String, Integer> getFirstPriorityTables() {
        return firstPriorityTables;
    }

    public void setFirstPriorityTables(Map<String, Integer> firstPriorityTables) {
        this.firstPriorityTables = firstPriorityTables;
    }

    public Map<String, Integer> getSecondPriorityTables() {
        return secondPriorityTables;
    }

    public void setSecondPriorityTables(Map<String, Integer> secondPriorityTables) {
        this.secondPriorityTables = secondPriorityTables;
    }

    public List<String> getOptIn() {
        return optIn;
    }

    public void setOptIn(List<String> optIn) {
        this.optIn = optIn;
    }

    public List<String> getOptOut() {
        return optOut;
    }

    public void setOptOut(List<String> optOut) {
        this.optOut = optOut;
    }

    /**
     * Used in log lines; the password is left out.
     */
    @Override
    public String toString() {
        // DataPusherTest looks for a FATAL log line that contains the prefix
        // Query[datasourceID=42.
        return "Query[datasourceID=" + datasourceID + ", driverClass=" + driverClass + ", jdbcConnectionString=" + jdbcConnectionString
                + ", jdbcUsername=" + jdbcUsername + ", firstPriorityTables=" + firstPriorityTables + ", secondPriorityTables="
                + secondPriorityTables + ", optIn=" + optIn + ", optOut=" + optOut + "]";
    }
}
