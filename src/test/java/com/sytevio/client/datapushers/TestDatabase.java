package com.sytevio.client.datapushers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The MariaDB `test` database the tests make their tables in; -Dtest.mariadb.url points elsewhere.
 */
final class TestDatabase {

    /**
     * The -Dtest.mariadb.url property wins; only when it is unset do the tests use the local test
     * database.
     */
    static final String URL = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/test");
    static final String USER = "root";

    /**
     * Runs the statements in order on one connection; the first failure throws and skips the rest.
     */
    static void execute(String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, USER, ""); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** A query as the server would answer it, JSON with the given password and tables. */
    static String queryJson(String password, String firstPriority, String secondPriority, String optIn) {
        // Every argument goes in unescaped, so the three table arguments must already be JSON
        // arrays.
        return "{\"datasourceID\":42,\"driverClass\":\"org.mariadb.jdbc.Driver\",\"jdbcConnectionString\":\"" + URL + "\",\"jdbcUsername\":\"" + USER
                + "\",\"jdbcPassword\":\"" + password + "\",\"loggingLevel\":3,\"firstPriorityTables\":" + firstPriority + ",\"secondPriorityTables\":"
                + secondPriority + ",\"optIn\":" + optIn + ",\"optOut\":[]}";
    }
}
