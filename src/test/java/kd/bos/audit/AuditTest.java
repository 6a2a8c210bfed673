/*
 * Tests of the request cost audit, which counts calls per named item against thresholds and, once
 * a count passes one, either leaves a message on the request or throws OverCostException. Each
 * test opens a RequestContext so there is an Audit to count into, and the @AfterEach ends it, so
 * one test's counts never carry into the next. The cases cover a message after a count passes its
 * threshold, an exception in exception mode, SQL rules recording matching statements, nothing
 * audited outside a request, and strict parsing of cost item lines.
 */
package kd.bos.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.audit.orm.NoFilterQuery;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.audit.sql.SqlAuditor;
import kd.bos.context.RequestContext;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The request cost audit: a request's Audit counts what its thresholds (audit.items) name.
 */
class AuditTest {

    @BeforeAll
    static void enable() throws Exception {
        // audit.enable, audit.detail and audit.items are set for the test JVM in pom.xml
        TestZooKeeper.start();
    }

    @AfterEach
    void endRequest() {
        // The audit is finished while this test's context is still set, and only then cleared;
        // withoutRequestNothingIsAudited relies on starting with no request.
        Audit.finallyAudit();
        RequestContext.set(null);
    }

    @Test
    void overThresholdIsReportedToTheRequest() {
        RequestContext.create();
        // Two id_cost calls stay within its threshold, so no message appears; the third makes the
        // count 3 against 2, which the message reports as "3>2".
        for (int i = 0; i < 2; i++) {
            try (Auditable a = Audit.audit("id_cost", "order")) {
                assertNull(Audit.getShowMessage());
            }
        }
        assertNull(Audit.getShowMessage());
        try (Auditable a = Audit.audit("id_cost", "order")) {
            assertTrue(ForbidHardSQL.isEnable());
        }
        String msg = Audit.getShowMessage();
        assertNotNull(msg);
        assertTrue(msg.contains("3>2"), msg);

    }

    @Test
    void inExceptionModeAnItemThatWarnsImmediatelyThrowsAtTheCallOverItsThreshold() throws Exception {
        String key = Audit.profile_audit_config_showmessage_instead_exception_key;
        // The mode is switched both as a system property and in ZooKeeper, and the Await waits
        // until Audit reads it, up to 5 seconds.
        System.setProperty(key, "false");
        TestZooKeeper.setCommon(key, "false");
        try {
            assertTrue(Await.until(() -> !Audit.isShowMessageInsteadException(), 5000));
            RequestContext.create();
            Audit.audit("now_cost").close();
            // The first now_cost call keeps the count at its threshold; the second makes it 2
            // against 1 and throws when closed.
            OverCostException e = assertThrows(OverCostException.class, () -> Audit.audit("now_cost").close());
            assertTrue(e.getMessage().contains("2>1"), e.getMessage());
        } finally {
            // Message mode is restored in both places and awaited, so tests that run later expect
            // messages rather than exceptions.
            System.clearProperty(key);
            TestZooKeeper.setCommon(key, "true");
            assertTrue(Await.until(Audit::isShowMessageInsteadException, 5000));
        }
    }

    @Test
    void sqlRulesRecordTheStatementsTheyMatch() {
        RequestContext rc = RequestContext.create();
        assertFalse(NoFilterQuery.isEnable());
        assertTrue(ForbidHardSQL.audit("select * from t_a"));
        assertEquals(1, rc.getAudit().get("hard_sql").getTimes());
        // Comparing with "= null" is not counted as a null filter; "is not null" is, which raises
        // sql_null_filter to 1.
        SqlAuditor.auditAll("select a from t where b = null");
        assertEquals(0, rc.getAudit().get("sql_null_filter").getTimes());
        SqlAuditor.auditAll("select a from t where b is not null");
        assertEquals(1, rc.getAudit().get("sql_null_filter").getTimes());
    }

    @Test
    void withoutRequestNothingIsAudited() {
        assertFalse(ForbidHardSQL.isEnable());
        assertFalse(ForbidHardSQL.audit("select 1"));
    }

    @Test
    void costItemLinesMustMatchTheFormat() {
        // A line is name=five comma-separated fields; with only two fields it is rejected.
        CostItem item = CostItem.of("query=10,500,-1,true,false");
        assertEquals("query", item.getName());
        assertThrows(IllegalArgumentException.class, () -> CostItem.of("query=10,500"));
    }
}
