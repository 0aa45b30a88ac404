/*
 * Pins down how KsqlUtils cuts KBase SQL around FROM and limit.
 */
package net.drarorel.kbase.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KsqlUtilsTest {

    @Test
    void rewriteCountSqlDropsThePagingAndKeepsWhatFollowsFrom() throws Exception {
        // The select list becomes COUNT(*) AS MAXNUM and the limit is dropped. Everything from
        // FROM on is kept, including order by.
        assertEquals("SELECT COUNT(*) AS MAXNUM FROM T where x=1 order by y",
                KsqlUtils.rewriteCountSql("SELECT a,b FROM T where x=1 order by y limit 0,20"));
    }

    @Test
    void partsOfTheSql() {
        // Blank FROM entries are dropped.
        assertEquals(Arrays.asList("A", "B"), KsqlUtils.getDatabases("SELECT a FROM A, ,B where x=1"));
        assertEquals(Arrays.asList("A", "B"), KsqlUtils.getDatabases("SELECT a FROM A,B"));
        // Select items are split on commas without trimming, so " b" keeps its space.
        assertEquals(Arrays.asList("a", " b"), KsqlUtils.getSelect("select a, b from T"));
        assertEquals("SELECT a FROM T", KsqlUtils.removeLimit("SELECT a FROM T limit 10,20"));
        assertEquals("SELECT a FROM T", KsqlUtils.removeLimit("SELECT a FROM T LIMIT 0,20"));
        assertEquals("SELECT a", KsqlUtils.getFromBefore(" SELECT a FROM T "));
        assertEquals("SELECT a", KsqlUtils.getFromBefore("SELECT a\nFROM T"));
        assertEquals("T where x=1", KsqlUtils.getFromAfter("SELECT a FROM T where x=1"));
        // Without FROM, the SQL comes back unchanged.
        assertEquals("SELECT a", KsqlUtils.getFromAfter("SELECT a"));
    }
}
