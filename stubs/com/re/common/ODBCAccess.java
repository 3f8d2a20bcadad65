/*
 * Stand-in for the outside library com.re.common, which no registry serves: a small working
 * replacement over plain JDBC, written from this project's callers. It has only the members that
 * the project uses.
 */
package com.re.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One database connection, closed by close().
 */
public class ODBCAccess implements AutoCloseable {
    public interface RowMapper {
        Object map(ResultSet rs) throws SQLException;
    }

    public interface ConnectionCallback<T> {
        T call(Connection connection) throws SQLException;
    }

    private final Connection connection;

    public ODBCAccess(Connection connection) {
        this.connection = connection;
    }

    /**
     * The result set is scrollable, and closing it closes its statement.
     */
    public ResultSet Select(String sql) throws SQLException {
        Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        statement.closeOnCompletion();
        return statement.executeQuery(sql);
    }

    /**
     * Returns the first row mapped by rowMapper, or null when there is no row.
     */
    public Object Query(String sql, RowMapper rowMapper, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rowMapper.map(rs) : null;
        }
    }

    public int InsertUpdate(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        }
    }

    public <T> T execute(ConnectionCallback<T> callback) throws SQLException {
        return callback.call(connection);
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
