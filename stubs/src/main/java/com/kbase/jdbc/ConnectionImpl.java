/*
 * Stand-in for the KBase driver's connection: a whole java.sql.Connection that delegates to an H2
 * connection, with the KBase calls that the project makes.
 */
package com.kbase.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import kbase.struct.TPI_RETURN_RESULT;

import org.apache.commons.dbcp2.DelegatingConnection;

public class ConnectionImpl extends DelegatingConnection<Connection> {

    private static final AtomicInteger HANDLES = new AtomicInteger();

    private final String host;

    private final int connectionHset = HANDLES.incrementAndGet();

    ConnectionImpl(Connection h2, String host) {
        super(h2);
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public int getConnectionHset() {
        return connectionHset;
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        return new StatementImpl(this, getDelegate().createStatement());
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        return new PreparedStatement(this, sql);
    }

    /**
     * Looks the keyword up in the first column of the table dict and returns the second column,
     * or null where the keyword or the table is missing.
     */
    public TPI_RETURN_RESULT KBase_TOP_GetItem(String dict, String keyword) {
        try (Statement statement = getDelegate().createStatement();
                ResultSet shape = statement.executeQuery("SELECT * FROM " + dict + " WHERE 1=0")) {
            ResultSetMetaData columns = shape.getMetaData();
            String sql = "SELECT " + quote(columns.getColumnName(2)) + " FROM " + dict + " WHERE "
                    + quote(columns.getColumnName(1)) + " = ?";
            try (java.sql.PreparedStatement lookup = getDelegate().prepareStatement(sql)) {
                lookup.setString(1, keyword);
                try (ResultSet entry = lookup.executeQuery()) {
                    if (!entry.next()) {
                        return null;
                    }
                    TPI_RETURN_RESULT result = new TPI_RETURN_RESULT();
                    result.rtnBuf = entry.getString(1);
                    return result;
                }
            }
        } catch (SQLException ex) {
            return null;
        }
    }

    private static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
