/*
 * Stand-in for the KBase JDBC driver: no registry serves the real one. It reaches an H2 TCP server
 * on the host and port of jdbc:kbase://HOST[:PORT], which plays the KBase server.
 */
package com.kbase.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import kbase.KBaseClient;

import org.h2.engine.Constants;

public class Driver implements java.sql.Driver {

    private static final String URL_PREFIX = "jdbc:kbase://";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Each server keeps one in-memory database, named after its port, while it runs.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String host = KBaseClient.nextHost(url.substring(URL_PREFIX.length()).split("[/?;]")[0]);
        String address = host.indexOf(':') < 0 ? host + ":" + Constants.DEFAULT_TCP_PORT : host;
        String port = address.substring(address.lastIndexOf(':') + 1);
        String h2Url = "jdbc:h2:tcp://" + address + "/mem:kbase" + port + ";DB_CLOSE_DELAY=-1";
        Connection h2 = DriverManager.getConnection(h2Url, info.getProperty("user"), info.getProperty("password", ""));
        return new ConnectionImpl(h2, host);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
