/*
 * Exercises KbaseTemplate against one server loaded with kbase-test.sql. All tests share that
 * server through the static field, and it is stopped after the last test. Each test gets a fresh
 * template, so setters called in one test, such as setMaxCountPerFetch or setRedMarkable, do not
 * carry into the next.
 */
package net.drarorel.kbase.jdbc.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kbase.jdbc.ResultSetImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kbase.KBaseServer;

import net.drarorel.kbase.jdbc.KbaseDataSource;
import net.drarorel.kbase.jdbc.exception.SQLSyntaxException;
import net.drarorel.kbase.jdbc.query.QueryResult;
import net.drarorel.kbase.jdbc.query.RepositoryCountableQueryResult;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KbaseTemplateTest {

    /**
     * Matches three rows in all, two from A and one from B, as the counter and count tests assert.
     */
    static final String HITS_IN_BOTH = "SELECT 文件名 FROM A,B where 题名 like '%冶金%'";

    static Server server;

    KbaseTemplate template;

    @BeforeAll
    static void startServer() throws Exception {
        server = KBaseServer.start(0, "kbase-test.sql");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void createTemplate() {
        template = new KbaseTemplate(KbaseDataSource.create("127.0.0.1:" + server.getPort()));
    }

    /**
     * Builds a map from alternating keys and values. An odd count of arguments throws
     * ArrayIndexOutOfBoundsException on the last key, and a key that is not a String fails the
     * cast.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    void fetchOneLeavesOutBlankAndRestrictedFields() throws SQLException {
        // Only 文件名 and 题名 are expected although * was selected. By default, the blank and
        // restricted columns of A1 are left out.
        Map<String, String> inline = template.fetchOne("SELECT * FROM A where 文件名='A1'");
        assertEquals(map("文件名", "A1", "题名", "湿法冶金"), inline);
        // The [1] marker takes the first array element, and the bound form must give the same map
        // as the inline literal.
        assertEquals(inline, template.fetchOne("SELECT * FROM A where 文件名=[1]", new String[] {"A1"}));
        // A query that matches no row gives null, not an empty map.
        assertNull(template.fetchOne("SELECT * FROM A where 文件名='A9'"));
    }

    @Test
    void restrictionOffOrReplacedKeepsTheFields() throws SQLException {
        template.setRestrictFetchEnabled(false);
        // With the restriction off, all five columns of A3 come back, including both full-text
        // columns.
        assertEquals(map("文件名", "A3", "题名", "分词", "全文", "全文三", "FULLTEXT", "text three", "备注", "注"),
                template.fetchOne("SELECT * FROM A where 文件名='A3'"));
        template.setRestrictFetchEnabled(true);
        // Restricting only "fulltext" drops the FullText column despite its different case. 全文 is
        // no longer listed, so it is kept.
        template.setRestrictFetchFields(Collections.singletonList("fulltext"));
        assertEquals(map("文件名", "A3", "全文", "全文三"), template.fetchOne("SELECT 文件名,全文,FullText FROM A where 文件名='A3'"));
    }

    @Test
    void fetchManyReadsAtMostMaxCountPerFetch() throws SQLException {
        template.setMaxCountPerFetch(2);
        // A holds three rows, so the cap of 2 is what limits the result.
        assertEquals(2, template.fetchMany("SELECT 文件名 FROM A").size());
    }

    @Test
    void queryTotalCountsAllMatchesAndSizeTheRowsRead() throws SQLException {
        // limit 1,2 skips one row and reads two. The total still counts all three matches, size is
        // 2, and the first row read is A2.
        QueryResult<Map<String, String>> result = template.query("SELECT 文件名 FROM A limit 1,2");
        assertEquals(3, result.getTotal());
        assertEquals(2, result.getSize());
        assertEquals(map("文件名", "A2"), result.getData().get(0));
    }

    @Test
    void queryWithRepositoryCounterCountsTheMatchesOfEachRepository() throws SQLException {
        RepositoryCountableQueryResult result = template.queryWithRepositoryCounter(HITS_IN_BOTH);
        assertEquals(3, result.getTotal());
        assertEquals(3, result.getData().size());
        assertEquals(map("A", 2, "B", 1), result.getCounter());
        // FROM must still be found after a line break when the repositories are read from the SQL.
        RepositoryCountableQueryResult fromOnANewLine = template.queryWithRepositoryCounter(HITS_IN_BOTH.replace(" FROM ", "\nFROM "));
        assertEquals(3, fromOnANewLine.getTotal());
        assertEquals(map("A", 2, "B", 1), fromOnANewLine.getCounter());
    }

    @Test
    void groupRepositoriesGivesTheCounterAlone() throws SQLException {
        assertEquals(map("A", 2, "B", 1), template.groupRepositories(HITS_IN_BOTH));
    }

    @Test
    void countIgnoresThePaging() throws SQLException {
        // An offset of 0 or 1, with LIMIT in either case, still counts all three matches.
        assertEquals(3, template.count(HITS_IN_BOTH + " limit 0,1"));
        assertEquals(3, template.count(HITS_IN_BOTH + " LIMIT 1,1"));
    }

    @Test
    void countOfAGroupedQueryIsItsNumberOfGroups() throws SQLException {
        // Grouping by 备注 over A and B gives four groups, so the count is the number of groups, not
        // the number of rows.
        assertEquals(4, template.count("SELECT 备注 FROM A,B group by 备注"));
    }

    @Test
    void closingTheResultSetClosesItsStatement() throws SQLException {
        // Both the plain query and the [1]-bound query must close the statement they ran on when
        // their result set is closed.
        try (Connection connection = template.getActiveConnection()) {
            ResultSetImpl plain = template.execQuery(connection, "SELECT * FROM A", null, false, false);
            ResultSetImpl prepared = template.execQuery(connection, "SELECT * FROM A where 文件名=[1]", new String[] {"A1"}, false, false);
            Statement[] statements = {plain.getStatement(), prepared.getStatement()};
            plain.close();
            prepared.close();
            assertTrue(statements[0].isClosed() && statements[1].isClosed());
        }
    }

    @Test
    void scalarMarksTheHitWords() throws SQLException {
        template.setRedMarkable(true);
        // With marking on, the default marks wrap 冶金, the word left from the literal '%冶金%', in a
        // red font tag.
        assertEquals("湿法<font color='red'>冶金</font>", template.scalar("SELECT 题名 FROM A where 题名 like '%冶金%'"));
        template.setRedMarkedPrefix("<b>");
        template.setRedMarkedSuffix("</b>");
        // The new prefix and suffix apply to the next query, and a bound value is marked just as a
        // literal is.
        assertEquals("火法<b>冶金</b>", template.scalar("SELECT 题名 FROM A where 题名 like [1] and 文件名=[2]", new String[] {"%冶金%", "A2"}));
        // This overload passes false and expects the plain title of A's first row.
        assertEquals("湿法冶金", template.scalar("SELECT 题名 FROM A", false));
    }

    @Test
    void getWordsFormDictLooksTheKeywordUp() throws SQLException {
        // A keyword's DICT entry comes back as its stored string, and a keyword without an entry
        // gives null.
        assertEquals("冶金;冶炼", template.getWordsFormDict("冶金", "DICT"));
        assertNull(template.getWordsFormDict("检索", "DICT"));
    }

    @Test
    void mistakesThrowAndAMissingTableGivesNoResult() throws SQLException {
        // An unpaired quote and a second statement after ; throw SQLSyntaxException, and blank SQL
        // throws IllegalArgumentException. A query on an absent table gives null, or an empty
        // result object, instead of throwing.
        assertThrows(SQLSyntaxException.class, () -> template.fetchOne("SELECT * FROM A where 文件名='A1"));
        assertThrows(SQLSyntaxException.class, () -> template.count("SELECT * FROM A; DELETE FROM A"));
        assertThrows(IllegalArgumentException.class, () -> template.fetchMany(" "));
        String missing = "SELECT * FROM NOPE";
        assertNull(template.fetchOne(missing));
        assertNull(template.fetchMany(missing));
        assertNull(template.scalar(missing));
        assertNull(template.groupRepositories(missing));
        // query and queryWithRepositoryCounter still return an object here, with total 0 and null
        // data respectively.
        assertEquals(0, template.query(missing).getTotal());
        assertNull(template.queryWithRepositoryCounter(missing).getData());
    }
}
