/*
 * Runs KBase queries over JDBC and turns the native result sets into string maps, counts, single
 * values and per-repository tallies. Subclasses supply only connections through
 * getActiveConnection. Each public entry point fans through overloads that fill in red-marking and
 * Unicode flags from the instance settings. The widest overload opens a connection, sends the text
 * through execQuery, reads rows with getDataColumns, getRecord and getRecords, and closes the
 * result set and then the connection in finally. Red marking takes two steps: execQuery asks the
 * driver to wrap hit words in fixed markers, and getRedMarkedValue swaps those markers for the
 * configured prefix and suffix.
 */
package net.drarorel.kbase.jdbc.template;

import com.kbase.jdbc.ConnectionImpl;
import com.kbase.jdbc.PreparedStatement;
import com.kbase.jdbc.ResultSetImpl;
import com.kbase.jdbc.StatementImpl;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kbase.struct.TPI_RETURN_RESULT;

import net.drarorel.kbase.jdbc.exception.SQLSyntaxException;
import net.drarorel.kbase.jdbc.query.QueryResult;
import net.drarorel.kbase.jdbc.query.RepositoryCountableQueryResult;
import net.drarorel.kbase.ksql.SyntaxUtils;
import net.drarorel.kbase.sql.KsqlUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every query method closes the connection that getActiveConnection returned, so a subclass must
 * hand out a connection the template is allowed to close.
 */
public abstract class AbstractKbaseTemplate {

    /**
     * Shared by all subclasses, so their log lines are tagged with this class rather than the
     * subclass.
     */
    protected static Logger logger = LoggerFactory.getLogger(AbstractKbaseTemplate.class);

    /**
     * Used by getMaxCountPerFetch when maxCountPerFetch is left at 0.
     */
    public static int DEFAULT_MAX_COUNT_PER_FETCH = 100;

    public static int DEFAULT_MAX_COUNT_PER_GROUP = 20;

    /**
     * Markers that execQuery asks the driver to put around hit words. getRedMarkedValue looks for
     * exactly these strings, so changing one place without the other breaks the replacement.
     */
    protected static String DEFAULT_RED_MARKED_PREFIX = "###";
    protected static String DEFAULT_RED_MARKED_SUFFIX = "$$$";

    /**
     * Fallbacks returned by getRedMarkedPrefix and getRedMarkedSuffix when the configured value is
     * null or blank.
     */
    protected static String RETURN_RED_MARKED_PREFIX = "<font color='red'>";
    protected static String RETURN_RED_MARKED_SUFFIX = "</font>";

    /**
     * Field names left out of fetched records when restriction is on and restrictFetchFields is
     * null; getDataColumns matches them ignoring case.
     */
    protected static List<String> DEFAULT_RESTRICTED_FETCH_FIELDS = Arrays.asList("全文", "FullText", "原文");

    /**
     * Default for the isUnicodeQuery flag in the shorter overloads; execQuery passes it straight
     * to executeQuery.
     */
    protected boolean unicodeSupported = false;

    /**
     * Default for isRedMark in the overloads that do not take it.
     */
    protected boolean redMarkable = false;

    /**
     * Null or blank means getRedMarkedPrefix returns RETURN_RED_MARKED_PREFIX; the suffix field
     * below works the same way.
     */
    protected String redMarkedPrefix = null;

    protected String redMarkedSuffix = null;

    /**
     * 0 means use DEFAULT_MAX_COUNT_PER_FETCH; any other value, negative included, is used as is,
     * and a negative cap makes getRecords collect no rows.
     */
    protected int maxCountPerFetch = 0;

    /**
     * Null means DEFAULT_RESTRICTED_FETCH_FIELDS. An empty list turns filtering off, because
     * getDataColumns then keeps every field.
     */
    protected List<String> restrictFetchFields = null;

    /**
     * When false, getDataColumns returns the driver's field names unfiltered.
     */
    protected boolean restrictFetchEnabled = true;

    public boolean isRestrictFetchEnabled() {
        return restrictFetchEnabled;
    }

    public void setRestrictFetchEnabled(boolean restrictFetchEnabled) {
        this.restrictFetchEnabled = restrictFetchEnabled;
    }

    public List<String> getRestrictFetchFields() {
        // Returns the default list itself, not a copy. Arrays.asList gives a fixed-size list, so
        // add or remove on it throws UnsupportedOperationException.
        return restrictFetchFields == null ? DEFAULT_RESTRICTED_FETCH_FIELDS : restrictFetchFields;
    }

