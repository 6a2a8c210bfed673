/*
 * Keeps a commons-pool2 GenericObjectPool of pooled temp-table objects while callers work only
 * with table names. objMap links each borrowed name back to its pooled object, so returnTable and
 * destoryTable can hand the right object back to the pool. The constructor builds the factory and
 * pre-fills the pool before any borrow.
 */
package kd.bos.db.temptable.pk.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.ExceptionUtil;

import org.apache.commons.pool2.impl.GenericObjectPool;

final class PKTempTablePoolImpl implements PKTempTablePool {

    private final static Log log = LogFactory.getLog("DB");

    private final GenericObjectPool<PKTempTablePooledObject> tempTablePool;

    /**
     * Holds an entry only from borrow until return or destroy; a concurrent map because many
     * threads borrow and return at once.
     */
    private final Map<String, PKTempTablePooledObject> objMap = new ConcurrentHashMap<>();

    private final PKTempTablePooledObjectFactory objectFactory;

    PKTempTablePoolImpl(RequestContextInfo rc, DBRoute route, PKTempTableType type) {
        this.objectFactory = new PKTempTablePooledObjectFactory(rc, route, type);
        this.tempTablePool = new GenericObjectPool<>(objectFactory,
                PKTempTablePoolConfig.toGenericObjectPoolConfig());
        try {
            // preparePool creates idle objects up to the configured minimum; its checked exception
            // is rethrown as a runtime one.
            tempTablePool.preparePool();
        } catch (Exception ex) {
            throw ExceptionUtil.asRuntimeException(ex);
        }
    }

    @Override
    public String borrowTable() {
        try {
            PKTempTablePooledObject borrowObject = tempTablePool.borrowObject();
            String table = borrowObject.getTable();
            objMap.put(table, borrowObject);
            PKTempTableStats.incBorrowed();
            return table;
        } catch (Exception ex) {
            throw ExceptionUtil.asRuntimeException("Borrow pkTempTable failed.", ex);
        }
    }

    @Override
    public void returnTable(String table) {
        PKTempTablePooledObject tempTableObject = objMap.remove(table);
        // Null means the name is not currently borrowed from this pool, for example a second
        // return, so nothing reaches the pool.
        if (tempTableObject != null) {
            tempTablePool.returnObject(tempTableObject);
        }
    }

    @Override
    public void destoryTable(String table) {
        PKTempTablePooledObject tempTableObject = objMap.remove(table);
        if (tempTableObject != null) {
            try {
                // Destroys the object through the factory instead of putting it back as idle; a
                // failure is only logged.
                tempTablePool.invalidateObject(tempTableObject);
            } catch (Exception e) {
                log.error("destoryTable pktemptable " + table + " error: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public int getActiveNum() {
        return tempTablePool.getNumActive();
    }

    @Override
    public int getTotalNum() {
        // Counts borrowed objects plus idle ones.
        return tempTablePool.getNumActive() + tempTablePool.getNumIdle();
    }
}
