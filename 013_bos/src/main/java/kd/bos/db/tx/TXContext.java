/*
 * Tracks one level of a thread's transaction scope and carries out connection handout, commit,
 * rollback and listener callbacks for it. Contexts chain to a parent. The nearest ancestor-or-self
 * with REQUIRES_NEW or NOT_SUPPORTED propagation, or else the topmost context, is the root. Every
 * context under a root shares its TransactionManager map, forced-master route set and
 * TransactionTree. getConnection resolves archive and shared routes, then asks a per
 * tenant/account/route TransactionManager for a read-write or read-only connection. end and close
 * count down references; at zero, NESTED contexts work through savepoints, while the root commits
 * or rolls back every written connection, closes them and fires CommitListener callbacks.
 */
package kd.bos.db.tx;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.Resources;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.UnmodifiableArchiveDataException;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.SplittingReadWriteMode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.datasource.DBType;

public final class TXContext implements AutoCloseable {
    private static Log logger = LogFactory.getLog(TXContext.class);
    /**
     * Per-thread number of getConnection calls made so far, raised only while
     * getMaxConnectionCount is positive and the thread is not exempted.
     */
    private static final ThreadLocal<AtomicInteger> thGetConnectionCount = ThreadLocals.create(() -> {
        return new AtomicInteger();
    });
    /**
     * Source of the id of each context, unique within the JVM because it is a shared atomic
     * counter.
     */
    private static final AtomicLong idseq = new AtomicLong();
    /**
     * Per-thread exemption from the getMaxConnectionCount limit, toggled through
     * setIgnoreCheckThreadGetMaxConnectionCount.
     */
    private static final ThreadLocal<Boolean> thIgnoreCheckThreadGetMaxConnectionCount = ThreadLocals.create(() -> {
        return Boolean.FALSE;
    });
    /**
     * Zero or less turns the per-thread connection limit off; the static block keeps this and the
     * two flags below in step with configuration.
     */
    private static int getMaxConnectionCount = 0;
    private static boolean log_stack = false;
    private static boolean logSetRollback = false;
    /**
     * One TXStat is shared down a whole parent chain: only a context without a parent creates one,
     * and each child reuses its parent's.
     */
    private final TXStat txStat;
    /**
     * Filled only when log_stack is on at construction; toString appends it.
     */
    private String txStack;
    /**
     * Thread name, time and stack trace of the failure caught in commit, appended by toString.
     */
    private String endError;
    private final Propagation propagation;
    private final TXContext parent;
    /**
     * May be this context itself; the constructor uses this identity test to decide whether to
     * create or share tmMap, forceMasterRouteSet and transactionTree.
     */
    private final TXContext transRootCtx;
    private final Set<String> forceMasterRouteSet;
    private final TransactionTree transactionTree;
    /**
     * Set when commit runs with commitCurrent false; from then on end returns the parent without
     * committing again.
     */
    private boolean ended;
    /**
     * Set by end on non-nested contexts before committing; TransactionManager.checkHalt reads the
     * root's flag and refuses new connections once it is set.
     */
    private boolean halt;
    private TXHandle handle;
    private final long id;
    private String tag;
    /**
     * Stack of tags kept by incRefCount and popped by decRefCount; stays null until the first
     * incRefCount.
     */
    private LinkedList<String> refTags;
    /**
     * Starts at 1; incRefCount raises it and end lowers it, and only the call that brings it to
     * zero finishes the context.
     */
    private int refCount;
    /**
     * Keyed by tenantId#accountId#routeKey; for non-root contexts this is the root's map, so every
     * TransactionManager of a transaction lives in one place.
     */
    private final Map<String, TXContext.TransactionManager> tmMap;
    /**
     * Whether this context takes part in a transaction; commit uses a plain commit-and-close path
     * when it is false.
     */
    private boolean inTX;
    private boolean isImplicitTX;
    private final String accountId;
    private static final String trace_endTX = "endTX";
    /**
     * Text included in the message built by checkMultiDBWrited.
     */
    private static final String tip = "\nNot allowed to write multiple databases in the same transaction: ";

    static void setIgnoreCheckThreadGetMaxConnectionCount(boolean b) {
        thIgnoreCheckThreadGetMaxConnectionCount.set(b);
    }

    TXContext(Propagation propagation, TXContext parent, String tag, boolean isImplicitTX) {
        this.ended = false;
        this.halt = false;
        this.refCount = 1;
        this.accountId = RequestContextInfo.get().getAccountId();
        this.id = idseq.incrementAndGet();
        // A REQUIRED or NESTED context with no transaction above it is promoted to REQUIRES_NEW,
        // so it becomes its own root. For example, a NESTED context whose parent is NOT_SUPPORTED
        // has nothing to nest in and starts a new transaction.
        if ((parent == null || parent.propagation == Propagation.NOT_SUPPORTED) && (propagation == Propagation.REQUIRED || propagation == Propagation.NESTED)) {
            propagation = Propagation.REQUIRES_NEW;
        }

        this.propagation = propagation;
        this.parent = parent;
        this.isImplicitTX = isImplicitTX;
        // peekTMRoot reads this.propagation and this.parent, so both must already be assigned.
        this.transRootCtx = this.peekTMRoot();
        boolean currentIsRoot = this.transRootCtx == this;
        this.tmMap = currentIsRoot ? new HashMap() : this.transRootCtx.tmMap;
        this.forceMasterRouteSet = currentIsRoot ? new HashSet() : this.transRootCtx.forceMasterRouteSet;
        this.transactionTree = currentIsRoot ? new TXContext.TransactionTree(this) : this.transRootCtx.transactionTree;
        this.tag = tag;
        this.txStat = parent == null ? new TXStat() : parent.txStat;
        // Only a root that is not an implicit transaction is reported to txStat as an explicit
        // root.
        this.txStat.enter(this.id, currentIsRoot && !isImplicitTX);
        // NOT_SUPPORTED falls through to the default break; SUPPORTS copies the parent's inTX, or
        // false without a parent.
        switch(propagation) {
            case REQUIRED:
            case REQUIRES_NEW:
            case NESTED:
                this.inTX = true;
                break;
            case NOT_SUPPORTED:
                this.inTX = false;
            default:
                break;
            case SUPPORTS:
                this.inTX = parent != null ? parent.inTX : false;
        }

        // Non-root contexts are hooked into the shared tree: a NESTED one gets its own node, and
        // any other one resolves to its nearest NESTED ancestor's node or the root node.
        if (!currentIsRoot) {
            TXContext.TransactionTreeNode node = this.transactionTree.addChildren(this);
            // A savepoint is taken only if some connection of this transaction has already
            // written. Without one, a nested rollback in commit falls back to a full rollback of
            // the connection.
            if (propagation == Propagation.NESTED) {
                DelegateConnection writtenConnection = node.ctx.getWrittenConnection();
                if (writtenConnection != null) {
                    try {
                        this.transactionTree.savepoint = writtenConnection.setSavepoint();
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[]{e.getMessage()});
                    }
                }
            }
        }

