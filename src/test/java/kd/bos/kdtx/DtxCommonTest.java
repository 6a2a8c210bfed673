/*
 * Tests the distributed-transaction common layer without a coordinator. Before each test,
 * ServiceLookup is replaced by a lookup that returns one of two in-memory stubs: one for
 * transaction dispatch and one for branch dispatch. The stubs record each call in calls and throw
 * the next exception queued in failures. Invokers from InvokerFactory and BranchInvoker run
 * against these stubs. The number of recorded calls shows how often an invocation was tried, and
 * the assertions show which failures are retried, wrapped, rethrown or swallowed. Each test begins
 * with a fresh request context holding a random transaction id. tearDown clears the lookup,
 * DtxContext and RequestContext, so thread state does not carry over.
 */
package kd.bos.kdtx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.*;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.entity.*;
import kd.bos.kdtx.common.exception.*;
import kd.bos.kdtx.common.invoke.BranchInvoker;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.testsupport.TestZooKeeper;

/** The common layer of the distributed transactions: dispatch through the invokers, error codes, state rules, serialization. */
class DtxCommonTest {

    /**
     * One entry per stub call, in call order; tests count the entries to see how many attempts an
     * invoker made.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Exceptions queued for the stubs: each stub call that reaches fail() consumes at most one, so
     * queuing two makes two consecutive attempts fail.
     */
    private final Deque<Exception> failures = new ArrayDeque<>();

    private void fail() throws Exception {
        // With nothing queued, the call succeeds.
        if (!failures.isEmpty()) {
            throw failures.pop();
        }
    }

    /**
     * Branch stub. prepare records the factory, resource and paras; commit records the resource
     * and returns "done" on success; rollback and manualCompensate never record or fail.
     */
    private final DtxBranchDispatchService branch = new DtxBranchDispatchService() {
        public void prepare(String appServiceFactory, String resourceName, Object... paras) throws Exception {
            calls.add("prepare " + appServiceFactory + " " + resourceName + " " + Arrays.toString(paras));
            fail();
        }
        public Object commit(String appServiceFactory, String resourceName, Object... paras) throws Exception {
            calls.add("commit " + resourceName);
            fail();
            return "done";
        }
        public void rollback(String appServiceFactory, String resourceName, Object... paras) {
        }
        public McpResult manualCompensate(String pluginAddress, String paramType, String param) {
            return null;
        }
    };