    public void setRestrictFetchFields(List<String> restrictFetchFields) {
        this.restrictFetchFields = restrictFetchFields;
    }

    public boolean isUnicodeSupported() {
        return unicodeSupported;
    }

    public void setUnicodeSupported(boolean unicodeSupported) {
        this.unicodeSupported = unicodeSupported;
    }

    public int getMaxCountPerFetch() {
        // Unset (0) yields 100; setting 50 yields 50.
        return maxCountPerFetch == 0 ? DEFAULT_MAX_COUNT_PER_FETCH : maxCountPerFetch;
    }

    public void setMaxCountPerFetch(int maxCountPerFetch) {
        this.maxCountPerFetch = maxCountPerFetch;
    }

    public boolean isRedMarkable() {
        return redMarkable;
    }

    public void setRedMarkable(boolean redMarkable) {
        this.redMarkable = redMarkable;
    }

    public String getRedMarkedPrefix() {
        // Blank covers null, empty and whitespace-only, so setting a single space still yields the
        // default font tag.
        return StringUtils.isBlank(redMarkedPrefix) ? RETURN_RED_MARKED_PREFIX : redMarkedPrefix;
    }

    public void setRedMarkedPrefix(String redMarkedPrefix) {
        this.redMarkedPrefix = redMarkedPrefix;
    }

    public String getRedMarkedSuffix() {
        return StringUtils.isBlank(redMarkedSuffix) ? RETURN_RED_MARKED_SUFFIX : redMarkedSuffix;
    }

    public void setRedMarkedSuffix(String redMarkedSuffix) {
        this.redMarkedSuffix = redMarkedSuffix;
    }

