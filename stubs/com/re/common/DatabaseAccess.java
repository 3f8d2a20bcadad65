/*
 * Stand-in for the outside library com.re.common, which no registry serves: a small working
 * replacement over plain JDBC, written from this project's callers. It has only the members that
 * the project uses.
 */
package com.re.common;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Credentials for opening database accesses. The pool settings are accepted but unused: each
 * ODBCAccess holds one plain connection.
 */
public class DatabaseAccess {
    private final String username;
    private final String password;

    public DatabaseAccess(String username, String password, int maxPoolSize, int minIdle, int acquireIncrement,
            int checkoutTimeout, int idleTestPeriod, int maxIdleTime) {
        this.username = username;
        this.password = password;
    }

    /**
     * Opens a connection to the given JDBC URL with these credentials.
     */
    public ODBCAccess open(String connectionUrl) throws SQLException {
        return new ODBCAccess(DriverManager.getConnection(connectionUrl, username, password));
    }
}
