/*
 * Runs EC and TCC transactions end to end against a database created for this run. The suite seeds
 * tenant configuration in ZooKeeper, the shipped tables and two transaction scenes, then starts
 * the coordinator and participant services. Each test checks the transaction's fstatus in
 * t_cbs_dtx_transaction and the steps the demo services wrote for each bill. In these tests 4
 * follows a full commit, 5 a rollback, 7 a failed commit, and 1 an EC transaction left unfinished.
 * Tests share the database and keep their rows apart by bill names suffixed with RUN.
 */
package kd.bos.kdtx;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxListType;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.service.KdtxClientRegisterService;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.kdtx.sdk.tm.DTX;
import kd.bos.kdtx.sdk.tm.DTXHandle;
import kd.bos.kdtx.server.service.TCRegisterService;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.kdtx.server.tasks.CommitTask;
import kd.bos.kdtx.server.tasks.PrepareTask;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.register.ServiceRegister;
import kd.bos.service.rpc.feign.FeignServiceLookup;
import kd.bos.service.rpc.feign.FeignServiceRegister;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.dtxtest.demo.servicehelper.ServiceFactory;
import kd.dtxtest.demo.servicehelper.ServiceFactory.Bill;

/**
 * Distributed transactions end to end on MariaDB (a database of the run, the tables from the shipped DDL): a participant (031) begins, registers and ends
 * global transactions at the coordinator (032), both registered with the in-process RPC (Feign,
 * local lookup) by their lifecycle services; the coordinator dispatches the branches back to the
 * app's services (kd.dtxtest.demo.servicehelper.ServiceFactory).
 */
