/*
 * Pools ready-made primary-key temp tables for one physical database and keeps one bounded idle
 * queue for each table type. A borrow either goes to the in-transaction reuse service or polls the
 * idle queue. Invalid tables from the queue are dropped, and a new table is created when the queue
 * is empty. Every borrow then posts a refill request to the shared producer. Tables come back
 * through offer or reuse, and the idle-table counter is kept in step with the queue contents. The
 * constructor sets up metadata and chooses the operator before it registers itself and starts the
 * shared daemon services.
 */
package kd.bos.db.pktemptable.service;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.tx.TX;
import kd.bos.metric.Counter;

/**
 * 核心的表操作服务类,每个物理库仅创建一个实例
 *
 */
public class PKTempTableCoreService extends PKTempTableService {

    private final DBRoute dbRoute;
    private final RequestContextInfo rc;
    /**
     * 空闲表
     */
    private final Map<PKTempTableType, ArrayBlockingQueue<InnerPKTempTable>> idleQueues;

    private final PKTempTableOperator tableOperator;

    private final PKTempTableUseTimeoutCheckService timeoutCheckService =
            PKTempTableUseTimeoutCheckService.getInstance();

    private final PKTempTableProducerService producer = PKTempTableProducerService.getInstance();

    private final PKTempTableMetric metric = PKTempTableMetrics.getDefault();

    private final Counter tableCounter = metric.tableQueueCounter();

    private final PKTempTableReuseInTXService txManagerService;

    public PKTempTableCoreService(DBRoute dbRoute, RequestContextInfo rc, DBType type) {
        this.dbRoute = dbRoute;
        this.rc = rc;
        // Holds one bounded idle queue per table type. Every type is added below, so
        // idleQueues.get(type) is never null.
        this.idleQueues = new ConcurrentHashMap<>(PKTempTableType.values().length);
        for (PKTempTableType pkType : PKTempTableType.values()) {
            // Sets the capacity: the default table size, or the big-string size for BIG_STRING.
            // When reuse is enabled, every type gets the max table size instead, and the
            // type-specific choice above is overridden.
            int queueSize = PKTempTableConfig.getTableSize();
            if (pkType == PKTempTableType.BIG_STRING) {
                queueSize = PKTempTableConfig.getBigStringTableSize();
            }
            if (PKTempTableConfig.isReuse()) {
                queueSize = PKTempTableConfig.getMaxTableSize();
            }
            idleQueues.put(pkType, new ArrayBlockingQueue<>(queueSize));
        }

        // Runs before the operator is chosen, the instance is registered or any daemon starts, so
        // metadata setup comes before any borrow on this instance.
        PKTempTableMetaUtils.initMetaTable(dbRoute, rc);
        this.tableOperator = PKTempTableOperatorFactory.get(type);
        // register reads getRc, getRoute and getOperator, so tableOperator must already be
        // assigned on the line above.
        PKTempTableRuntimeContext.getInstance().register(this);
        startDaemonService();
        // Built last, so txManagerService is still null while registration and daemon start-up
        // run.
        txManagerService = new PKTempTableReuseInTXService(this);
    }

    /**
     * 启动相关的后台服务
     */
    private void startDaemonService() {
        producer.start();
        timeoutCheckService.start();
        PKTempTableClearService.getInstance().start();
        PKTempTableAsyncDropService.getInstance().start();
        // 支持复用,启动异步复用服务
        if (PKTempTableConfig.isReuse()) {
            PKTempTableAsyncReuseService.getInstance().start();
        }
        PKTempTableDropDelayService.getInstance().start();
    }

    @Override
    public AbstractPKTempTable createPKLong(boolean reuseInTx) {
        return getTable(PKTempTableType.LONG, reuseInTx);
    }

    @Override
    public AbstractPKTempTable createPKString(boolean reuseInTx) {
        return getTable(PKTempTableType.STRING, reuseInTx);
    }

    @Override
    public AbstractPKTempTable createPKBigString(boolean reuseInTx) {
        return getTable(PKTempTableType.BIG_STRING, reuseInTx);
    }

    private AbstractPKTempTable getTable(PKTempTableType type, boolean reuseInTx) {
        InnerPKTempTable table;
        // The transaction path needs all three: the caller asks for it, the config enables it, and
        // a transaction is active. Otherwise the table comes from the idle pool. Either way the
        // result is wrapped in a handle that registers with the timeout checker.
        if (reuseInTx && PKTempTableConfig.isTxTempTableReuse() && TX.inTX()) {
            table = txManagerService.borrow(type);
        } else {
            table = getTableImmediate(type);
        }
        return new PKTempTableImpl(table, timeoutCheckService);
    }

    public InnerPKTempTable getTableImmediate(PKTempTableType type) {
        // try-with-resources closes the cost metric on every exit, including an exception from
        // table creation.
        try (PKTempTableCostMetric ignored = metric.getTable()) {
            InnerPKTempTable table = null;
            // Each polled table has left the queue, so the counter is decremented before validity
            // is checked. For example, with [invalid, valid] queued, the first pass drops the
            // invalid one asynchronously and the second returns the valid one.
            while (true) {
                table = idleQueues.get(type).poll();
                if (table == null) {
                    // 如果表空了,直接创建新表
                    table = InnerPKTempTableImpl.create(this, type);
                    break;
                } else {
                    tableCounter.dec();
                    if (table.valid()) {
                        break;
                    } else {
                        // 无效表,丢弃,循环一下
                        table.asyncDrop();
                    }
                }
            }
            table.onUsing();
            // 查询完表以后,发布新的请求,准备后续再请求
            producer.postRequest(this, type);
            return table;
        }
    }

    public int queueSize(PKTempTableType type) {
        return this.idleQueues.get(type).size();
    }

    /**
     * 释放一个表
     */
    public boolean offer(InnerPKTempTable table) {
        // offer returns false when the queue is at capacity, and the counter then stays unchanged;
        // the caller must handle a table that was not accepted.
        boolean result = idleQueues.get(table.getType()).offer(table);
        if (result) {
            tableCounter.inc();
        }
        return result;
    }

    /**
     * 释放并准备复用表
     */
    public boolean reuse(InnerPKTempTable table) {
        // Behaves exactly like offer, so a reused table goes back into the same idle queue.
        return this.offer(table);
    }

    /**
     * 是否允许复用
     */
    public boolean canReuse(PKTempTableType type) {
        // True only when reuse is enabled and the idle queue is below the max size; for example,
        // with a max of 10 and 10 idle tables, it returns false.
        return PKTempTableConfig.isReuse() && idleQueues.get(type).size() < PKTempTableConfig.getMaxTableSize();
    }

    public DBRoute getRoute() {
        return dbRoute;
    }

    public RequestContextInfo getRc() {
        return rc;
    }

    public PKTempTableOperator getOperator() {
        return tableOperator;
    }
}