    public AbstractKbaseTemplate() {
        if (logger.isDebugEnabled()) {
            logger.debug("net.drarorel.kbase.jdbc.template.AbstractKbaseTemplate.AbstractKbaseTemplate()....");
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// abstract methods /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    protected abstract Connection getActiveConnection() throws SQLException;

    ///////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// templated methods /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public Map<String, String> fetchOne(String ksql) throws SQLException {
        // This form takes isRedMark from redMarkable. The next form checks syntax and passes null
        // params, and the four-argument form adds unicodeSupported and does the work.
        return fetchOne(ksql, isRedMarkable());
    }

    public Map<String, String> fetchOne(String ksql, boolean isRedMark) throws SQLException {
        // Only the overloads without params run SyntaxUtils.check. Text given together with params
        // goes to the driver without this check.
        Validate.notBlank(ksql, "[fetchOne]ksql must not be empty.");
        if (!SyntaxUtils.check(ksql)) {
            logger.error("[fetchOne]syntax error! sql:{}", ksql);
            throw new SQLSyntaxException();
        }
        
        // Null params make execQuery use a plain statement instead of a prepared one.
        return fetchOne(ksql, null, isRedMark);
    }

    public Map<String, String> fetchOne(String ksql, String[] params) throws SQLException {
        return fetchOne(ksql, params, isRedMarkable());
    }

    public Map<String, String> fetchOne(String ksql, String[] params, boolean isRedMark) throws SQLException {
        return fetchOne(ksql, params, isRedMark, isUnicodeSupported());
    }

    public Map<String, String> fetchOne(String ksql, String[] params, boolean isRedMark, boolean isUnicodeQuery) throws SQLException {
        // Returns the first row as a map, or null when the driver reports an error or nothing
        // matches.
        Validate.notBlank(ksql, "[fetchOne]ksql must not be empty.");
        if (logger.isDebugEnabled()) {
            logger.debug("[fetchOne]SQL:{}", ksql);
            if (params != null && params.length > 0)
                logger.debug("[fetchOne]Params:{}", String.join(";", params));
        }
        Connection connection = null;
        ResultSetImpl rsi = null;
        try {
            connection = getActiveConnection();
            String sql = StringUtils.trim(ksql);
            // A null return means the driver reported a negative error code; execQuery has already
            // closed that result set.
            rsi = execQuery(connection, sql, params, isRedMark, isUnicodeQuery);

            // build result
            if (rsi != null && rsi.getError() >= 0 && rsi.KBase_GetRecordSetCount() > 0) {
                List<String> fields = getDataColumns(rsi);
                // Field names are read before this call, then the cursor is placed on row one for
                // getRecord.
                rsi.next();

                // getRecord leaves out blank values, so a row whose fields are all blank comes
                // back as an empty map, not null.
                return getRecord(rsi, fields, isRedMark);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("[fetchOne]No record is matched by SQL:{}", sql);
                }
            }
        } catch (Exception ex) {
            // Logs and rethrows the exception unchanged; the finally block still closes both
            // resources.
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            // The result set closes before the connection. Because execQuery set
            // closeOnCompletion, closing the result set also closes its statement.
            if (rsi != null) {
                rsi.close();
                rsi = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
        // Reached only on the no-match branch, so callers get null rather than an empty map.
        return null;
    }

    public List<Map<String, String>> fetchMany(String ksql) throws SQLException {
        return fetchMany(ksql, isRedMarkable());
    }

    public List<Map<String, String>> fetchMany(String ksql, boolean isRedMark) throws SQLException {
        Validate.notBlank(ksql, "[fetchMany]ksql must not be empty.");
        if (!SyntaxUtils.check(ksql)) {
            logger.error("[fetchMany]syntax error! sql:{}", ksql);
            throw new SQLSyntaxException();
        }
        
        return fetchMany(ksql, null, isRedMark);
    }

    public List<Map<String, String>> fetchMany(String ksql, String[] params) throws SQLException {
        return fetchMany(ksql, params, isRedMarkable());
    }

    public List<Map<String, String>> fetchMany(String ksql, String[] params, boolean isRedMark) throws SQLException {
        return fetchMany(ksql, params, isRedMark, isUnicodeSupported());
    }

    /**
     * Same flow as fetchOne, but returns up to getMaxCountPerFetch records; null on no match or
     * driver error.
     */
    public List<Map<String, String>> fetchMany(String ksql, String[] params, boolean isRedMark, boolean isUnicodeQuery) throws SQLException {
        Validate.notBlank(ksql, "[fetchMany]ksql must not be empty.");
        if (logger.isDebugEnabled()) {
            logger.debug("[fetchMany]SQL:{}", ksql);
            if (params != null && params.length > 0)
                logger.debug("[fetchMany]Params:{}", String.join(";", params));
        }
        Connection connection = null;
        ResultSetImpl rsi = null;
        try {
            connection = getActiveConnection();
            String sql = StringUtils.trim(ksql);
            rsi = execQuery(connection, sql, params, isRedMark, isUnicodeQuery);

            // build result
            if (rsi != null && rsi.getError() >= 0 && rsi.KBase_GetRecordSetCount() > 0) {
                // Example: 250 matching rows with the default cap give at most 100 maps. Rows
                // whose map is empty are skipped and not counted.
                return getRecords(rsi, sql, getMaxCountPerFetch(), isRedMark);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("[fetchMany]No record is matched by SQL:{}", sql);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (rsi != null) {
                rsi.close();
                rsi = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
        // Null, not an empty list, when nothing matched.
        return null;
    }

    public QueryResult<Map<String, String>> query(String ksql) throws SQLException {
        return query(ksql, isRedMarkable());
    }

    public QueryResult<Map<String, String>> query(String ksql, boolean isRedMark) throws SQLException {
        Validate.notBlank(ksql, "[query]ksql must not be empty.");
        if (!SyntaxUtils.check(ksql)) {
            logger.error("[query]syntax error! sql:{}", ksql);
            throw new SQLSyntaxException(ksql);
        }

        return query(ksql, null, isRedMark);
    }

    public QueryResult<Map<String, String>> query(String ksql, String[] params) throws SQLException {
        return query(ksql, params, isRedMarkable());
    }

    public QueryResult<Map<String, String>> query(String ksql, String[] params, boolean isRedMark) throws SQLException {
        return query(ksql, params, isRedMark, isUnicodeSupported());
    }

    /**
     * Unlike fetchMany, this never returns null for no match or a driver error; both give
     * QueryResult.empty().
     */
    public QueryResult<Map<String, String>> query(String ksql, String[] params, boolean isRedMark, boolean isUnicodeQuery) throws SQLException {
        Validate.notBlank(ksql, "[query]ksql must not be empty.");
        if (logger.isDebugEnabled()) {
            logger.debug("[query]SQL:{}", ksql);
            if (params != null && params.length > 0)
                logger.debug("[query]Params:{}", String.join(";", params));
        }
        String sql = StringUtils.trim(ksql);
        Connection connection = null;
        ResultSetImpl rsi = null;
        try {
            connection = getActiveConnection();
            rsi = execQuery(connection, sql, params, isRedMark, isUnicodeQuery);

            // build result
            if (rsi != null && rsi.getError() >= 0 && rsi.KBase_GetRecordSetCount() > 0) {
                // The total is the driver's frequency for the whole match, while records holds at
                // most one fetch, for example a total of 250 against 100 records.
                int totalCount = rsi.KBaseGetRecordSetFreq();
                List<Map<String, String>> records = getRecords(rsi, sql, getMaxCountPerFetch(), isRedMark);
                // The second argument is the number of records actually read. It can be below the
                // cap when rows were skipped as empty.
                return QueryResult.retval(totalCount, records.size(), records);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("[query]No record is matched by SQL:{}", sql);
                }
                return QueryResult.empty();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (rsi != null) {
                rsi.close();
                rsi = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    public RepositoryCountableQueryResult queryWithRepositoryCounter(String ksql) throws SQLException {
        return queryWithRepositoryCounter(ksql, isRedMarkable());
    }

    public RepositoryCountableQueryResult queryWithRepositoryCounter(String ksql, boolean isRedMark) throws SQLException {
        Validate.notBlank(ksql, "[queryWithRepositoryCounter]ksql must not be empty.");
        if (!SyntaxUtils.check(ksql)) {
            logger.error("[queryWithRepositoryCounter]syntax error! sql:{}", ksql);
            throw new SQLSyntaxException(ksql);
        }

        return queryWithRepositoryCounter(ksql, null, isRedMark);
    }

    public RepositoryCountableQueryResult queryWithRepositoryCounter(String ksql, String[] params) throws SQLException {
        return queryWithRepositoryCounter(ksql, params, isRedMarkable());
    }

    public RepositoryCountableQueryResult queryWithRepositoryCounter(String ksql, String[] params, boolean isRedMark) throws SQLException {
        return queryWithRepositoryCounter(ksql, params, isRedMark, isUnicodeSupported());
    }

    /**
     * Makes two round trips, each on its own connection: count with a rewritten count query, then
     * the real query for rows and per-repository tallies.
     */
    public RepositoryCountableQueryResult queryWithRepositoryCounter(String ksql, String[] params, boolean isRedMark, boolean isUnicodeQuery) throws SQLException {
        Validate.notBlank(ksql, "[queryWithRepositoryCounter]ksql must not be empty.");
        if (logger.isDebugEnabled()) {
            logger.debug("[queryWithRepositoryCounter]SQL:{}", ksql);
            if (params != null && params.length > 0)
                logger.debug("[queryWithRepositoryCounter]Params:{}", String.join(";", params));
        }
        String sql = StringUtils.trim(ksql);
        // Here the total comes from count, not from KBaseGetRecordSetFreq as in query, so it
        // reflects the rewritten count text.
        int totalCount = count(sql, params);
        // A zero total skips the second query entirely.
        if (totalCount == 0) {
            if (logger.isInfoEnabled()) {
                logger.info("[queryWithRepositoryCounter]No record is matched by SQL:{}", sql);
            }
            return RepositoryCountableQueryResult.empty();
        }
        Connection connection = null;
        ResultSetImpl rsi = null;
        try {
            connection = getActiveConnection();
            rsi = execQuery(connection, sql, params, isRedMark, isUnicodeQuery);

            // build result
            if (rsi != null && rsi.getError() >= 0 && rsi.KBase_GetRecordSetCount() > 0) {
                List<Map<String, String>> records = getRecords(rsi, sql, getMaxCountPerFetch(), isRedMark);
                // Read from the same result set as the rows, before finally closes it. It can be
                // null when the text names no database.
                Map<String, Integer> counter = getRepositoryGroupCounter(sql, rsi);
                return RepositoryCountableQueryResult.retval(totalCount, records.size(), records, counter);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("[queryWithRepositoryCounter]No record is matched by SQL:{}", sql);
                }
                return RepositoryCountableQueryResult.empty();
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (rsi != null) {
                rsi.close();
                rsi = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    public Map<String, Integer> groupRepositories(String ksql) throws SQLException {
        // Validates and syntax-checks the text, then delegates with null params so that a plain
        // statement runs.
        Validate.notBlank(ksql, "[groupRepository]ksql must not be empty.");
        if (!SyntaxUtils.check(ksql)) {
            logger.error("[groupRepository]syntax error! sql:{}", ksql);
            throw new SQLSyntaxException(ksql);
        }
        return groupRepositories(ksql, null);
    }

    public Map<String, Integer> groupRepositories(String ksql, String[] params) throws SQLException {
        return groupRepositories(ksql, params, isUnicodeSupported());
    }

    public Map<String, Integer> groupRepositories(String ksql, String[] params, boolean isUnicodeQuery) throws SQLException {
        Validate.notBlank(ksql, "[groupRepository]ksql must not be empty.");
        if (logger.isDebugEnabled()) {
            logger.debug("[groupRepository]SQL:{}", ksql);
            if (params != null && params.length > 0)
                logger.debug("[groupRepository]Params:{}", String.join(";", params));
        }
        String sql = StringUtils.trim(ksql);
        Connection connection = null;
        ResultSetImpl rsi = null;
        try {
            connection = getActiveConnection();
            // Red marking is forced off because only per-database counts are read, never field
            // values.
            rsi = execQuery(connection, sql, params, false, isUnicodeQuery);

            if (rsi != null && rsi.getError() >= 0 && rsi.KBase_GetRecordSetCount() > 0) {
                // Returns null when KsqlUtils.getDatabases finds no database names in the text.
                return getRepositoryGroupCounter(sql, rsi);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("[groupRepository]No record is matched by SQL:{}", sql);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (rsi != null) {
                rsi.close();
                rsi = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
        // Null on no match or driver error.
        return null;
    }

    public int count(String ksql) throws SQLException {
        Validate.notBlank(ksql, "[count]ksql must not be empty.");
        if (!SyntaxUtils.check(ksql)) {
            logger.error("[count]syntax error! sql:{}", ksql);
            throw new SQLSyntaxException();
        }
        
        return count(ksql, null);
    }

    public int count(String ksql, String[] params) throws SQLException {
        return count(ksql, params, isUnicodeSupported());
    }

    /**
     * Rewrites the text into a count query and reads the first column of its first row through
     * scalar.
     */
    public int count(String ksql, String[] params, boolean isUnicodeQuery) throws SQLException {
        Validate.notBlank(ksql, "[count]ksql must not be empty.");
        String sql = StringUtils.trim(ksql);
        // The rewrite works on the trimmed text.
        String countSql = KsqlUtils.rewriteCountSql(sql);
        if (logger.isDebugEnabled()) {
            logger.debug("[count]SQL:{}", ksql);
            logger.debug("[count]SQL Rewrited:{}", countSql);
            if (params != null && params.length > 0)
                logger.debug("[count]Params:{}", String.join(";", params));
        }
        // Red marking is off so that markers cannot end up inside the number.
        String retval = scalar(countSql, params, false, isUnicodeQuery);
        // Null or blank, which scalar returns on no match, counts as 0. Any non-numeric text makes
        // parseInt throw NumberFormatException.
        return StringUtils.isBlank(retval) ? 0 : Integer.parseInt(retval);
    }

    public String scalar(String ksql) throws SQLException {
        return scalar(ksql, isRedMarkable());
    }

    public String scalar(String ksql, boolean isRedMark) throws SQLException {
        Validate.notBlank(ksql, "[scalar]ksql must not be empty.");
        if (!SyntaxUtils.check(ksql)) {
            logger.error("[scalar]syntax error! sql:{}", ksql);
            throw new SQLSyntaxException(ksql);
        }

        return scalar(ksql, null, isRedMark);
    }

    public String scalar(String ksql, String[] params) throws SQLException {
        return scalar(ksql, params, isRedMarkable());
    }

    public String scalar(String ksql, String[] params, boolean isRedMark) throws SQLException {
        return scalar(ksql, params, isRedMark, isUnicodeSupported());
    }

    /**
     * Returns the trimmed first column of the first row, or null when nothing matched or the
     * driver reported an error.
     */
    public String scalar(String ksql, String[] params, boolean isRedMark, boolean isUnicodeQuery) throws SQLException {
        Validate.notBlank(ksql, "[scalar]ksql must not be empty.");
        if (logger.isDebugEnabled()) {
            logger.debug("[scalar]SQL:{}", ksql);
            if (params != null && params.length > 0)
                logger.debug("[scalar]Params:{}", String.join(";", params));
        }
        String sql = StringUtils.trim(ksql);
        Connection connection = null;
        ResultSetImpl rsi = null;
        try {
            connection = getActiveConnection();
            rsi = execQuery(connection, sql, params, isRedMark, isUnicodeQuery);

            // build result
            if (rsi != null && rsi.getError() >= 0 && rsi.KBase_GetRecordSetCount() > 0) {
                // Moves to row one; only that row is read, even if more rows matched.
                rsi.next();
                String data = rsi.getString(1);// 只获取第一列数据
                if (logger.isDebugEnabled()) {
                    logger.debug("[scalar]retval:{}", data);
                }

                // Markers are swapped only for non-blank values. Example with default settings:
                // "###x$$$" becomes "<font color='red'>x</font>".
                if (!StringUtils.isBlank(data) && isRedMark) {
                    data = getRedMarkedValue(data);
                    if (logger.isDebugEnabled()) {
                        logger.debug("[scalar]redmarked retval:{}", data);
                    }
                }

                // A whitespace-only value comes back as an empty string, and a null value stays
                // null.
                return StringUtils.trim(data);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("[scalar]No record is matched by SQL:{}", sql);
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw ex;
        } finally {
            if (rsi != null) {
                rsi.close();
                rsi = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// KBase API /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public String getWordsFormDict(String keyword, String dict) throws SQLException {
        // Looks up keyword in the named dictionary through the native KBase_TOP_GetItem call and
        // returns its rtnBuf text, or null when the call returns nothing. Both arguments must be
        // non-blank, or Validate throws.
        Validate.notBlank(keyword);
        Validate.notBlank(dict);
        if (logger.isDebugEnabled()) {
            logger.debug("[getWordFormDict]keyword:{}, dict{}", keyword, dict);
        }
        Connection connection = null;
        ConnectionImpl conn = null;
        try {
            connection = getActiveConnection();
            // The native call needs the driver class, so a wrapped connection is unwrapped first.
            conn = getRawConnection(connection);
            TPI_RETURN_RESULT result = conn.KBase_TOP_GetItem(dict, keyword);

            String retval = null;
            if (result != null) {
                retval = result.rtnBuf;
                if (logger.isDebugEnabled()) {
                    logger.debug("[getWordsFormDict]Matched Result:{}", retval);
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("[getWordsFormDict]No words is matched by keyword:{} in dict:{}", keyword, dict);
                }
            }
            return retval;
        } catch (IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException e) {
            logger.error("[getWordsFormDict]{}", e.getMessage());
            throw new SQLDataException(e);
        } finally {
            // Only connection is closed; conn is reached through it and is simply cleared.
            if (connection != null) {
                connection.close();
                connection = null;
                conn = null;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// protected methods /////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    protected Map<String, Integer> getRepositoryGroupCounter(String sql, ResultSetImpl rsi) {
        // Maps each database name that KsqlUtils.getDatabases finds in the text to the count the
        // result set reports for it. Returns null, not an empty map, when no names are found.
        Validate.notBlank(sql, "sql must not be empty.");
        Validate.notNull(rsi, "rsi must not be null.");
        Map<String, Integer> counter = null;
        List<String> databases = KsqlUtils.getDatabases(sql);
        if (CollectionUtils.isNotEmpty(databases)) {
            counter = new HashMap<>();
            for (String database : databases) {
                // Blank names are skipped, and a repeated name overwrites its earlier entry with
                // the same lookup.
                if (StringUtils.isBlank(database))
                    continue;
                int countFromDatabase = rsi.KBaseGetVQRecordCountByName(database);
                if (logger.isDebugEnabled()) {
                    logger.debug("[queryWithRepositoryCounter]Repository Counter: repository={}, count={}.", database, countFromDatabase);
                }
                counter.put(database, countFromDatabase);
            }
        }
        return counter;
    }

    /**
     * Every query method goes through here. It unwraps the driver connection, picks a statement
     * type from params, and returns either a live result set or null on a driver error.
     */
    protected ResultSetImpl execQuery(Connection connection, String ksql, String[] params, boolean isRedMark, boolean isUnicodeQuery) throws SQLException {
        Validate.notBlank(ksql, "[exec-query]ksql is empty.");
        Validate.notNull(connection, "[exec-query]Connection is Null.");
        if (logger.isDebugEnabled()) {
            logger.debug("[exec-query]SQL:{}", ksql);
            if (params != null && params.length > 0)
                logger.debug("[exec-query]Params:{}", String.join(";", params));
        }

        // A closed connection is reported as SQLException before any statement is created.
        if (connection.isClosed()) {
            logger.error("[exec-query]unexpected: connection is closed.");
            throw new SQLException("unexpected: connection is closed.");
        }

        ConnectionImpl conn = null;
        try {
            conn = getRawConnection(connection);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            logger.error("[exec-query]Failed to get raw connection!", e);
            throw new SQLDataException(e);
        }
        // Callers already trim the text; this repeats it for subclasses that call execQuery
        // directly.
        String sql = StringUtils.trim(ksql);
        ResultSetImpl rsi = null;
        // A null params array runs a plain statement. Any non-null array, even an empty one, goes
        // through a prepared statement. Either statement closes when its result set is closed.
        if (params == null) {
            StatementImpl stmt = (StatementImpl) conn.createStatement();
            stmt.closeOnCompletion();
            rsi = (ResultSetImpl) stmt.executeQuery(sql, isUnicodeQuery);
        } else {
            PreparedStatement statement = (PreparedStatement) conn.prepareStatement(sql);
            statement.closeOnCompletion();
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1, so params[0] binds to the first placeholder.
                // Extra or missing values are left to the driver.
                statement.setString(i + 1, params[i]);
            }
            rsi = (ResultSetImpl) statement.executeQuery(isUnicodeQuery);
        }
        // A negative error code turns into a null return, not an exception, so every caller must
        // check for null before using the result set. The result set is closed first.
        if (rsi.getError() < 0) {
            logger.error("[exec-query]KBase error code:{}, caused by sql:{}", rsi.getError(), sql);
            rsi.close();
            return null;
        }

        // Markers are set after the error check and before any row is read, so getRecord and
        // scalar see ### and $$$ around hit words.
        if (rsi != null && isRedMark) {
            rsi.SetHitWordMarkFlag(DEFAULT_RED_MARKED_PREFIX, DEFAULT_RED_MARKED_SUFFIX);
        }
        return rsi;
    }

    /**
     * Returns the driver's own connection: either the argument itself, or the object held in a
     * field named conn on the wrapper's class.
     */
    protected ConnectionImpl getRawConnection(Connection connection) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException {
        Validate.notNull(connection);
        if (connection instanceof ConnectionImpl) {
            ConnectionImpl impl = (ConnectionImpl) connection;
            if (logger.isDebugEnabled()) {
                logger.debug("[kbase]Connection Host:{}, Hset:{}", impl.getHost(), impl.getConnectionHset());
            }
            return impl;
        }
        // wrapped connection: read the underlying ConnectionImpl from its "conn" field
        Field declaredField = connection.getClass().getDeclaredField("conn");
        declaredField.setAccessible(true);
        ConnectionImpl conn = (ConnectionImpl) declaredField.get(connection);
        if (logger.isDebugEnabled()) {
            logger.debug("[kbase]host:{}, handle:{}", conn.getHost(), conn.getConnectionHset());
        }
        return conn;
    }

    /**
     * Reads rows from the current cursor position until the driver runs out of rows or maxCount
     * non-empty records are collected.
     */
    protected List<Map<String, String>> getRecords(ResultSetImpl rsi, String sql, int maxCount, boolean isRedMark) throws SQLException {
        Validate.notNull(rsi, "rsi is Null.");
        Validate.notBlank(sql, "sql is Blank.");
        List<Map<String, String>> records = new ArrayList<>();
        // Field names are read once and reused for every row.
        List<String> fields = getDataColumns(rsi);
        int count = 0;
        // next runs before the cap test. With maxCount 2 and 5 rows, the loop adds rows 1 and 2,
        // then calls next a third time before count < 2 fails.
        while (rsi.next() && count < maxCount) {
            Map<String, String> record = getRecord(rsi, fields, isRedMark);
            // Empty maps come from rows whose selected fields are all blank. They are skipped
            // without counting toward maxCount.
            if (record == null || record.keySet() == null || record.keySet().size() == 0) {
                if (logger.isInfoEnabled()) {
                    logger.info("[getPageRecords]Invalid record, continue to next.");
                    logger.info("[getPageRecords]From SQL:{}", sql);
                }
                continue;
            }
            count++;
            records.add(record);
        }
        return records;
    }

    /**
     * Maps each field name to its trimmed value for the current row. Blank values and fields whose
     * read throws are left out, so the map can be empty but never null. fields must be non-null,
     * or Validate.notNull throws NullPointerException.
     */
    protected Map<String, String> getRecord(ResultSetImpl rsi, List<String> fields, boolean isRedMark) throws SQLDataException {
        Validate.notNull(rsi, "rsi is Null.");
        Validate.notNull(fields, "fields is Null.");

        Map<String, String> record = new HashMap<>(fields.size());
        for (String field : fields) {
            String data = null;
            try {
                data = rsi.getString(field);
            } catch (SQLException e) {
                // Read errors are logged per field and do not stop the rest of the row.
                logger.error("get field [{}] value error.", field, e);
            }

            if (StringUtils.isBlank(data))
                continue;

            if (isRedMark) {
                // Never yields null here, because blank data was skipped above.
                data = getRedMarkedValue(data);
            }

            record.put(field, StringUtils.trim(data));
        }
        return record;
    }

    /**
     * Swaps the driver's hit markers for the configured ones. The suffix is replaced only when the
     * prefix occurs, so a lone $$$ stays as is. Example with defaults: "a ###b$$$" becomes "a
     * <font color='red'>b</font>". Blank input gives an empty string.
     */
    private String getRedMarkedValue(String src) {
        String retval = "";
        if (!StringUtils.isBlank(src)) {
            if (StringUtils.indexOf(src, DEFAULT_RED_MARKED_PREFIX) > -1) {
                retval = src.replace(DEFAULT_RED_MARKED_PREFIX, getRedMarkedPrefix());
                retval = retval.replace(DEFAULT_RED_MARKED_SUFFIX, getRedMarkedSuffix());
            } else {
                retval = src;
            }
        }
        return retval;
    }

    /**
     * Reads the field names through the native API and, when restriction is enabled,
     * drops the restricted fields (compared case-insensitively).
     */
    protected List<String> getDataColumns(ResultSetImpl rsi) throws SQLException {
        Validate.notNull(rsi, "rsi is Null.");

        List<String> fields = getDataColumnsUsingOrginalApi(rsi);

        // Returns null, not an empty list, when the driver gives no field names.
        if (CollectionUtils.isEmpty(fields)) {
            return null;
        }
        if (!isRestrictFetchEnabled()) {
            return fields;
        }
        List<String> limitedFields = getRestrictFetchFields();
        if (CollectionUtils.isEmpty(limitedFields)) {
            return fields;
        }

        List<String> destFields = new ArrayList<>();
        for (String current : fields) {
            boolean exists = false;
            // Blank names are dropped only on this filtering path; the early returns above keep
            // them.
            if (StringUtils.isBlank(current)) {
                continue;
            }

            // Example with defaults: [Title, fulltext, Author] yields [Title, Author].
            for (String forbidden : limitedFields) {
                if (!StringUtils.equalsIgnoreCase(forbidden, current)) {
                    continue;
                }

                if (logger.isInfoEnabled()) {
                    logger.info("[restrict]restrict field found, name = {}", forbidden);
                }

                exists = true;
                break;
            }
            if (!exists) {
                destFields.add(current);
            }
        }
        return destFields;
    }

    protected List<String> getDataColumnsUsingOrginalApi(ResultSetImpl rsi) throws SQLException {
        Validate.notNull(rsi, "rsi is Null.");
        // Arrays.asList wraps this array as a fixed-size list backed by it.
        String[] fields = rsi.getRecordsetFields();
        return Arrays.asList(fields);
    }

    /**
     * Uses standard ResultSetMetaData, whose column indexes start at 1, and skips blank names. The
     * log shows the 0-based position.
     */
    protected List<String> getDataColumnsUsingJdbc(ResultSetImpl rsi) throws SQLException {
        Validate.notNull(rsi, "rsi is Null.");
        List<String> fields = new LinkedList<>();
        ResultSetMetaData rsmd = rsi.getMetaData();
        int fieldCount = rsmd.getColumnCount();
        if (logger.isDebugEnabled()) {
            logger.debug("field count:{}", fieldCount);
        }
        for (int i = 0; i < fieldCount; i++) {
            String iFieldName = rsmd.getColumnName(i + 1);
            if (logger.isDebugEnabled()) {
                logger.debug("Field[{}] name is:{}", i, iFieldName);
            }
            if (StringUtils.isBlank(iFieldName))
                continue;

            fields.add(iFieldName);
        }
        return fields;
    }
}