    /**
     * Transaction stub. begin records code, type, business type and ids; branchRegister records
     * but never consumes a failure; rollback and the queries do nothing.
     */
    private final DtxTxDispatchService tx = new DtxTxDispatchService() {
        public void begin(String code, String txType, TxBusinessInfo info) throws Exception {
            calls.add("begin " + code + " " + txType + " " + info.getFbusinessType() + info.getBusinessIds());
            fail();
        }
        public void commit(boolean async) throws Exception {
            calls.add("commit " + async);
            fail();
        }
        public void rollback(boolean async) {
        }
        public void branchRegister(BranchActionParam param) {
            calls.add("register " + param.getTxCode() + " " + param.getResource() + " " + param.getParas());
        }
        public void branchReport(BranchActionParam param) throws Exception {
            calls.add("report");
            fail();
        }
        public List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam listTxInfoParam) {
            return null;
        }
        public TxBusinessInfo queryTxBusinessInfo(String businessType, List<String> ids) {
            return null;
        }
    };

    @BeforeAll
    static void logConfig() throws Exception {
        TestZooKeeper.start();
    }

    @BeforeEach
    void setUp() {
        RequestContext.create().setTccTransactionId("xid-" + UUID.randomUUID());
        ServiceLookup.setImpl(new kd.bos.mservice.spi.rpc.MServiceLookup() {
            @SuppressWarnings("unchecked")
            public <T> T lookup(Class<T> type, String appId) {
                // The appId is ignored and the stub is chosen by type alone: DtxTxDispatchService
                // gets tx, and every other type gets branch.
                return (T) (type == DtxTxDispatchService.class ? tx : branch);
            }
        });
    }

    @AfterEach
    void tearDown() {
        ServiceLookup.setImpl(null);
        DtxContext.remove();
        RequestContext.set(null);
    }

    private static DtxParas paras() {
        // Cloud "fi" and app "ap" are what the branch invoker turns into the factory name
        // "kd.fi.ap.servicehelper.ServiceFactory", as the first test asserts. Param type and param
        // are passed on as the paras.
        DtxParas p = new DtxParas();
        p.setCloudId("fi");
        p.setAppId("ap");
        p.setResource("PayService");
        p.setParamType("java.util.HashMap");
        p.setParam("{\"a\":1}");
        return p;
    }

    @Test
    void branchDispatchReachesTheAppServiceFactory() throws Exception {
        // prepare yields null, and branch commit passes the stub's return value through.
        assertNull(InvokerFactory.getTCCInvoker(InvokeType.PREPARE).doInvoke(paras()));
        assertEquals("prepare kd.fi.ap.servicehelper.ServiceFactory PayService [java.util.HashMap, {\"a\":1}]", calls.get(0));
        assertEquals("done", InvokerFactory.getTCCInvoker(InvokeType.BRANCH_COMMIT).doInvoke(paras()));
    }

    @Test
    void branchFailuresAreNotRetriedPastTheirCount() {
        // prepare has no local retries by default: one failure ends the call
        failures.add(new RuntimeException("down"));
        // With one queued failure, the original exception is kept as the cause of the
        // KdtxException.
        KdtxException e = assertThrows(KdtxException.class, () -> InvokerFactory.getTCCInvoker(InvokeType.PREPARE).doInvoke(paras()));
        assertEquals("down", e.getCause().getMessage());
        assertEquals(1, calls.size());
        // a NoRetryException two causes deep also stops at once
        failures.add(new RuntimeException(new RuntimeException(new NoRetryException("stop"))));
        // Even though 3 retries are allowed, a NoRetryException nested two causes deep ends the
        // call after one attempt, so calls grows from 1 to 2.
        assertThrows(KdtxException.class, () -> new BranchInvoker(InvokeType.PREPARE, 3).doInvoke(paras()));
        assertEquals(2, calls.size());
        // A transaction-level type such as TX_BEGIN is refused when building a BranchInvoker.
        assertThrows(KdtxException.class, () -> new BranchInvoker(InvokeType.TX_BEGIN, 0));
    }

    @Test
    void txBeginAndRegisterCarryTheContext() throws Exception {
        DtxContext.setTxCode("pay");
        // The EC code, passed as a string, appears in the recorded begin as "1".
        DtxContext.setTxType(Integer.toString(DtxType.EC.getCode()));
        DtxContext.setBusinessType("bill");
        DtxContext.setBusinessIds(Arrays.asList("1", "2"));
        // One queued failure makes begin fail once; the expected two identical records show that
        // the invoker retried it.
        failures.add(new RuntimeException("once"));
        InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(null);
        assertEquals(Arrays.asList("begin pay 1 bill[1, 2]", "begin pay 1 bill[1, 2]"), calls);
        InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REGISTER).doInvoke(paras());
        // register sends the DtxParas serialized to JSON, starting with its cloudId, together with
        // the transaction code from DtxContext.
        assertTrue(calls.get(2).startsWith("register pay PayService {\"cloudId\":\"fi\""), calls.get(2));
        // Without paras, branch register fails.
        assertThrows(KdtxException.class, () -> InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REGISTER).doInvoke(null));
    }

    @Test
    void txErrorPaths() throws Exception {
        // a failed commit reported by the coordinator ends the call without retry
        failures.add(new RuntimeException(new TxCommitFailException("branch failed")));
        // A TxCommitFailException one cause deep makes commit return null after a single attempt.
        assertNull(InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(null));
        assertEquals(1, calls.size());
        // a begin failure is thrown as it is
        TxBeginException begin = new TxBeginException(DtxErrorCodeConstants.TXCODE_EMPTY);
        failures.add(begin);
        // The very same exception instance reaches the caller, unwrapped.
        assertSame(begin, assertThrows(TxBeginException.class, () -> InvokerFactory.getTCCInvoker(InvokeType.TX_BEGIN).doInvoke(null)));
        // a branch register refusal becomes a KdtxException
        failures.add(new RuntimeException(new BranchRegisterException("refused")));
        // The BranchRegisterException consumes one queued failure and comes out wrapped in a
        // KdtxException.
        assertThrows(KdtxException.class, () -> InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(null));
        // other failures are retried (commit: 1 retry), then thrown
        failures.add(new RuntimeException("a"));
        failures.add(new RuntimeException("b"));
        // Cleared here, so the count covers this commit alone: one try plus one retry makes 2.
        calls.clear();
        assertThrows(KdtxException.class, () -> InvokerFactory.getTCCInvoker(InvokeType.TX_COMMIT).doInvoke(null));
        assertEquals(2, calls.size());
        // a failed report never fails the business call
        failures.add(new RuntimeException("report down"));
        // The queued failure is consumed, yet the report call returns null instead of throwing.
        assertNull(InvokerFactory.getTCCInvoker(InvokeType.BRANCH_REPORT).doInvoke(paras()));
    }

    @Test
    void errorCodes() {
        KdtxException e = new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        // The message puts code and text in brackets after a leading space.
        assertEquals(" [errorCode: bos.kdtx.xid.empty , errorMessage: xid is empty]", e.getMessage());
        assertEquals("bos.kdtx.xid.empty", e.getErrorCode().getCode());
        // A KdtxException built from a plain message has no error code.
        assertNull(new KdtxException("plain").getErrorCode());
        assertSame(DtxErrorCodeConstants.SESSION_EMPTY, DtxErrorCodeConstants.valueOfCode("bos.kdtx.session.empty"));
        assertNull(DtxErrorCodeConstants.valueOfCode("bos.kdtx.none"));
    }

    @Test
    void statusRules() {
        TxInfo info = new TxInfo();
        // Status code 6 maps to ROLLBACK_FAILED.
        info.setFtransStatus(6);
        assertSame(GlobalTxStatus.ROLLBACK_FAILED, info.getFtransStatus());
        // Unknown codes differ by enum: GlobalTxStatus returns null, while BranchStatus and
        // InvokeType throw IllegalArgumentException.
        assertNull(GlobalTxStatus.get(99));
        assertSame(BranchStatus.COMMIT_FAILED, BranchStatus.get(7));
        assertThrows(IllegalArgumentException.class, () -> BranchStatus.get(8));
        assertThrows(IllegalArgumentException.class, () -> InvokeType.get(9));
        // BRANCH_REPORT counts as a transaction-level type, not a branch type.
        assertTrue(InvokeType.isTxType(InvokeType.BRANCH_REPORT) && !InvokeType.isBranchType(InvokeType.BRANCH_REPORT));
    }

    @Test
    void contextStaysOnItsThread() throws Exception {
        DtxContext.setTxCode("mine");
        DtxContext.setAsyncCommit(true);
        String[] seen = new String[1];
        // The other thread sees neither value, and string concatenation turns null and false into
        // "nullfalse"; this shows the context is held per thread.
        Thread t = new Thread(() -> seen[0] = DtxContext.getTxCode() + DtxContext.getAsyncCommit());
        t.start();
        t.join();
        assertEquals("nullfalse", seen[0]);
        DtxContext.remove();
        assertNull(DtxContext.getTxCode());
    }

    @Test
    void requestsSerialize() throws Exception {
        Map<String, Object> biz = new HashMap<>();
        biz.put("billNo", "P-1");
        // JsonUtils output must read back into an equal map through Jackson.
        assertEquals(biz, new ObjectMapper().readValue(JsonUtils.getParasStr(biz), HashMap.class));
        ListTxInfoParam p = new ListTxInfoParam();
        // Set as a number; after Java serialization the copy reports it only through
        // getStrTxSceneId as "42", while the numeric getter returns 0.
        p.setTxSceneId(42);
        p.setTxListType(TxListType.EXCEPTION_TX_TO_HANDLE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(p);
        }
        ListTxInfoParam back = (ListTxInfoParam) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("42", back.getStrTxSceneId());
        assertEquals(0, back.getTxSceneId());
        assertSame(TxListType.EXCEPTION_TX_TO_HANDLE, back.getTxListType());
    }
}
