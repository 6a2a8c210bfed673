/*
 * Keeps the thread's transaction as a chain of TXContext objects in a thread-local, where each new
 * context links to its parent. Every begin method goes through declareBegin, which either adds a
 * reference to the current context or pushes a new one. TXHandle.close calls doEnd, which pops
 * back to the parent that TXContext.end returns. Connection requests are served by the current
 * context, or, when none is active, by an implicit NOT_SUPPORTED context kept per thread in a
 * separate holder. checkLeak unwinds any contexts left open and reports the explicit ones.
 */
package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.transaction.XDBTransactionHook;

public final class TX {

    private static final String IMPLICIT_TRANSACTION_TAG = "Implicit-transaction";
    private static final String MOCKALONE_TRANSACTION_TAG = "Alone-transaction";
    private static final String NONAME_TRANSACTION_TAG = "noname";

    /**
     * Exception of the current request as set through setResponseException; checkLeak attaches it
     * as the cause of a leak error.
     */
    private final static ThreadLocal<Throwable> thException = ThreadLocals.create();
    /**
     * Innermost active context of the thread; declareBegin sets it and doEnd replaces it with the
     * parent returned by end, or clears it.
     */
    private final static ThreadLocal<TXContext> tx_holder = new ThreadLocal<>();
    /**
     * Implicit context created by getCurrentOrCreateImplicitTXContext the first time a thread asks
     * outside a transaction, then reused.
     */
    private final static ThreadLocal<TXContext> out_tx_holder = ThreadLocals.create();

    /**
     * Every context built by __getAloneConnection is added here, so the thread keeps track of
     * them.
     */
    private final static ThreadLocal<MockAloneContexts> mockalone_tx_holder = ThreadLocals
            .create(() -> new MockAloneContexts());

    /**
     * An unset value reads as false in __isCrossCallerHasTransaction.
     */
    private final static ThreadLocal<Boolean> th_cross_caller_has_transaction = new ThreadLocal<>();

    /**
     * Instance with nothing overridden; __setDataSourceProvider can replace it for all later
     * connection requests.
     */
    private static DataSourceInfoProvider dsProvider = new DataSourceInfoProvider() {
    };

    // db.check_cross_trans 是否检查跨节点事务
    private static final String CHECK_CROSS_TRANS = "db.check_cross_trans";

    /**
     * Starts false and follows the db.check_cross_trans setting through the observer; when true, a
     * REQUIRED begin fails if a cross-node caller already holds a transaction.
     */
    private static boolean checkCrossTrans = false;

    static {
        ConfigurationUtil.observeBoolean(CHECK_CROSS_TRANS, checkCrossTrans, b -> checkCrossTrans = b);
    }

    @SuppressWarnings("unused")
    public static void __setDataSourceProvider(DataSourceInfoProvider dsProvider) {
        TX.dsProvider = dsProvider;
    }

