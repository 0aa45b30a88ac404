/*
 * Stand-in for the KBase driver's prepared statement: a [n] marker in the SQL takes the n-th value
 * given to setString, bound as a parameter, never spliced into the text.
 */
package com.kbase.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbcp2.DelegatingPreparedStatement;

public class PreparedStatement extends DelegatingPreparedStatement {

    private final String ksql;

    private final List<String> values = new ArrayList<>();

    private boolean closeOnCompletion;

    PreparedStatement(ConnectionImpl connection, String ksql) {
        super(connection, null);
        this.ksql = ksql;
    }

    @Override
    public void setString(int parameterIndex, String value) throws SQLException {
        checkOpen();
        while (values.size() < parameterIndex) {
            values.add(null);
        }
        values.set(parameterIndex - 1, value);
    }

    public ResultSet executeQuery(boolean unicode) throws SQLException {
        checkOpen();
        return ResultSetImpl.execute(((ConnectionImpl) getConnectionInternal()).getDelegate(), ksql,
                values.toArray(new String[0]), this);
    }

    @Override
    public void closeOnCompletion() {
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() {
        return closeOnCompletion;
    }
}
