/*
 * Is the caller-facing handle for one borrow of an inner pooled table. The constructor snapshots
 * name, context, route, type, version and toString, then computes a deadline from the configured
 * use-timeout minutes and registers with the timeout checker. insert and clear pass the
 * snapshotted version to the inner table. They are refused or skipped once the handle is closed or
 * past its deadline. close releases the inner table at most once and unregisters the handle.
 */
package kd.bos.db.pktemptable.service;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 给调用方使用代理
 */
public class PKTempTableImpl extends AbstractPKTempTable {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableImpl.class);

    private final InnerPKTempTable inner;
    private final String name;
    private final RequestContextInfo rc;
    private final DBRoute route;
    /**
     * Set by a compare-and-set in close(boolean), so the release work runs once even when several
     * threads close the handle.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final LocalDateTime borrowTime;
    private final LocalDateTime borrowTimeout;
    private final PKTempTableType type;
    private final String snapshotToString;
    /**
     * Captured at borrow time and passed to every inner insert, clear and close call.
     */
    private final int version;
    private final PKTempTableUseTimeoutCheckService timeoutCheckService;
    /**
     * 方便排查差问题,记录调用栈
     */
    private final Throwable borrowStack;

    PKTempTableImpl(InnerPKTempTable inner, PKTempTableUseTimeoutCheckService timeoutCheckService) {
        this.inner = inner;
        this.borrowTime = LocalDateTime.now();
        // For example, a borrow at 10:00 with a 30-minute timeout gives a deadline of 10:30.
        this.borrowTimeout = this.borrowTime.plusMinutes(PKTempTableConfig.getTableUseTimeoutMinute());
        this.name = inner.getName();
        this.rc = inner.getContext();
        this.route = inner.getRoute();
        this.type = inner.getType();
        this.snapshotToString = inner.toString();
        this.version = inner.getVersion();
        this.timeoutCheckService = timeoutCheckService;
        this.timeoutCheckService.register(this);
        // Captured only when runtime-exception logging is enabled, and used as the cause in the
        // forced-close warning.
        this.borrowStack = PKTempTableConfig.isLogRunTimeException() ?
                new Throwable("PKTempTable:" + name + " borrow stack.") : null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void insert(Collection<?> pks) {
        // A closed or expired handle makes insert throw, whereas clear returns silently.
        if (closed.get() || this.isTimeout()) {
            // 已经释放了,抛出异常
            throw new PKTempTableException(
                    "PKTempTable insert data fail,table " + name + " has released or timeout.");
        }
        inner.insert(pks, version);
    }

    @Override
    public boolean isTimeout() {
        // Strictly after: at exactly the deadline the handle is not yet timed out.
        return LocalDateTime.now().isAfter(borrowTimeout);
    }

    @Override
    public LocalDateTime getBorrowTime() {
        return borrowTime;
    }

    @Override
    public RequestContextInfo getContext() {
        return rc;
    }

    @Override
    public DBRoute getRoute() {
        return route;
    }

    @Override
    public PKTempTableType getType() {
        return type;
    }

    @Override
    public void clear() {
        if (closed.get() || this.isTimeout()) {
            return;
        }
        inner.clear(version);
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * 外部调用,正常情况下,直接归还表
     * 1. 完成基本的资源管理和释放
     * 2. 提供表复用的逻辑
     */
    @Override
    public void close() {
        this.close(false);
    }

    /**
     * 内部管理逻辑调用close的方式
     *
     * @param force 是否强制关闭表
     */
    @Override
    public void close(boolean force) {
        // Only the first close does the work; any later call, forced or not, does nothing. The
        // timeout checker passes force=true.
        if (closed.compareAndSet(false, true)) {
            // The config is checked again, so the warning is skipped if logging was turned off
            // after the borrow.
            if (force && borrowStack != null && PKTempTableConfig.isLogRunTimeException()) {
                log.warn("PKTempTable be forced close.", borrowStack);
            }
            inner.close(version);
            timeoutCheckService.unRegister(this);
        }
    }

    @Override
    public String toString() {
        // Appends the borrow version to the snapshot, as in "...#v3".
        return snapshotToString + "#v" + version;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getPKFieldName() {
        return inner.getPKFieldName();
    }

    @Override
    public String getVersionFieldName() {
        return inner.getVersionFieldName();
    }
}