class DtxJobsTest {
    /**
     * nanoTime mod 1e9 in base 36; for example 123456789 becomes "21i3v9". It suffixes the scene
     * codes, database, tenant and bills.
     */
    private static final String RUN = Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    private static final String EC = "ec_" + RUN;
    private static final String TCC = "tcc_" + RUN;
    private static final String DATABASE = "dtx_" + RUN;
    /**
     * Used only with DriverManager, to create and drop the run's database.
     */
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/test?user=root";

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        System.setProperty("mysql.serverTimezone", "UTC");
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
        String tenant = "dtx" + RUN;
        // a database of its own, so that runs in other JVMs (whose ids may be the same) lock no rows of this one
        try (Connection c = DriverManager.getConnection(SERVER); Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE " + DATABASE);
        }
        // One tenant with id "1". Its data center "1001" (the account id set below) holds one
        // "basedata" instance, with database name "test" replaced by the run's database.
        TestZooKeeper.setCommon("mc.tenant.ids", "[{\"tenantnumber\":\"" + tenant + "\",\"tenantid\":\"1\",\"tenantname\":\"T\"}]");
        TestZooKeeper.setCommon("mc.tenant." + tenant + ".data", "[{\"datacenterid\":\"1001\",\"datacentername\":\"A\",\"instancelist\":["
                + DBTestEnv.instance("basedata", "2", 3306, "root", "false").replace("\"test\"", "\"" + DATABASE + "\"") + "]}]");
        ThreadLifeCycleManager.start();
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenant);
        rc.setAccountId("1001");
        // the tables as the coordinator and the participant ship them
        for (String file : new String[] { "kd/bos/kdtx/server/kdtx-server.sql", "kd/bos/kdtx/sdk/kdtx-sdk.sql" }) {
            DBTestEnv.runScript(DBRoute.base, file);
        }
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS " + ServiceFactory.TABLE + " (fbill VARCHAR(64), fstep VARCHAR(20))");
        // Two scenes with nanoTime ids, one for the EC code and one for the TCC code, both routed
        // to "basedata".
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_tx_scenes (fid, fcode, fname, froutekey) VALUES (?, ?, ?, ?)",
                new Object[] { System.nanoTime(), EC, "pay " + RUN, "basedata" });
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_tx_scenes (fid, fcode, fname, froutekey) VALUES (?, ?, ?, ?)",
                new Object[] { System.nanoTime(), TCC, "stock " + RUN, "basedata" });
        // the node is coordinator and participant; the start registers both over the in-process RPC
        System.setProperty("kdtx.server.enable", "true");
        ServiceLookup.setImpl(new FeignServiceLookup());
        ServiceRegister.setImpl(new FeignServiceRegister());
        new TCRegisterService().start();
        new KdtxClientRegisterService().start();
    }

    @AfterAll
    static void end() throws Exception {
        ServiceLookup.setImpl(null);
        System.clearProperty("kdtx.server.enable");
        // Stops the thread lifecycle, then drops the run database over the plain JDBC connection.
        ThreadLifeCycleManager.end();
        try (Connection c = DriverManager.getConnection(SERVER); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE " + DATABASE);
        }
    }

    private static int status(String xid) {
        // Returns -1 when the transaction has no row.
        return DB.query(DBRoute.base, "SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", new Object[] { xid },
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static List<String> steps(String bill) {
        // Ordered by step name, so "confirm" and "cancel" list before "try" whatever order they
        // ran in.
        return DB.query(DBRoute.base, "SELECT fstep FROM " + ServiceFactory.TABLE + " WHERE fbill = ? ORDER BY fstep", new Object[] { bill }, rs -> {
            List<String> ret = new ArrayList<>();
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
            return ret;
        });
    }

    private static Integer retries(String xid, int triggerType) {
        // Returns null when no row exists; the tests read trigger type 1 after CommitTask retries
        // and trigger type 2 after a manual retry.
        return DB.query(DBRoute.base, "SELECT fcommit_retry_count FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = ?",
                new Object[] { xid, triggerType }, rs -> rs.next() ? rs.getInt(1) : null);
    }

    /**
     * The console's list of the transaction.
     */
    private static List<TxRetryInfo> listed(String xid, TxListType type) {
        // Queries the list by xid and asks for one page of at most 10 rows.
        ListTxInfoParam query = new ListTxInfoParam();
        query.setXid(xid);
        query.setTxSceneId(0);
        query.setTxType(-1);
        query.setTxListType(type);
        query.setSplitPage(true);
        query.setLimit(10);
        return new TxDispatchServiceImpl().listTxInfoDataSet(query);
    }

    private static String xid() {
        // The transaction id held in the request context; the tests expect it to be null once a
        // transaction has ended.
        return RequestContext.get().getTccTransactionId();
    }

    @Test
    void ecTransactionCommitsItsBranchesAfterTheLocalCommit() throws Exception {
        String bill = "ec1" + RUN;
        String xid;
        // Closing the handle ends the local transaction and then the global one; the commit
        // finishes in the background, so the test waits up to 10 s for status 4.
        try (DTXHandle h = DTX.requiresNew(DBRoute.base, DtxType.EC, EC)) {
            xid = xid();
            h.register("dtxtest", "demo", "PayService", new Bill(bill));
        }
        assertTrue(Await.until(() -> status(xid) == 4, 10000));
        assertEquals(Arrays.asList("pay"), steps(bill));
        assertNull(xid());

        String syncBill = "ec2" + RUN;
        // The session API: the branch registers inside its own local TX, and end(false) is
        // synchronous, so status is 4 as soon as it returns.
        ECGlobalSession.begin(EC, DBRoute.base);
        String syncXid = xid();
        try (TXHandle tx = TX.requiresNew()) {
            ECGlobalSession.register("dtxtest", "demo", "PayService", new Bill(syncBill));
        }
        ECGlobalSession.end(false);
        assertEquals(4, status(syncXid), "a synchronous end commits before it returns");
        assertEquals(Arrays.asList("pay"), steps(syncBill));
    }

    @Test
    void tccTransactionConfirmsEveryBranch() throws Exception {
        TCCSession session = DtxFactory.createTCC(TCC);
        session.begin();
        String xid = xid();
        // Two tries then a commit; each bill should end with a try step and a confirm step.
        session.doTry("dtxtest", "demo", "StockService", new Bill("t1" + RUN));
        session.doTry("dtxtest", "demo", "StockService", new Bill("t2" + RUN));
        session.commit();
        assertTrue(Await.until(() -> status(xid) == 4, 10000));
        assertEquals(Arrays.asList("confirm", "try"), steps("t1" + RUN));
        assertEquals(Arrays.asList("confirm", "try"), steps("t2" + RUN));
    }

    @Test
    void failedTryRollsBackTheTccTransaction() throws Exception {
        TCCSession session = DtxFactory.createTCC(TCC);
        session.begin();
        String xid = xid();
        session.doTry("dtxtest", "demo", "StockService", new Bill("r1" + RUN));
        // The test expects a try for a bill named "fail…" to throw; rollback(false) is then
        // synchronous, so status 5 and the first bill's cancel are already there.
        assertThrows(Exception.class, () -> session.doTry("dtxtest", "demo", "StockService", new Bill("fail" + RUN)));
        session.rollback(false);
        assertEquals(5, status(xid));
        assertEquals(Arrays.asList("cancel", "try"), steps("r1" + RUN));
    }

    @Test
    void aBranchRegisteredByASubclassIsStoredUnderItsBranchScene() throws Exception {
        long entry = System.nanoTime();
        // Adds a branch scene with code "stock" and a known entry id under the TCC scene.
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_branch_scenes (fid, fentryid, fcode) SELECT fid, ?, ? FROM t_cbs_dtx_tx_scenes WHERE fcode = ?",
                new Object[] { entry, "stock", TCC });
        // An anonymous subclass reaches branchRegister, which takes the branch scene code as its
        // last argument.
        var session = new TCCSession() {
            void register(Bill bill) throws Exception {
                branchRegister("dtxtest", "demo", "StockService", Bill.class.getName(), JsonUtils.getParasStr(bill), "stock");
            }
        };
        session.setScenesCode(TCC);
        session.begin();
        String xid = xid();
        session.register(new Bill("s1" + RUN));
        // The stored branch row must point at the entry id inserted above; 0 means no row.
        assertEquals(entry, (long) DB.<Long>query(DBRoute.base, "SELECT fscenes_branch_id FROM t_cbs_dtx_branch WHERE fxid = ?", new Object[] { xid },
                rs -> rs.next() ? rs.getLong(1) : 0L));
        session.rollback(false);
        assertEquals(5, status(xid));
    }

    @Test
    void recoveryTaskFinishesPreparedTransactions() throws Exception {
        // an EC transaction whose local work committed but whose end never reached the coordinator
        String bill = "p1" + RUN;
        // No try-with-resources: only the local transaction is closed, so the global end is never
        // sent, and the id is cleared by hand so the following begin is not refused as nested.
        DTXHandle h = DTX.requiresNew(DBRoute.base, DtxType.EC, EC);
        String ecXid = xid();
        h.register("dtxtest", "demo", "PayService", new Bill(bill));
        h.getLocalTxHandle().close();
        RequestContext.get().setTccTransactionId(null);
        // and a TCC one left after its try
        TCCSession session = DtxFactory.createTCC(TCC);
        session.begin();
        String tccXid = xid();
        session.doTry("dtxtest", "demo", "StockService", new Bill("p2" + RUN));
        RequestContext.get().setTccTransactionId(null);
        // Both transactions are backdated by one hour (3_600_000 ms), so they look long idle to
        // PrepareTask.
        DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fupdate_time = ? WHERE fxid IN (?, ?)",
                new Object[] { new Date(System.currentTimeMillis() - 3_600_000L), ecXid, tccXid });
        // while another node holds the task's lock, this one leaves them alone
        try (JedisClient redis = RedisFactory.getJedisClient("127.0.0.1:6379")) {
            // Another value holds the task's lock key; the run must leave the EC transaction at
            // status 1, and the key is removed afterwards.
            redis.set("kdtx.prepare-task", "other-node");
            new PrepareTask().run();
            assertEquals(1, status(ecXid));
            redis.del("kdtx.prepare-task");
        }
        // The EC transaction is committed before run returns, while the TCC rollback is awaited.
        new PrepareTask().run();
        assertEquals(4, status(ecXid));
        assertEquals(Arrays.asList("pay"), steps(bill));
        assertTrue(Await.until(() -> status(tccXid) == 5, 10000));
        assertEquals(Arrays.asList("cancel", "try"), steps("p2" + RUN));
    }

    @Test
    void consoleRetriesAFailedCommitAndRunsCompensationPlugins() throws Exception {
        String bill = "c1" + RUN;
        String xid;
        // payDown makes PayService fail; it is reset in finally so the later retry and other tests
        // see a working service.
        ServiceFactory.payDown = true;
        try {
            try (DTXHandle h = DTX.requiresNew(DBRoute.base, DtxType.EC, EC)) {
                xid = xid();
                h.register("dtxtest", "demo", "PayService", new Bill(bill));
            }
            assertTrue(Await.until(() -> status(xid) == 7, 10000));
            // the commit task retries it kdtx.commit.retryMax (5) times, then leaves it to the console
            DB.execute(DBRoute.base, "UPDATE t_cbs_dtx_transaction SET fupdate_time = ? WHERE fxid = ?",
                    new Object[] { new Date(System.currentTimeMillis() - 3_600_000L), xid });
            // Runs CommitTask again on each poll until the transaction shows up among the
            // exceptions to handle, after 5 retries under trigger type 1.
            assertTrue(Await.until(() -> {
                new CommitTask().run();
                return listed(xid, TxListType.EXCEPTION_TX_TO_HANDLE).size() == 1;
            }, 20000));
            assertEquals(Integer.valueOf(5), retries(xid, 1));
        } finally {
            ServiceFactory.payDown = false;
        }
        // With payDown cleared, the manual retry must report no errors and commit the transaction
        // in the background.
        CompensateResponse resp = new TxDispatchServiceImpl().manuallyRetry(Arrays.asList(xid));
        assertTrue(resp.getErrTxList().isEmpty() && resp.getWrongTxList().isEmpty());
        assertTrue(Await.until(() -> status(xid) == 4, 10000));
        assertEquals(Arrays.asList("pay"), steps(bill));
        assertEquals(Integer.valueOf(1), retries(xid, 2));
        // the console's list of handled exceptions shows it with its manual commit retry
        List<TxRetryInfo> handled = listed(xid, TxListType.EXCEPTION_TX_HANDEL_SUCCESS);
        assertEquals(1, handled.size());
        assertEquals(1, handled.get(0).getManCommitRetryCount());
        // a finished transaction is no case for the console
        assertEquals(xid, new TxDispatchServiceImpl().manuallyRetry(Arrays.asList(xid)).getWrongTxList().get(0).getXid());
        // the participant runs the console's compensation plugin
        DtxBranchDispatchService branch = ServiceLookup.lookup(DtxBranchDispatchService.class, "demo");
        // The Refund plugin answers with code 0 and an empty errMsg, and writes a refund step; an
        // unknown class answers with code 1.
        assertEquals("McpResult [code=0, errMsg=]", branch.manualCompensate(ServiceFactory.Refund.class.getName(),
                Bill.class.getName(), "{\"bill\":\"" + bill + "\"}").toString());
        assertEquals(Arrays.asList("pay", "refund"), steps(bill));
        assertTrue(branch.manualCompensate("kd.dtxtest.None", null, null).toString().startsWith("McpResult [code=1"));
        // the console rolls back a TCC transaction left preparing after its try
        TCCSession session = DtxFactory.createTCC(TCC);
        session.begin();
        String preparing = xid();
        session.doTry("dtxtest", "demo", "StockService", new Bill("c2" + RUN));
        RequestContext.get().setTccTransactionId(null);
        // Rolls back a TCC transaction left preparing after its try, then waits for status 5 and
        // the cancel step.
        assertTrue(new TxDispatchServiceImpl().prepareTimeoutRollback(Arrays.asList(preparing)).getErrTxList().isEmpty());
        assertTrue(Await.until(() -> status(preparing) == 5, 10000));
        assertEquals(Arrays.asList("cancel", "try"), steps("c2" + RUN));
    }

    @Test
    void nestedBeginIsRefused() {
        TCCSession session = DtxFactory.createTCC(TCC);
        // A preset transaction id makes begin see an outer transaction; finally clears it so later
        // tests can begin.
        RequestContext.get().setTccTransactionId("outer");
        try {
            BeginDtxException e = assertThrows(BeginDtxException.class, session::begin);
            assertEquals("bos.kdtx.nested.notsupport", e.getErrorCode().getCode());
        } finally {
            RequestContext.get().setTccTransactionId(null);
        }
        // a scene the coordinator does not know
        BeginDtxException e = assertThrows(BeginDtxException.class, DtxFactory.createTCC("none_" + RUN)::begin);
        assertTrue(e.getCause().getCause() instanceof TxBeginException, e.toString());
        assertNull(xid());
    }
}
