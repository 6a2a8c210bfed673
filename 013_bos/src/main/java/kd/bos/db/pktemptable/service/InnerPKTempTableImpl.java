/*
 * Implements one temp table: create registers its name and creation time in a metadata table, then
 * has the operator build the physical table. close hands the table once to the async reuse service
 * or, with reuse off, queues a drop; the reuse worker later calls reuseImmediate, which truncates
 * the table and returns it to the core service, falling back to a drop on any failure. onUsing
 * clears the closed flag so a reused table can be closed again. This implementation reports
 * version 0.
 */
package kd.bos.db.pktemptable.service;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.pktemptable.utils.PKTempTableNameUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnerPKTempTableImpl implements InnerPKTempTable {
    private static final Logger log = LoggerFactory.getLogger(InnerPKTempTableImpl.class);
    
    private final LocalDateTime createTime;

    private final String name;
    
    private final PKTempTableType type;
    
    private final RequestContextInfo rc;
    
    private final DBRoute route;
    
    private final PKTempTableOperator operator;
    
    private final PKTempTableAsyncDropService dropService = PKTempTableAsyncDropService.getInstance();
    
    private final PKTempTableAsyncReuseService reuseService = PKTempTableAsyncReuseService.getInstance();

    private final PKTempTableCoreService coreService;
    
    private final PKTempTableMetric metric = PKTempTableMetrics.getDefault();
    
    /**
     * Guards close so repeated calls queue the table only once until onUsing resets the flag.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    private InnerPKTempTableImpl(PKTempTableCoreService service, String name, PKTempTableType type,
                                 RequestContextInfo rc, DBRoute route, PKTempTableOperator operator) {
        this.createTime = LocalDateTime.now();
        this.name = name;
        this.type = type;
        this.rc = rc;
        this.route = route;
        this.operator = operator;
        this.coreService = service;
    }

    public static InnerPKTempTableImpl create(PKTempTableCoreService service, PKTempTableType type) {
        // The try-with-resources times the whole creation under the createTable metric and closes
        // it even when creation throws.
        try (PKTempTableCostMetric ignore = PKTempTableMetrics.getDefault().createTable()) {
            String randomName = PKTempTableNameUtils.randomName(type);
            DBRoute route = service.getRoute();
            PKTempTableOperator operator = service.getOperator();
            InnerPKTempTableImpl table = new InnerPKTempTableImpl(service, randomName, type, RequestContextInfo.get(), route, operator);
            // The metadata row is written before the table is built, using the same createTime
            // that valid() later measures age from.
            PKTempTableMetaUtils.insert(route, randomName, table.createTime);
            operator.create(service.getRoute(), table);
            return table;
        }
    }

    @Override
    public boolean valid() {
        //Invalid once the remaining use time would reach the clear timeout, less one minute.
        final int clearTimeMinute = PKTempTableConfig.getTableClearTimeoutMinute();
        // Example: clear timeout 60 and use timeout 10 for a table created at 10:00 give a cutoff
        // of 10:59, so it turns invalid once now plus 10 minutes passes that, after 10:49; before
        // then it is valid, checked against the database by validTable only when always-valid is
        // configured.
        return LocalDateTime.now().plusMinutes(PKTempTableConfig.getTableUseTimeoutMinute()).isAfter(createTime.plusMinutes(clearTimeMinute - 1))
                ? false : PKTempTableConfig.isAlwaysValid() ? operator.validTable(route, name) : true;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public PKTempTableType getType() {
        return this.type;
    }

    @Override
    public RequestContextInfo getContext() {
        return this.rc;
    }

    @Override
    public DBRoute getRoute() {
        return this.route;
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            if (PKTempTableConfig.isReuse()) {
                reuseService.offer(this);
            } else {
                asyncDrop();
            }
        }
    }

    @Override
    public void onUsing() {
        closed.set(false);
    }

    @Override
    public void asyncDrop() {
        dropService.offer(new PKTempTableDropRequest(rc, route, name, operator, true));
    }

    @Override
    public void reuseImmediate() {
        // Resources close in reverse order: the thread request context set up from rc is undone
        // first, then the truncate timing metric stops.
        try (PKTempTableCostMetric ignore = metric.truncateTable();
             AutoCloseable ignore1 = rc.setupThreadRequestContext()) {
            if (coreService.canReuse(type)) {
                operator.truncate(route, this);
                // A false result from reuse, like canReuse refusing the type, falls through to
                // asyncDrop below.
                if (coreService.reuse(this)) {
                    return;
                }
            }
            asyncDrop();
        } catch (Exception ex) {
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("PKTempTable:{} reuse fail,msg:{}", name, ex.getMessage(), ex);
            }
            // Any exception from setting the context, truncating or reusing also ends in a drop,
            // so every path out of this method either reuses or drops the table.
            asyncDrop();
        }
    }

    @Override
    public void clear(int excludeVersion) {
        operator.delete(route, this, Sets.newHashSet(this.getVersion()));
    }

    @Override
    public String toString() {
        return "PKTempTable::" + name + '#' + type + '#' + route.getRouteKey() + '#' + rc;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void insert(Collection<?> pks, int version) {
        operator.insert(this.route, this, pks, version);
    }

    @Override
    public void close(int version) {
        close();
    }
}
