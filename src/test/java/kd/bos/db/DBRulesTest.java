/*
 * Checks what DB and TX refuse: an empty batch, null and unknown routes, closing transactions out
 * of order and one transaction writing to two databases. Messages are matched across the whole
 * cause chain, because the refusal may be wrapped.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * The rules the DB jobs rest on: what DB and TX refuse.
 */
class DBRulesTest {

    @BeforeAll
    static void setUp() throws Exception {
        DBTestEnv.start();
    }

    @AfterAll
    static void tearDown() {
        DBTestEnv.leave();
    }

    /**
     * Joins the message of e and of each cause with '|', so a check finds the text at any depth; a
     * null message shows as null.
     */
    static String message(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            sb.append(t.getMessage()).append('|');
        }
        return sb.toString();
    }

    @Test
    void refusals() {
        assertThrows(IllegalArgumentException.class,
                () -> DB.executeBatch(DBRoute.basedata, "insert into x values (?)", Collections.emptyList()));
        // A null route and an unknown route both fail, and the messages must name the route that
        // was wrong.
        assertTrue(message(assertThrows(RuntimeException.class, () -> DB.query(null, "select 1", rs -> null)))
                .contains("dbRoute"));
        assertTrue(message(assertThrows(RuntimeException.class, () -> DB.query(DBRoute.of("nosuchroute"), "select 1", rs -> null)))
                .contains("nosuchroute"));
        assertThrows(UnsupportedOperationException.class, () -> DB.genIntId("t"));
    }

    @Test
    void transactionRules() {
        TXHandle outer = TX.required("outer");
        TXHandle inner = TX.requiresNew("inner");
        // Handles must be closed innermost first: closing outer while inner is open throws, and
        // after that both close normally in order.
        assertThrows(IllegalStateException.class, outer::close);
        inner.close();
        outer.close();
        assertTrue(!TX.inTX());

        String a = DBJobsTest.table("basedata", "two");
        String b = DBJobsTest.table("pg", "two");
        DB.execute(DBRoute.basedata, "create table " + a + " (fid bigint)");
        DB.execute(DBRoute.of("pg"), "create table " + b + " (fid bigint)");
        try (TXHandle h = TX.required("two")) {
            DB.update(DBRoute.basedata, "insert into " + a + " values (1)");
            // One transaction may write to only one database: after the basedata insert, the pg
            // write is refused, and markRollback undoes the basedata insert.
            assertTrue(message(assertThrows(RuntimeException.class, () -> DB.update(DBRoute.of("pg"), "insert into " + b + " values (1)")))
                    .contains("multiple databases"));
            h.markRollback();
        } finally {
            DB.execute(DBRoute.basedata, "drop table " + a);
            DB.execute(DBRoute.of("pg"), "drop table " + b);
        }
    }
}