    @SuppressWarnings("resource")
    @Deprecated
    public static Connection getConnection(String routeKey, boolean requestForReadOnly) {
        // Unlike __getConnection, the deprecated variants turn auto-commit off even when no
        // transaction is active.
        DelegateConnection con = (DelegateConnection) __getConnection(routeKey, requestForReadOnly);
        try {
            con.__setAutoCommit(false);
            return con;/* don't close DelegateConnection */
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    @SuppressWarnings("resource")
    @Deprecated
    public static Connection getConnection(String routeKey, boolean requestForReadOnly, String... useTables) {
        DelegateConnection con = (DelegateConnection) __getConnection(routeKey, requestForReadOnly, useTables);
        try {
            con.__setAutoCommit(false);
            return con;/* don't close DelegateConnection */
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    @SuppressWarnings("resource")
    @Deprecated
    public static Connection getConnection(String routeKey, boolean requestForReadOnly, String mainTable, String... useTables) {
        DelegateConnection con = (DelegateConnection) __getConnection(routeKey, requestForReadOnly, mainTable, useTables);
        try {
            con.__setAutoCommit(false);
            return con;/* don't close DelegateConnection */
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    private static final String[] empty_strings = new String[0];

    @SuppressWarnings("resource")
    public static Connection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean requestForReadOnly) {
        // The WriteArchiveContext is open only while the connection is fetched and is closed
        // before the connection is returned.
        try (WriteArchiveContext ctx = WriteArchiveContext.create(routeKey)) {
            return __getConnection(routeKey, requestForReadOnly, empty_strings);
        }
    }

    public static Connection __getConnection(String routeKey, boolean requestForReadOnly) {
        return __getConnection(routeKey, requestForReadOnly, empty_strings);
    }

    public static Connection __getConnection(String routeKey, boolean requestForReadOnly, String... useTables) {
        // The first listed table becomes the main table, and the full array, main table included,
        // is still passed as useTables. For {t1, t2}, t1 is the main table; with none, mainTable
        // is null.
        if (useTables != null && useTables.length > 0)
            return __getConnection(routeKey, requestForReadOnly, useTables[0], useTables);
        else
            return __getConnection(routeKey, requestForReadOnly, null, useTables);
    }

    @SuppressWarnings("resource")
    public static Connection __getConnection(String routeKey, boolean requestForReadOnly, String mainTable,
                                             String... useTables) {
        RequestContextInfo rc = RequestContextInfo.get();
        String accountId = rc.getAccountId();

        TXContext ctx = getCurrentOrCreateImplicitTXContext();
        DelegateConnection con = ctx.getConnection(rc.getTenantId(), routeKey, accountId, requestForReadOnly,
                ThreadReadWriteContext.getCurrentSplittingReadWriteMode(), dsProvider, mainTable, useTables);
        try {
            // Inside a transaction a connection still in auto-commit mode is switched off, so its
            // statements join the transaction; the implicit context's connections keep their mode.
            if (ctx.isInTX() && con.getAutoCommit()) {
                con.__setAutoCommit(false);
            }
            return con;
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    public static Connection __getAloneConnection(String routeKey, boolean requestForReadOnly, String mainTable,
                                                  String... useTables) {
        // Builds a separate NOT_SUPPORTED context with no parent, so the connection is not tied to
        // the thread's current context in tx_holder.
        TXContext mockCTX = new TXContext(Propagation.NOT_SUPPORTED, null, MOCKALONE_TRANSACTION_TAG, true);
        RequestContextInfo rc = RequestContextInfo.get();
        String accountId = rc.getAccountId();
        // The finally records the context even when getConnection throws.
        try {
            return mockCTX.getConnection(rc.getTenantId(), routeKey, accountId, requestForReadOnly,
                    ThreadReadWriteContext.getCurrentSplittingReadWriteMode(), dsProvider, mainTable, useTables);
        } finally {
            // keep track of the alone context in the current thread
            mockalone_tx_holder.get().add(mockCTX);
        }
    }

    // without a current transaction, falls back to a per-thread implicit non-transactional context
    private static TXContext getCurrentOrCreateImplicitTXContext() {
        TXContext ctx = tx_holder.get();
        if (ctx == null) {
            ctx = out_tx_holder.get();
            if (ctx == null) {
                ctx = new TXContext(Propagation.NOT_SUPPORTED, null, IMPLICIT_TRANSACTION_TAG, true);
                out_tx_holder.set(ctx);
            }
        }
        return ctx;
    }

    public static boolean __canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId,
                                                 String... useTables) {
        // Returns false without creating any context when splitting read is disabled.
        if (SplittingReadConfig.isSplittingReadEnable()) {
            TXContext ctx = getCurrentOrCreateImplicitTXContext();
            return ctx.canQueryOnReadOnlyDB(tenantId, routeKey, accountId, dsProvider, useTables);
        }
        return false;
    }

    public static void __setRouteForceMaster(String routeKey) {
        // Opens a writable connection only to learn its resolved route key, then marks that route
        // master-only on the current or implicit context. Try-with-resources closes the connection
        // right after.
        try (DelegateConnection con = (DelegateConnection) __getConnectionSkipWriteArchiveCheck(routeKey, false)) {
            String rw_routeKey = con.getDBConfig().getRouteKey();
            getCurrentOrCreateImplicitTXContext().setRouteForceMaster(rw_routeKey);
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    @Deprecated
    public static void begin() {
        beginRequired();
    }

    @Deprecated
    public static TXHandle beginNew() {
        return beginNew(NONAME_TRANSACTION_TAG);
    }

    @Deprecated
    public static TXHandle beginNew(String tag) {
        return declareBegin(Propagation.REQUIRES_NEW, tag);
    }

    public static TXHandle requiresNew() {
        return requiresNew(NONAME_TRANSACTION_TAG);
    }

    public static TXHandle requiresNew(String tag) {
        return declareBegin(Propagation.REQUIRES_NEW, tag);
    }

    @Deprecated
    public static TXHandle beginRequired() {
        return beginRequired(NONAME_TRANSACTION_TAG);
    }

    @Deprecated
    public static TXHandle beginRequired(String tag) {
        return declareBegin(Propagation.REQUIRED, tag);
    }

    public static TXHandle required() {
        return required(NONAME_TRANSACTION_TAG);
    }

    public static TXHandle required(String tag) {
        return declareBegin(Propagation.REQUIRED, tag);
    }

    @Deprecated
    public static TXHandle beginNotSupported() {
        return beginNotSupported(NONAME_TRANSACTION_TAG);
    }

    @Deprecated
    public static TXHandle beginNotSupported(String tag) {
        return declareBegin(Propagation.NOT_SUPPORTED, tag);
    }

    public static TXHandle notSupported() {
        return notSupported(NONAME_TRANSACTION_TAG);
    }

    public static TXHandle notSupported(String tag) {
        return declareBegin(Propagation.NOT_SUPPORTED, tag);
    }

    public static TXHandle nested() {
        return nested(NONAME_TRANSACTION_TAG);
    }

    public static TXHandle nested(String tag) {
        return declareBegin(Propagation.NESTED, tag);
    }

    private static TXHandle declareBegin(Propagation propagation, String tag) {
        // When XDBExternal reports not-supported-always, every begin is treated as NOT_SUPPORTED.
        if (propagation != Propagation.NOT_SUPPORTED && XDBExternal.isNotSupportedAlways()) {
            propagation = Propagation.NOT_SUPPORTED;
        }

        // Runs after the downgrade above, so a forced NOT_SUPPORTED never raises this exception.
        if (checkCrossTrans && propagation == Propagation.REQUIRED && __isCrossCallerHasTransaction()) {
            throw new CrossMicroServiceNodeTransactionException();
        }

        TXContext parent = tx_holder.get();
        if (parent != null) {// 外部已经有事务
            switch (propagation) {
                case REQUIRED: // 选择当前事务
                case SUPPORTS:
                    // REQUIRED and SUPPORTS join a transactional parent by raising its reference
                    // count, and the new handle passes itself to the context's setHandle. Under a
                    // NOT_SUPPORTED parent they fall through and push their own context.
                    if (parent.propagation() != Propagation.NOT_SUPPORTED) {
                        parent.incRefCount(tag);
                        return new TXHandle(parent);
                    }
                    break;
                case NOT_SUPPORTED:
                    // NOT_SUPPORTED joins only a NOT_SUPPORTED parent; inside a transaction it
                    // pushes its own non-transactional context.
                    if (parent.propagation() == Propagation.NOT_SUPPORTED) {
                        parent.incRefCount(tag);
                        return new TXHandle(parent);
                    }
                    break;
                // REQUIRES_NEW and NESTED always push a new context, still linked to the parent.
                // Without any parent, every mode, SUPPORTS included, pushes one.
                case REQUIRES_NEW: // 外部事务直接不用，重新创建
                    break;
                case NESTED:
                    break;
            }
        }

        TXContext tc = new TXContext(propagation, parent, tag, false);
        // Set before any listener is added, because addCommitListener resolves the context through
        // getCtx and would otherwise attach to the parent.
        tx_holder.set(tc);

        // For REQUIRES_NEW, a handler from DtxHandlerFactory, when one exists, is told of the
        // begin now and of commit, rollback and end through a listener on the new context.
        if (tc.propagation() == Propagation.REQUIRES_NEW) {
            DtxHandlerFactory dtxhFactory = DtxHandlerFactory.get();
            if (dtxhFactory != null) {
                DtxHandler dtxh = dtxhFactory.getDtxHandler();
                if (dtxh != null) {
                    dtxh.onTXBegin();
                    addCommitListener(new CommitListener() {
                        public void preCommit() {
                            dtxh.onTXCommit();
                        }

                        public void onEnded(boolean rollbacked) {
                            // onEnded runs in finally, so it still runs when onTXRollbacked
                            // throws.
                            try {
                                if (rollbacked) {
                                    dtxh.onTXRollbacked();
                                }
                            } finally {
                                dtxh.onEnded();
                            }
                        }
                    });
                }
            }
        }

        // The XDB hooks fire only for the root of a context chain and only with XDB enabled. The
        // hook is initialized on first use with a supplier of the current transaction-manager root
        // id, or -1 when the thread has no context.
        if (tc == tc.getTransRoot() && DB.isXDBEnable()) {
            if (!XDBTransactionHook.isInited()) {
                // 初始化XDB的事务钩子
                XDBTransactionHook.init(() -> {
                    TXContext tx = __getTXContext();
                    if (tx != null) {
                        return tx.__peekTMRoot().id();
                    }
                    return -1L;
                });
            }
            XDBTransactionHook.fireOnBegin();
            addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    XDBTransactionHook.fireOnBeforeEnd(false);
                }

                @Override
                public void onRollbacked() {
                    XDBTransactionHook.fireOnBeforeEnd(true);
                }

                @Override
                public void onEnded(boolean rollbacked) {
                    XDBTransactionHook.fireOnAfterEnd(rollbacked);
                }
            });
        }
        return new TXHandle(tc);
    }

    public static TXHandle __getTransRootTXHandle() {
        // Outside a transaction getCtx throws IllegalStateException.
        return getCtx().getTransRoot().getHandle();
    }

    @Deprecated
    public static void markRollback() {
        doMarkRollback();
    }

    static void doMarkRollback() {
        // Outside a transaction this silently does nothing, whereas doEnd throws.
        TXContext cur = tx_holder.get();
        if (cur != null) {
            cur.setRollback(true);
        }
    }

    @Deprecated
    public static void end() {
        doEnd();
    }

    static void doEnd() {
        TXContext cur = getCtx();
        Pair<TXContext, RuntimeException> ret = cur.end();
        // A null result leaves tx_holder unchanged. Otherwise the parent is restored before any
        // error is rethrown, so even a failed end pops the context, and onEnded runs only when end
        // reported no error.
        if (ret != null) {
            TXContext parent = ret.getKey();
            if (parent == null) {
                tx_holder.remove();
            } else {
                tx_holder.set(parent);
            }
            if (ret.getValue() != null)
                throw ret.getValue();
            cur.onEnded();
        }
    }

    public static boolean inTX() {
        // No current context counts as outside a transaction, while a SUPPORTS context counts as
        // inside.
        return getPropagation() != Propagation.NOT_SUPPORTED;
    }

    public static Propagation getPropagation() {
        TXContext cur = tx_holder.get();
        return cur == null ? Propagation.NOT_SUPPORTED : cur.propagation();
    }

    static TXContext getCtx() {
        TXContext cur = tx_holder.get();
        if (cur == null) {
            throw new IllegalStateException("No transaction exists(ensure call begin before).");
        }
        return cur;
    }

    public static TXContext __getTXContext() {
        // Unlike getCtx, this falls back to the implicit context and returns null when neither
        // exists.
        TXContext cur = tx_holder.get();
        if (cur == null) {
            cur = out_tx_holder.get();
        }
        return cur;
    }

    public static void checkLeak() {
        checkLeak(getResponseException());
    }

    public static void __checkMultiDBWrited() {
        getCtx().checkMultiDBWrited();
    }

    @SuppressWarnings("unused")
    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean b) {
        TXContext.setIgnoreCheckThreadGetMaxConnectionCount(b);
    }

    private static void checkLeak(Throwable throwException) {
        // Ends every context left on the thread, innermost first, and counts only the explicit
        // ones. If any were open, a transactionLeak KDException lists them, with the response
        // exception, unwrapped from InvocationTargetException, as its cause when one was set.
        TXContext cur = tx_holder.get();
        if (cur != null) {
            List<String> txStacks = new LinkedList<>();
            int count = 0;
            while (cur != null) {
                if (!cur.isImplicitTX()) {
                    count++;
                    txStacks.add(cur.toString());
                }
                doEnd();
                cur = tx_holder.get();
            }
            tx_holder.remove();
            if (count > 0) {
                String msg = Resources.get("bos-dbengine", "TX_0", "检测到事务未end ",
                        new Object[0]) + count + Resources.get("bos-dbengine", "TX_1", "次:\r\n",
                        new Object[0]) + txStacks;
                if (throwException == null) {
                    throw new KDException(BosErrorCode.transactionLeak, msg);
                } else {
                    // unwrap the target exception of a reflective call
                    if (throwException instanceof InvocationTargetException) {
                        throwException = ((InvocationTargetException) throwException).getTargetException();
                    }
                    throw new KDException(throwException, BosErrorCode.transactionLeak, msg);
                }
            }
        }
    }

    public static void addCommitListener(CommitListener cl) {
        // Throws outside a transaction, since getCtx finds no context.
        getCtx().addCommitListener(cl);
    }

    public static Throwable getResponseException() {
        return thException.get();
    }

    public static void setResponseException(Throwable responseException) {
        thException.set(responseException);
    }

    public static TXStat getStat() {
        return getCtx().getStat();
    }

    public static String getWrittenRouteKey() {
        TXContext cur = tx_holder.get();
        // Returns null outside a transaction instead of throwing.
        return cur == null ? null : cur.getWrittenRouteKey();
    }

    /**
     * 设置当前线程里是否有跨节点调用有事务
     */
    public static void __setCrossCallerHasTransaction(boolean b) {
        th_cross_caller_has_transaction.set(b);
    }

    /**
     * 判断当前线程里是否有跨节点调用有事务
     */
    public static boolean __isCrossCallerHasTransaction() {
        Boolean b = th_cross_caller_has_transaction.get();
        // A null entry, meaning never set on this thread, counts as false.
        return b != null && b;
    }
}
