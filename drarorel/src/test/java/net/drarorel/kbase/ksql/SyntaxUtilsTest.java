/*
 * Checks SyntaxUtils.check. Doubled quotes, and a ; or ( inside a literal, are accepted. An open
 * quote, a second statement, a non-SELECT, a missing FROM or unbalanced parentheses are rejected.
 */
package net.drarorel.kbase.ksql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SyntaxUtilsTest {

    @Test
    void acceptsOneSelectWithItsQuotesAndParenthesesInPairs() {
        assertTrue(SyntaxUtils.check("SELECT 文件名,* FROM CJFDLAST2015 where 文件名='YSHX201406010'"));
        assertTrue(SyntaxUtils.check("select count(*) from A where t='it''s; (' and (x=1)"));
    }

    @Test
    void rejectsAnythingElse() {
        assertFalse(SyntaxUtils.check("SELECT * FROM A where t='x"));
        assertFalse(SyntaxUtils.check("SELECT * FROM A; DELETE FROM A"));
        assertFalse(SyntaxUtils.check("DELETE FROM A"));
        assertFalse(SyntaxUtils.check("SELECT 1"));
        assertFalse(SyntaxUtils.check("SELECT * FROM A where (x=1"));
        // The parentheses pair up in count, but the ) comes first and drops the depth below zero.
        assertFalse(SyntaxUtils.check("SELECT * FROM A where x=1) or (y=2"));
    }
}
