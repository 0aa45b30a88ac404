/*
 * Stand-in for the KBase driver's statement: executeQuery(sql, unicode) runs KBase SQL on the H2
 * connection and reports failures through ResultSetImpl.getError().
 */
package com.kbase.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingStatement;

public class StatementImpl extends DelegatingStatement {

    StatementImpl(ConnectionImpl connection, Statement h2) {
        super(connection, h2);
    }

    /**
     * H2 stores Unicode throughout, so the unicode flag changes nothing here.
     */
    public ResultSet executeQuery(String sql, boolean unicode) throws SQLException {
        checkOpen();
        return ResultSetImpl.execute(((ConnectionImpl) getConnectionInternal()).getDelegate(), sql, null, this);
    }
}
