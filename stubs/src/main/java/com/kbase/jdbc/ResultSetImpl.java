/*
 * Stand-in for the KBase driver's record set: it runs KBase SQL on H2 and holds the rows read.
 * A FROM list of several tables (repositories) is their union, also inside a derived table, and
 * "limit m,n" pages the matches.
 */
package com.kbase.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class ResultSetImpl extends SimpleResultSet {

    private static final Pattern LIMIT = Pattern.compile("\\s+limit\\s+(\\d+)\\s*,\\s*(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);

    private static final Pattern FROM = Pattern.compile("\\sfrom\\s+(?![\\s(])(.+?)(\\s+(?:where|order\\s+by|group\\s+by)\\s.*)?$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern ORDER_OR_GROUP = Pattern.compile("\\s+(?:order|group)\\s+by\\s", Pattern.CASE_INSENSITIVE);

    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'");

    private static final Pattern MARKER = Pattern.compile("\\[(\\d+)\\]");

    private Statement statement;

    private int error;

    private int recordSetCount;

    private int recordSetFreq;

    private String[] fields = new String[0];

    private final Map<String, Integer> countByTable = new HashMap<>();

    private final List<String> searchValues = new ArrayList<>();

    private Pattern hitWords;

    private String hitReplacement;

    static ResultSetImpl execute(Connection h2, String ksql, String[] params, Statement statement) {
        ResultSetImpl result = new ResultSetImpl();
        result.statement = statement;
        try {
            result.run(h2, ksql.trim(), params);
        } catch (SQLException ex) {
            result.error = -Math.max(1, ex.getErrorCode());
        }
        return result;
    }

    private void run(Connection h2, String ksql, String[] params) throws SQLException {
        String sql = ksql;
        int offset = 0;
        int max = Integer.MAX_VALUE;
        Matcher limit = LIMIT.matcher(sql);
        if (limit.find()) {
            offset = Integer.parseInt(limit.group(1));
            max = Integer.parseInt(limit.group(2));
            sql = sql.substring(0, limit.start());
        }
        List<String> tables = new ArrayList<>();
        String rest = "";
        Matcher from = FROM.matcher(sql);
        if (from.find()) {
            for (String table : from.group(1).split(",")) {
                tables.add(table.trim());
            }
            rest = from.group(2) == null ? "" : from.group(2);
            if (tables.size() > 1) {
                StringJoiner union = new StringJoiner(" UNION ALL ", " FROM (", ") AS KBASE_REPOSITORIES");
                for (String table : tables) {
                    union.add("SELECT * FROM " + table);
                }
                sql = sql.substring(0, from.start()) + union + rest;
            }
        }
        try (java.sql.PreparedStatement statement = prepare(h2, sql, params);
                ResultSet rows = statement.executeQuery()) {
            ResultSetMetaData meta = rows.getMetaData();
            fields = new String[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = meta.getColumnLabel(i + 1);
                addColumn(fields[i], Types.VARCHAR, 0, 0);
            }
            while (rows.next()) {
                if (recordSetFreq++ >= offset && recordSetCount < max) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rows.getString(i + 1);
                    }
                    addRow(row);
                    recordSetCount++;
                }
            }
        }
        Matcher orderOrGroup = ORDER_OR_GROUP.matcher(rest);
        String where = orderOrGroup.find() ? rest.substring(0, orderOrGroup.start()) : rest;
        for (String table : tables) {
            try (java.sql.PreparedStatement statement = prepare(h2, "SELECT COUNT(*) FROM " + table + where, params);
                    ResultSet count = statement.executeQuery()) {
                count.next();
                countByTable.put(table.toUpperCase(Locale.ROOT), count.getInt(1));
            }
        }
        Matcher literal = LITERAL.matcher(ksql);
        while (literal.find()) {
            searchValues.add(literal.group(1).replace("''", "'"));
        }
        if (params != null) {
            for (String param : params) {
                searchValues.add(param);
            }
        }
    }

    /**
     * Without params the SQL runs as written; with them each [n] marker becomes a bound parameter.
     */
    private static java.sql.PreparedStatement prepare(Connection h2, String sql, String[] params) throws SQLException {
        if (params == null) {
            return h2.prepareStatement(sql);
        }
        List<String> values = new ArrayList<>();
        StringBuffer bound = new StringBuffer();
        Matcher marker = MARKER.matcher(sql);
        while (marker.find()) {
            int index = Integer.parseInt(marker.group(1));
            if (index < 1 || index > params.length) {
                throw new SQLException("No value for the marker " + marker.group());
            }
            values.add(params[index - 1]);
            marker.appendReplacement(bound, "?");
        }
        marker.appendTail(bound);
        java.sql.PreparedStatement statement = h2.prepareStatement(bound.toString());
        for (int i = 0; i < values.size(); i++) {
            statement.setString(i + 1, values.get(i));
        }
        return statement;
    }

    /**
     * 0 on success, negative where the database rejected the query.
     */
    public int getError() {
        return error;
    }

    public int KBase_GetRecordSetCount() {
        return recordSetCount;
    }

    /**
     * All matching rows, before the "limit m,n" paging.
     */
    public int KBaseGetRecordSetFreq() {
        return recordSetFreq;
    }

    public String[] getRecordsetFields() {
        return fields;
    }

    /**
     * How many of the matches came from the table (repository) named in the FROM list.
     */
    public int KBaseGetVQRecordCountByName(String table) {
        Integer count = countByTable.get(table.trim().toUpperCase(Locale.ROOT));
        return count == null ? 0 : count;
    }

    /**
     * From now on, every occurrence of the query's search values (its quoted literals and bound
     * values, without % wildcards) in a string value is wrapped in prefix and suffix.
     */
    public void SetHitWordMarkFlag(String prefix, String suffix) {
        List<String> words = new ArrayList<>();
        for (String value : searchValues) {
            String word = value == null ? "" : value.replace("%", "");
            if (!word.trim().isEmpty()) {
                words.add(word);
            }
        }
        // The longest word is tried first where two words start at the same place.
        words.sort((a, b) -> b.length() - a.length());
        StringJoiner alternatives = new StringJoiner("|");
        for (String word : words) {
            alternatives.add(Pattern.quote(word));
        }
        hitWords = words.isEmpty() ? null : Pattern.compile(alternatives.toString());
        hitReplacement = Matcher.quoteReplacement(prefix) + "$0" + Matcher.quoteReplacement(suffix);
    }

    @Override
    public Statement getStatement() {
        return statement;
    }

    /**
     * Closes the statement too where closeOnCompletion was asked of it.
     */
    @Override
    public void close() {
        super.close();
        try {
            if (!statement.isClosed() && statement.isCloseOnCompletion()) {
                statement.close();
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        String value = super.getString(columnIndex);
        return hitWords == null || value == null ? value : hitWords.matcher(value).replaceAll(hitReplacement);
    }
}