        // Captures the creating thread and stack so toString can show where a leaked or misused
        // context was opened.
        if (log_stack) {
            StringWriter sw = new StringWriter();
            sw.append("///").append(Thread.currentThread().getName()).append('#').append((new Date()).toString()).append('#');
            (new Exception()).printStackTrace(new PrintWriter(sw));
            sw.append("///");
            this.txStack = sw.toString();
        }

    }

    String getAccountId() {
        return this.accountId;
    }

    TXContext getTransRoot() {
        return this.transRootCtx;
    }

    boolean isImplicitTX() {
        return this.isImplicitTX;
    }

    boolean isInTX() {
        return this.inTX;
    }

    /**
     * Marks the status node (this NESTED context's node, or else the nearest NESTED ancestor's
     * node or the root node) and all nodes nested below it. Rolling back a scope therefore also
     * rolls back every scope nested inside it, and contexts sharing that node see the same flag.
     */
    void setRollback(boolean rollback) {
        this.setRollback(this.transactionTree.getStatusRootNode(this), rollback);
        if (logSetRollback) {
            logger.error(new Exception("[Trace] logSetRollback"));
        }

    }

    /**
     * Depth-first recursion over node.children; nodes above the starting node are left unchanged.
     */
    private void setRollback(TXContext.TransactionTreeNode node, boolean rollback) {
        node.rollback = rollback;
        if (!node.children.isEmpty()) {
            Iterator<TXContext.TransactionTreeNode> iter = node.children.iterator();

            while(iter.hasNext()) {
                this.setRollback(iter.next(), rollback);
            }
        }

    }

    /**
     * Reads the flag from the same status node that setRollback marks, so a REQUIRED child and its
     * enclosing scope report the same value.
     */
    public boolean isRollback() {
        return this.transactionTree.getStatusRootNode(this).rollback;
    }

    /**
     * Listeners attach to the status node, not the context, so they fire when the root walks the
     * tree in commit and onEnded.
     */
    void addCommitListener(CommitListener cl) {
        this.transactionTree.getStatusRootNode(this).clList.add(cl);
    }

    /**
     * Lowercased to match the lowercased route keys that getConnection compares against
     * tm.rw_routeKey.
     */
    void setRouteForceMaster(String routeKey) {
        this.forceMasterRouteSet.add(routeKey.toLowerCase());
    }

    /**
     * Walks the whole tree from the root in post-order, children before parents, skipping nodes
     * already marked done, and calls preCommit on each listener. A listener exception propagates
     * out and stops the walk.
     */
    private void preCommit() {
        Iterator nodeIter = this.getWalkTransactionNodes().iterator();

        while(true) {
            while(true) {
                TXContext.TransactionTreeNode node;
                do {
                    if (!nodeIter.hasNext()) {
                        return;
                    }

                    node = (TXContext.TransactionTreeNode)nodeIter.next();
                } while(node.done);

                if (!node.clList.isEmpty()) {
                    // With tracing of the endTX type on, each node's calls run inside a span that
                    // is closed even when a listener throws; a failure while closing is added as
                    // suppressed to the listener's exception.
                    if (Tracer.isTracing() && TraceConfig.isTypeEnable("endTX")) {
                        TraceSpan ts = Tracer.create("endTX", "preCommit");
                        Throwable error = null;

                        try {
                            Iterator clIter = node.clList.iterator();

                            while(clIter.hasNext()) {
                                CommitListener cl = (CommitListener)clIter.next();
                                cl.preCommit();
                            }
                        } catch (Throwable e) {
                            error = e;
                            throw e;
                        } finally {
                            if (ts != null) {
                                if (error != null) {
                                    try {
                                        ts.close();
                                    } catch (Throwable e2) {
                                        error.addSuppressed(e2);
                                    }
                                } else {
                                    ts.close();
                                }
                            }

                        }
                    } else {
                        for (CommitListener cl : node.clList) {
                            cl.preCommit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as preCommit but calls preRollback. It does not mark nodes done, so onRollbacked
     * still visits the same nodes afterwards.
     */
    private void preRollback() {
        Iterator nodeIter = this.getWalkTransactionNodes().iterator();

        while(true) {
            while(true) {
                TXContext.TransactionTreeNode node;
                do {
                    if (!nodeIter.hasNext()) {
                        return;
                    }

                    node = (TXContext.TransactionTreeNode)nodeIter.next();
                } while(node.done);

                if (!node.clList.isEmpty()) {
                    if (Tracer.isTracing() && TraceConfig.isTypeEnable("endTX")) {
                        TraceSpan ts = Tracer.create("endTX", "preRollback");
                        Throwable error = null;

                        try {
                            Iterator clIter = node.clList.iterator();

                            while(clIter.hasNext()) {
                                CommitListener cl = (CommitListener)clIter.next();
                                cl.preRollback();
                            }
                        } catch (Throwable e) {
                            error = e;
                            throw e;
                        } finally {
                            if (ts != null) {
                                if (error != null) {
                                    try {
                                        ts.close();
                                    } catch (Throwable e2) {
                                        error.addSuppressed(e2);
                                    }
                                } else {
                                    ts.close();
                                }
                            }

                        }
                    } else {
                        for (CommitListener cl : node.clList) {
                            cl.preRollback();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the connections have been rolled back. Every visited node is marked done,
     * including nodes without listeners, so later preCommit, preRollback, onCommitted and
     * onRollbacked passes skip it.
     */
    private void onRollbacked() {
        Iterator nodeIter = this.getWalkTransactionNodes().iterator();

        while(true) {
            while(nodeIter.hasNext()) {
                TXContext.TransactionTreeNode node = (TXContext.TransactionTreeNode)nodeIter.next();
                if (!node.done) {
                    if (!node.clList.isEmpty()) {
                        if (Tracer.isTracing() && TraceConfig.isTypeEnable("endTX")) {
                            TraceSpan ts = Tracer.create("endTX", "onRollbacked");
                            Throwable error = null;

                            try {
                                Iterator clIter = node.clList.iterator();

                                while(clIter.hasNext()) {
                                    CommitListener cl = (CommitListener)clIter.next();
                                    cl.onRollbacked();
                                }
                            } catch (Throwable e) {
                                error = e;
                                throw e;
                            } finally {
                                if (ts != null) {
                                    if (error != null) {
                                        try {
                                            ts.close();
                                        } catch (Throwable e2) {
                                            error.addSuppressed(e2);
                                        }
                                    } else {
                                        ts.close();
                                    }
                                }

                            }
                        } else {
                            for (CommitListener cl : node.clList) {
                                cl.onRollbacked();
                            }
                        }
                    }

                    node.done = true;
                }
            }

            return;
        }
    }

    /**
     * Counterpart of onRollbacked for the commit path: calls onCommitted on each listener of every
     * not-yet-done node in post-order, then marks the node done.
     */
    private void onCommitted() {
        Iterator nodeIter = this.getWalkTransactionNodes().iterator();

        while(true) {
            while(nodeIter.hasNext()) {
                TXContext.TransactionTreeNode node = (TXContext.TransactionTreeNode)nodeIter.next();
                if (!node.done) {
                    if (!node.clList.isEmpty()) {
                        if (Tracer.isTracing() && TraceConfig.isTypeEnable("endTX")) {
                            TraceSpan ts = Tracer.create("endTX", "onCommitted");
                            Throwable error = null;

                            try {
                                for (CommitListener cl : node.clList) {
                                    cl.onCommitted();
                                }
                            } catch (Throwable e) {
                                error = e;
                                throw e;
                            } finally {
                                if (ts != null) {
                                    if (error != null) {
                                        try {
                                            ts.close();
                                        } catch (Throwable e2) {
                                            error.addSuppressed(e2);
                                        }
                                    } else {
                                        ts.close();
                                    }
                                }

                            }
                        } else {
                            for (CommitListener cl : node.clList) {
                                cl.onCommitted();
                            }
                        }
                    }

                    node.done = true;
                }
            }

            return;
        }
    }

    /**
     * Collects the post-order sequence into a list before any callback runs, so the callers
     * iterate over a fixed list.
     */
    private List<TXContext.TransactionTreeNode> getWalkTransactionNodes() {
        List<TXContext.TransactionTreeNode> nodes = new ArrayList(2);
        this.transactionTree.deepWalk((node) -> {
            nodes.add(node);
        });
        return nodes;
    }

    /**
     * Nested contexts are skipped; their listeners wait for the enclosing non-nested context.
     * Unlike the other passes this ignores done, gives each listener its own node's rollback flag,
     * and clears the node's listener list, so a repeated call finds nothing to notify.
     */
    void onEnded() {
        if (this.propagation != Propagation.NESTED) {
            Iterator nodeIter = this.getWalkTransactionNodes().iterator();

            while(nodeIter.hasNext()) {
                TXContext.TransactionTreeNode node = (TXContext.TransactionTreeNode)nodeIter.next();
                if (!node.clList.isEmpty()) {
                    if (Tracer.isTracing() && TraceConfig.isTypeEnable("endTX")) {
                        TraceSpan ts = Tracer.create("endTX", "onEnded");
                        Throwable error = null;

                        try {
                            ts.addTag("rollback", String.valueOf(node.rollback));

                            for (CommitListener cl : node.clList) {
                                cl.onEnded(node.rollback);
                            }
                        } catch (Throwable e) {
                            error = e;
                            throw e;
                        } finally {
                            if (ts != null) {
                                if (error != null) {
                                    try {
                                        ts.close();
                                    } catch (Throwable e2) {
                                        error.addSuppressed(e2);
                                    }
                                } else {
                                    ts.close();
                                }
                            }

                        }
                    } else {
                        for (CommitListener cl : node.clList) {
                            cl.onEnded(node.rollback);
                        }
                    }

                    node.clList.clear();
                }
            }

        }
    }

    DelegateConnection getConnection(String tenantId, String routeKey, String accountId, boolean requestForReadOnly, SplittingReadWriteMode threadRWMode, DataSourceInfoProvider connectionProvider, String mainTable, String... useTables) {
        // The count is the value before this call. With a limit of 5, calls seeing 0 through 5
        // pass and the seventh call, seeing 6, throws.
        if (getMaxConnectionCount > 0 && !thIgnoreCheckThreadGetMaxConnectionCount.get()) {
            int count = thGetConnectionCount.get().getAndIncrement();
            if (count > getMaxConnectionCount) {
                throw new RuntimeException("getConnection count exceed limited " + getMaxConnectionCount + " at current thead.");
            }
        }

        // A null, empty or blank route key throws IllegalArgumentException with the localized
        // message and the given key appended.
        if (routeKey != null && routeKey.trim().length() != 0) {
            routeKey = routeKey.trim().toLowerCase();
            ArchiveRoute ar = ArchiveRoute.get();
            // Archive redirection applies only when the thread's ArchiveRoute is effective and
            // names exactly this route key; the logical archive key is resolved to the real one
            // first.
            if (ar != null && ar.isEffective() && routeKey.equals(ar.getRouteKey())) {
                String archiveRouteKey = ar.getArchiveRouteKey();
                LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteKey);
                archiveRouteKey = logicArchiveRoute.getRealArchiveKey();
                if (!routeKey.equals(archiveRouteKey)) {
                    routeKey = archiveRouteKey;
                    // Reads may use the archive route freely. A write needs a WriteArchiveContext
                    // whose route key matches either the original or the archive key, otherwise
                    // UnmodifiableArchiveDataException is thrown.
                    if (!requestForReadOnly) {
                        WriteArchiveContext wa = WriteArchiveContext.get();
                        if (wa == null || !wa.getRouteKey().equals(ar.getRouteKey()) && !wa.getRouteKey().equals(archiveRouteKey)) {
                            throw new UnmodifiableArchiveDataException(ar.getRouteKey(), archiveRouteKey);
                        }
                    }
                }
            }

            TXContext.TransactionManager tm = this.getOrCreateRootTM(tenantId, routeKey, accountId, connectionProvider);
            // A route forced to master turns a read-only request into a read-write one, so data
            // written in this transaction is read back from the same connection. The check uses
            // the manager's key, which may be the shared key rather than the one requested.
            if (requestForReadOnly && tm.rootCtx.forceMasterRouteSet.contains(tm.rw_routeKey)) {
                requestForReadOnly = false;
            }

            return tm.getConnection(tenantId, routeKey, accountId, requestForReadOnly, threadRWMode, mainTable, useTables);
        } else {
            throw new IllegalArgumentException(Resources.get("bos-dbengine", "TXContext_2", "routeKey不能为空:", new Object[0]) + routeKey);
        }
    }

    /**
     * Looks up the manager in the root's map and, on a miss, asks the provider for the shared
     * route key. If that differs, it recurses under the shared key, so routes sharing a database
     * share one manager. Example: tenant t, account a, route "x" sharing "y": key t#a#x misses,
     * the provider answers "y", and the manager is found or stored under t#a#y. The t#a#x key
     * itself is never stored, so later calls for "x" ask the provider again.
     */
    private TXContext.TransactionManager getOrCreateRootTM(String tenantId, String routeKey, String accountId, DataSourceInfoProvider connectionProvider) {
        TXContext rootCtx = this.transRootCtx;
        if (routeKey != null && routeKey.trim().length() != 0) {
            routeKey = routeKey.trim().toLowerCase();
            String tmKey = tenantId + '#' + accountId + '#' + routeKey;
            TXContext.TransactionManager rootTM = rootCtx.tmMap.get(tmKey);
            if (rootTM == null) {
                String sharedRouteKey = connectionProvider.getSharedRouteKey(tenantId, routeKey, accountId);
                if (!routeKey.equals(sharedRouteKey)) {
                    return this.getOrCreateRootTM(tenantId, sharedRouteKey, accountId, connectionProvider);
                }

                // The manager is built with this context as its ctx, but its rootCtx is the root,
                // which checkMultiDBWrited and checkHalt read.
                rootTM = new TXContext.TransactionManager(routeKey, connectionProvider, this);
                rootCtx.tmMap.put(tmKey, rootTM);
            }

            return rootTM;
        } else {
            throw new IllegalArgumentException(Resources.get("bos-dbengine", "TXContext_2", "routeKey不能为空:", new Object[0]) + routeKey);
        }
    }

    public TXContext __peekTMRoot() {
        return this.transRootCtx != null ? this.transRootCtx : this.peekTMRoot();
    }

    /**
     * Climbs the parent chain and returns the first context with REQUIRES_NEW or NOT_SUPPORTED
     * propagation; the topmost context is returned whatever its propagation. Example: R (topmost)
     * → A (REQUIRED) → B (NESTED): from B, neither B nor A stops the climb, R has no parent, so R
     * is returned.
     */
    private TXContext peekTMRoot() {
        TXContext cur;
        for(cur = this; cur.parent != null; cur = cur.parent) {
            switch(cur.propagation) {
                case REQUIRES_NEW:
                case NOT_SUPPORTED:
                    return cur;
            }
        }

        return cur;
    }

    /**
     * May create the manager as a side effect, so the answer can take account of tables already
     * written through it.
     */
    boolean canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId, DataSourceInfoProvider connectionProvider, String... useTables) {
        return this.getOrCreateRootTM(tenantId, routeKey, accountId, connectionProvider).canQueryOnReadOnlyDB(accountId, useTables);
    }

    /**
     * Finishes a connection held outside the transaction tree: unless the caller says the implicit
     * transaction was already completed, a written manual-commit connection is rolled back or
     * committed. It is then really closed in all cases, with close failures only logged. A failure
     * of the commit or rollback is rethrown as KDException after the close.
     */
    boolean tryCloseOutTXConnection(DelegateConnection specialConn, boolean shouldRollback, boolean implicit_last_rollbacked_committed) {
        try {
            if (!implicit_last_rollbacked_committed && specialConn.isWrited() && !specialConn.getAutoCommit()) {
                ConnectionOptimizer.skipMoreResults(specialConn, specialConn.getDBType());
                if (shouldRollback) {
                    specialConn.rollback();
                } else {
                    specialConn.commit();
                }
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, new Object[]{e.getMessage()});
        } finally {
            try {
                specialConn.realClose();
            } catch (SQLRecoverableException e) {
                logger.warn("Exception when close connection: " + specialConn, e);
            } catch (SQLException e) {
                logger.warn(e);
            }

        }

        return true;
    }

    /**
     * Returns null while other references remain, a pair whose key is the parent for an already
     * ended context, and otherwise the result of commit. NESTED contexts commit in place
     * (commitCurrent and commitNested true); every other context is halted first and then
     * committed as a whole.
     */
    Pair<TXContext, RuntimeException> end() {
        if (this.ended) {
            return new Pair(this.parent, null);
        } else if (this.decRefCount() > 0) {
            return null;
        } else if (this.propagation == Propagation.NESTED) {
            return this.commit(true, true);
        } else {
            this.halt = true;
            return this.commit(false, false);
        }
    }

    /**
     * Only acts when commitCurrent is set (nested end) or this is the root; a non-root, non-nested
     * context only has its bookkeeping closed out in the finally block. Errors are returned as the
     * pair's value, not thrown.
     */
    Pair<TXContext, RuntimeException> commit(boolean commitCurrent, boolean commitNested) {
        Pair<TXContext, RuntimeException> pair = new Pair();

        try {
            if (commitCurrent || this.transRootCtx == this) {
                if (this.inTX) {
                    Iterator tmIter;
                    TXContext.TransactionManager tm;
                    // The decision between commit and rollback comes from the status node's flag,
                    // so a rollback marked by any context sharing that node, or by an enclosing
                    // scope, rolls back here.
                    if (this.transactionTree.getStatusRootNode(this).rollback) {
                        // Nested ends skip listener phases; listeners on nested nodes are notified
                        // when the root finishes, as the tree walk covers the whole tree.
                        if (!commitNested) {
                            this.preRollback();
                        }

                        tmIter = this.tmMap.values().iterator();

                        while(tmIter.hasNext()) {
                            tm = (TXContext.TransactionManager)tmIter.next();

                            try {
                                // Only open manual-commit connections are finished, and pending
                                // result sets are drained first; connections that never wrote are
                                // left as they are.
                                if (tm.conRW != null && !tm.conRW.hasCallClosed() && !tm.conRW.getAutoCommit()) {
                                    ConnectionOptimizer.skipMoreResults(tm.conRW, tm.conRW.getDBType());
                                    if (tm.conRW.isWrited()) {
                                        if (Boolean.getBoolean("db.tx.rollback.logstack")) {
                                            logger.error(new Exception("Transaction rollback!"));
                                        }

                                        // A nested rollback returns to the tree's savepoint when
                                        // one exists. A root rollback, or a nested one without a
                                        // savepoint, rolls back the whole connection and drops the
                                        // savepoint, because it no longer applies.
                                        if (commitNested && this.transactionTree.savepoint != null) {
                                            tm.conRW.rollback(this.transactionTree.savepoint);
                                        } else {
                                            if (this.transactionTree.savepoint != null) {
                                                this.transactionTree.savepoint = null;
                                            }

                                            tm.conRW.rollback();
                                        }
                                    }
                                }
                            } finally {
                                // commitCurrent false means the whole transaction is ending, so
                                // every connection of each manager is closed; a nested end keeps
                                // them open for the enclosing scope.
                                if (!commitCurrent) {
                                    tm.closeConnection();
                                }

                            }
                        }

                        if (!commitNested) {
                            this.onRollbacked();
                        }
                    } else {
                        if (!commitNested) {
                            this.preCommit();
                        }

                        tmIter = this.tmMap.values().iterator();

                        while(tmIter.hasNext()) {
                            tm = (TXContext.TransactionManager)tmIter.next();

                            try {
                                if (tm.conRW != null && !tm.conRW.hasCallClosed() && !tm.conRW.getAutoCommit()) {
                                    ConnectionOptimizer.skipMoreResults(tm.conRW, tm.conRW.getDBType());
                                    if (tm.conRW.isWrited()) {
                                        // A nested commit only records a fresh savepoint,
                                        // replacing the earlier one because the tree holds a
                                        // single savepoint; the real commit waits for the root.
                                        if (commitNested) {
                                            this.transactionTree.savepoint = tm.conRW.setSavepoint();
                                        } else {
                                            if (this.transactionTree.savepoint != null) {
                                                this.transactionTree.savepoint = null;
                                            }

                                            tm.conRW.commit();
                                        }
                                    }
                                }
                            } finally {
                                if (!commitCurrent) {
                                    tm.closeConnection();
                                }

                            }
                        }

                        if (!commitNested) {
                            this.onCommitted();
                        }
                    }
                } else {
                    // Outside a transaction every written manual-commit connection is committed
                    // and all connections are closed, with listeners called before and after.
                    this.preCommit();
                    Iterator tmIter = this.tmMap.values().iterator();

                    while(tmIter.hasNext()) {
                        TXContext.TransactionManager tm = (TXContext.TransactionManager)tmIter.next();

                        try {
                            if (tm.conRW != null && !tm.conRW.hasCallClosed() && !tm.conRW.getAutoCommit()) {
                                ConnectionOptimizer.skipMoreResults(tm.conRW, tm.conRW.getDBType());
                                if (tm.conRW.isWrited()) {
                                    tm.conRW.commit();
                                }
                            }
                        } finally {
                            tm.closeConnection();
                        }
                    }

                    this.onCommitted();
                }
            }
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            sw.append("///").append(Thread.currentThread().getName()).append('#').append((new Date()).toString()).append('#');
            e.printStackTrace(new PrintWriter(sw));
            sw.append("///");
            this.endError = sw.toString();
            if (e instanceof RuntimeException) {
                pair.setValue((RuntimeException)e);
            } else {
                pair.setValue(new KDException(e, BosErrorCode.sQL, new Object[]{e.getMessage()}));
            }

            return pair;
        } finally {
            pair.setKey(this.parent);
            if (!commitCurrent) {
                try {
                    this.txStat.exit(this);
                } catch (Throwable e) {
                }

                this.ended = true;
            }

        }

        return pair;
    }

    /**
     * Returns the route key of the first manager with a written connection in the root map's
     * iteration order, or null outside a transaction or with no writes.
     */
    String getWrittenRouteKey() {
        if (this.inTX && this.transRootCtx.tmMap.size() > 0) {
            Iterator tmIter = this.transRootCtx.tmMap.values().iterator();

            while(tmIter.hasNext()) {
                TXContext.TransactionManager tm = (TXContext.TransactionManager)tmIter.next();
                if (tm.conRW != null && tm.conRW.isWrited()) {
                    return tm.rw_routeKey;
                }
            }
        }

        return null;
    }

    /**
     * Same scan as getWrittenRouteKey but returns the connection; the constructor uses it to
     * decide whether a NESTED context needs a savepoint.
     */
    private DelegateConnection getWrittenConnection() {
        if (this.inTX && this.transRootCtx.tmMap.size() > 0) {
            Iterator tmIter = this.transRootCtx.tmMap.values().iterator();

            while(tmIter.hasNext()) {
                TXContext.TransactionManager tm = (TXContext.TransactionManager)tmIter.next();
                if (tm.conRW != null && tm.conRW.isWrited()) {
                    return tm.conRW;
                }
            }
        }

        return null;
    }

    /**
     * Throws KDException when manual-commit connections of more than one distinct route key have
     * written in this transaction. Keys are compared by route only: managers for t1#a#x and t2#a#x
     * that both wrote count as one key "x" and their SQL lists are grouped together, so no error.
     * Route keys are sorted in the message by the TreeMap.
     */
    void checkMultiDBWrited() {
        if (this.inTX && this.tmMap.size() > 0) {
            Set<String> sharedWrittedDbKey = new HashSet(2);
            Map<String, List<List<String>>> routeWriteSQLMap = new TreeMap();
            Iterator tmIter = this.tmMap.values().iterator();

            while(true) {
                while(true) {
                    TXContext.TransactionManager tm;
                    do {
                        do {
                            do {
                                if (!tmIter.hasNext()) {
                                    if (sharedWrittedDbKey.size() > 1) {
                                        StringBuilder msg = new StringBuilder(1024);
                                        msg.append("TX can not write more than one database: ").append(sharedWrittedDbKey);
                                        msg.append("\r\ntmMap=").append(this.tmMap);
                                        msg.append("\r\n").append("\nNot allowed to write multiple databases in the same transaction: ");
                                        msg.append("\r\ncurrentThread=").append(Thread.currentThread());
                                        msg.append("\r\ncurrentTX=").append(this);
                                        msg.append("\r\n[write-sql]\r\n");
                                        msg.append(routeWriteSQLMap);
                                        throw new KDException(BosErrorCode.sQL, new Object[]{msg.toString()});
                                    }

                                    return;
                                }

                                tm = (TXContext.TransactionManager)tmIter.next();
                            } while(tm.rootCtx != this);
                        } while(tm.conRW == null);
                    } while(!tm.conRW.isWrited());

                    try {
                        if (!tm.conRW.getAutoCommit()) {
                            sharedWrittedDbKey.add(tm.rw_routeKey);
                            List<List<String>> list = routeWriteSQLMap.get(tm.rw_routeKey);
                            if (list == null) {
                                list = new ArrayList();
                                list.add(tm.conRW.getWriteSqlList());
                                routeWriteSQLMap.put(tm.rw_routeKey, list);
                            } else {
                                list.add(tm.conRW.getWriteSqlList());
                            }
                        }
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }

    /**
     * A null result means other references are still open, so nothing else happens. An error from
     * commit is thrown; otherwise onEnded notifies listeners, which also happens when end found
     * the context already ended.
     */
    public void close() throws Exception {
        Pair<TXContext, RuntimeException> ret = this.end();
        if (ret != null) {
            if (ret.getValue() != null) {
                throw ret.getValue();
            } else {
                this.onEnded();
            }
        }
    }

    TXHandle getHandle() {
        return this.handle;
    }

    void setHandle(TXHandle handle) {
        this.handle = handle;
    }

    public TXContext parent() {
        return this.parent;
    }

    TXStat getStat() {
        return this.txStat;
    }

    String getTag() {
        return this.tag;
    }

    Propagation propagation() {
        return this.propagation;
    }

    public long id() {
        return this.id;
    }

    /**
     * Lets one context serve several enter calls: each one adds a reference and makes the new tag
     * current, keeping the earlier tags stacked in refTags. Example: one call raises refCount to
     * 2, so the first end returns null and the second really ends.
     */
    void incRefCount(String tag) {
        ++this.refCount;
        if (this.refTags == null) {
            this.refTags = new LinkedList();
            this.refTags.add(this.tag);
        }

        this.refTags.add(tag);
        this.tag = tag;
    }

    /**
     * Pops the last stacked tag into tag and returns the reduced count that end tests against
     * zero.
     */
    private int decRefCount() {
        if (this.refTags != null && !this.refTags.isEmpty()) {
            this.tag = this.refTags.removeLast();
        }

        return --this.refCount;
    }

    public String toString() {
        TXContext ctx = this;

        int level;
        // Level counts contexts up the parent chain, so a context without a parent is level 1 and
        // its direct child is level 2.
        for(level = 1; ctx.parent != null; ctx = ctx.parent) {
            ++level;
        }

        String s = this.getClass().getSimpleName() + '.' + this.id + ':' + "tag=" + this.tag + ", level=" + level + ", propagation=" + this.propagation + ", rollback=" + this.isRollback() + ", halt=" + this.halt + ", ended=" + this.ended;
        if (log_stack) {
            s = s + "\n[CreateThreadStack]\n" + this.txStack;
        }

        if (this.endError != null) {
            s = s + "\n[EndError]\n" + this.endError;
        }

        return s;
    }

    static {
        ConfigurationUtil.observeBoolean("db.tx.log.stack", log_stack, (value) -> {
            log_stack = value;
        });
        ConfigurationUtil.observeInteger("db.thread.getMaxConnectionCount", getMaxConnectionCount, (value) -> {
            getMaxConnectionCount = value;
        });
        ConfigurationUtil.observeBoolean("db.tx.log.setRollback", logSetRollback, (value) -> {
            logSetRollback = value;
        });
    }

    /**
     * Holds the connections of one tenant/account/route within a transaction: one read-write
     * connection, read-only connections keyed by requested route, and the set of main tables
     * written, which later reads consult before using a read-only database.
     */
    private static class TransactionManager {
        private Set<String> updatedTables;
        private TXContext ctx;
        private TXContext rootCtx;
        private DataSourceInfoProvider cp;
        private String rw_routeKey;
        private Map<String, DelegateConnection> conR_map;
        private DelegateConnection conRW;

        private TransactionManager(String rw_routeKey, DataSourceInfoProvider cp, TXContext ctx) {
            this.updatedTables = new HashSet();
            this.conR_map = new HashMap();
            this.rw_routeKey = rw_routeKey;
            this.cp = cp;
            this.ctx = ctx;
            this.rootCtx = ctx.transRootCtx;
        }

        /**
         * Closes every read-only connection and then, in finally, the read-write one, so a failure
         * on a read connection still closes the write connection. The map and field keep their
         * references afterwards.
         */
        private void closeConnection() throws SQLException {
            try {
                Iterator conIter = this.conR_map.values().iterator();

                while(conIter.hasNext()) {
                    DelegateConnection conR = (DelegateConnection)conIter.next();
                    conR.realClose();
                }
            } finally {
                if (this.conRW != null) {
                    this.conRW.realClose();
                }

            }

        }

        /**
         * Splitting reads off means never read-only. Otherwise any used table already written in
         * this transaction forces the read-write connection. Example: a write with mainTable "T_A
         * " stores "t_a", and a later query using "t_a" returns false, so it sees its own changes.
         * Other cases are left to SplittingReadConfig.
         */
        private boolean canQueryOnReadOnlyDB(String accountId, String... useTables) {
            if (SplittingReadConfig.isSplittingReadEnable()) {
                if (useTables != null && useTables.length > 0) {
                    String[] tables = useTables;
                    int count = useTables.length;

                    for(int i = 0; i < count; ++i) {
                        String table = tables[i];
                        if (this.updatedTables.contains(table.trim().toLowerCase())) {
                            return false;
                        }
                    }
                }

                return SplittingReadConfig.allowSplittingRead(accountId, useTables);
            } else {
                return false;
            }
        }

        /**
         * Reads the root's halt flag, so once the transaction's root has begun ending, no context
         * in it can obtain a new connection.
         */
        private void checkHalt() {
            if (this.rootCtx.halt) {
                IllegalArgumentException e = new IllegalArgumentException(Resources.get("bos-dbengine", "TXContext_0", "TX已结束，不可再获取数据连接。", new Object[0]));
                TXContext.logger.error(e);
                throw e;
            }
        }

        /**
         * Chooses read-only or read-write, reuses the cached connection when it is still open, and
         * otherwise opens a new one with retries. Each returned connection gets incRef called on
         * it.
         */
        private DelegateConnection getConnection(String tenantId, String r_routeKey, final String accountId, boolean requestForReadOnly, SplittingReadWriteMode threadRWMode, String mainTable, String... useTables) {
            this.checkHalt();
            boolean readOnly = false;
            if (requestForReadOnly) {
                // auto asks canQueryOnReadOnlyDB, read always uses a read-only connection, and
                // write leaves readOnly false.
                switch(threadRWMode) {
                    case auto:
                        if (this.canQueryOnReadOnlyDB(accountId, useTables)) {
                            readOnly = true;
                        }
                        break;
                    case read:
                        readOnly = true;
                        break;
                    case write:
                        DisCardUtil.discard();
                }
            } else if (mainTable != null) {
                this.updatedTables.add(mainTable.trim().toLowerCase());
            }

            DelegateConnection con = readOnly ? this.conR_map.get(r_routeKey) : this.conRW;
            // A read-only connection is opened for the route actually requested; a read-write one
            // always uses this manager's route key, which may be a shared key.
            String routeKey = readOnly ? r_routeKey : this.rw_routeKey;
            DBConfig dbConfig = null;

            try {
                if (con == null || con.isClosed()) {
                    // A written read-write connection inside a transaction that has closed cannot
                    // be silently replaced, because its uncommitted writes would be lost. This
                    // error is caught below and rethrown wrapped with the route key.
                    if (this.ctx.inTX && !readOnly && con != null && con.isWrited()) {
                        String msg = Resources.get("bos-dbengine", "TXContext_1", "[读写型]数据库连接已断开: ", new Object[0]) + con;
                        TXContext.logger.error(msg);
                        throw new RuntimeException(msg);
                    }

                    DataSourceInfo dsi = this.cp.getDataSourceInfo(tenantId, routeKey, accountId, readOnly);
                    dbConfig = dsi.getDBConfig();
                    final boolean pReadOnly = readOnly;
                    // Lets the DelegateConnection open further connections to the same data source
                    // with the same read-only choice.
                    ParallelConnectionSupplier pcs = () -> {
                        return this.cp.getDataSourceInfo(tenantId, routeKey, accountId, pReadOnly).getDataSource().getConnection();
                    };
                    TraceSpan ts = Tracer.create("DB", "dogetconnection");
                    Throwable error = null;

                    try {
                        // retry up to 8 times, doubling the wait after each failure
                        int wait = 100;
                        int i = 0;

                        // The loop makes eight attempts, and a sleep follows every failure, the
                        // last included: 100, 200, 400 up to 12800 ms, 25500 ms in all, before the
                        // eighth error is rethrown.
                        while(i < 8) {
                            try {
                                con = new DelegateConnection(this.ctx, dsi.getDataSource().getConnection(), routeKey, readOnly, dbConfig, pcs);
                                // When the PostgreSQL cursor-fetch option is on, auto-commit is
                                // switched off, since the PostgreSQL JDBC driver streams rows with
                                // a fetch size only inside a transaction.
                                if (DataSourceURLs.isPgUseCursorFetch() && con.getDBType() == DBType.postgresql && con.getAutoCommit()) {
                                    con.__setAutoCommit(false);
                                }
                                break;
                            } catch (Exception e) {
                                TXContext.logger.error("getConnection failed, try later after " + wait + "ms: " + e.getMessage(), e);
                                Thread.sleep(wait);
                                wait *= 2;
                                ++i;
                                if (i >= 8) {
                                    throw e;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        error = e;
                        throw e;
                    } finally {
                        if (ts != null) {
                            if (error != null) {
                                try {
                                    ts.close();
                                } catch (Throwable e2) {
                                    error.addSuppressed(e2);
                                }
                            } else {
                                ts.close();
                            }
                        }

                    }

                    // Caching the new connection means later calls for the same route in this
                    // transaction reuse it until it is closed.
                    if (readOnly) {
                        this.conR_map.put(r_routeKey, con);
                    } else {
                        this.conRW = con;
                    }
                }
            } catch (Exception e) {
                try {
                    if (con != null && !con.hasCallClosed()) {
                        con.realClose();
                    }
                } catch (Exception e2) {
                }

                throw new RuntimeException("getConnection failed routeKey=" + routeKey + "@" + dbConfig + ": " + e.getMessage(), e);
            }

            if (con != null) {
                con.incRef();
            }

            return con;
        }

        public String toString() {
            return "TM{rw_routeKey:" + this.rw_routeKey + ", updatedTables:" + this.updatedTables + ", conR_map:" + this.conR_map + ", conRW:" + this.conRW + "}";
        }
    }

    /**
     * One node per NESTED context plus one for the root. Non-nested children share the node of
     * their nearest NESTED ancestor or the root, so rollback flags and listeners are grouped by
     * savepoint scope. done records that onCommitted or onRollbacked already handled the node.
     */
    private static class TransactionTreeNode {
        private LinkedList<TXContext.TransactionTreeNode> children;
        private final TXContext ctx;
        private List<CommitListener> clList;
        private boolean rollback;
        private boolean done;

        private TransactionTreeNode(TXContext ctx, TXContext.TransactionTreeNode parent) {
            this.children = new LinkedList();
            this.clList = new LinkedList();
            this.ctx = ctx;
            // The constructor links the node into its parent's children, so creating a node also
            // places it in the tree.
            if (parent != null) {
                parent.children.add(this);
            }

        }

        public String toString() {
            return this.ctx.toString();
        }
    }

    @FunctionalInterface
    private interface TransactionTreeWalker {
        void walk(TXContext.TransactionTreeNode node);
    }

    /**
     * One per root context, shared by all contexts under it; it holds a single savepoint, so
     * consecutive nested scopes overwrite each other's savepoint.
     */
    private static class TransactionTree {
        private final Map<TXContext, TXContext.TransactionTreeNode> allNodes = new HashMap();
        private final TXContext.TransactionTreeNode rootNode;
        private Savepoint savepoint;

        private TransactionTree(TXContext rootCtx) {
            this.rootNode = new TXContext.TransactionTreeNode(rootCtx, null);
            this.allNodes.put(rootCtx, this.rootNode);
        }

        /**
         * Climbs from ctx toward the root and returns the node of the first NESTED context met,
         * creating it under its own nearest registered ancestor node if needed; without a NESTED
         * context on the way, the root node is returned. The root itself is never tested.
         */
        public TXContext.TransactionTreeNode addChildren(TXContext ctx) {
            TXContext pctx = ctx;

            do {
                if (pctx.propagation == Propagation.NESTED) {
                    TXContext.TransactionTreeNode node = this.allNodes.get(pctx);
                    if (node == null) {
                        node = new TXContext.TransactionTreeNode(pctx, this.getParentTransactionTreeNode(pctx));
                        this.allNodes.put(pctx, node);
                    }

                    return node;
                }

                pctx = pctx.parent;
            } while(pctx != this.rootNode.ctx);

            return this.rootNode;
        }

        /**
         * Climbs from ctx's parent until a context with a registered node is found; the root is
         * always registered, so contexts under it find at least the root node.
         */
        private TXContext.TransactionTreeNode getParentTransactionTreeNode(TXContext ctx) {
            TXContext pctx = ctx.parent;

            while(true) {
                TXContext.TransactionTreeNode parent = this.allNodes.get(pctx);
                if (parent != null) {
                    return parent;
                }

                pctx = pctx.parent;
            }
        }

        /**
         * The node whose rollback flag and listeners apply to ctx: the root node for the root, its
         * own node for a NESTED context, and otherwise the nearest registered ancestor's node.
         */
        public TXContext.TransactionTreeNode getStatusRootNode(TXContext ctx) {
            if (ctx == this.rootNode.ctx) {
                return this.rootNode;
            } else {
                return ctx.propagation == Propagation.NESTED ? this.allNodes.get(ctx) : this.getParentTransactionTreeNode(ctx);
            }
        }

        public void deepWalk(TXContext.TransactionTreeWalker w) {
            this.doDeepWalk(this.rootNode, w);
        }

        /**
         * Post-order: all children, recursively, are visited before their parent, so nested scopes
         * are notified before the scopes that contain them and the root comes last.
         */
        private void doDeepWalk(TXContext.TransactionTreeNode node, TXContext.TransactionTreeWalker w) {
            if (!node.children.isEmpty()) {
                Iterator<TXContext.TransactionTreeNode> iter = node.children.iterator();

                while(iter.hasNext()) {
                    this.doDeepWalk(iter.next(), w);
                }
            }

            w.walk(node);
        }
    }
}
