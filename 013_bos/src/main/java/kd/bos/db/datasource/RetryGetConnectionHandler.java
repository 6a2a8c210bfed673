/*
 * Obtains connections from a DataSource and recovers from SQL state 28000 by reloading database
 * configuration from the data center and switching the XDataSource to a differing URL. One handler
 * coordinates threads through the retrying flag and lock. The first thread to see 28000 becomes
 * the reloader, while others that see it loop back. Threads arriving during a reload wait on lock
 * until the reloader clears the flag in finally. Any other state, and a reload that finds no new
 * URL, is rethrown.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import kd.bos.db.datasource.x.GetConnectionHandler;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 重试获取连接处理器.
 * 
 *
 */
public class RetryGetConnectionHandler implements GetConnectionHandler {
    private static final Log log = LogFactory.getLog("DB");
    private AtomicBoolean retrying = new AtomicBoolean(false);
    private Object lock = new Object();

    @Override
    public Connection getConnection(DataSource ds, XDataSource xds) throws SQLException {
        while (true) {
            // The unlocked check keeps the normal path off the lock; the inner loop rechecks under
            // lock and tolerates spurious wakeups, and an interrupt is rethrown as a
            // RuntimeException.
            if (retrying.get()) {
                synchronized (lock) {
                    try {
                        while (retrying.get()) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            boolean reloader = false;
            try {
                return ds.getConnection();
            } catch (SQLException e) {
                log.warn("getConnection failed: " + e.getMessage(), e);
                String sqlState = null;
                SQLException cur = e;
                // Walks the cause chain to the first SQLException with a non-null state. E.g. a
                // wrapper with null state whose cause has "28000" yields "28000". It stops at a
                // self-cause or a non-SQLException cause, leaving null, which counts as another
                // state.
                while (true) {
                    sqlState = cur.getSQLState();
                    if (sqlState != null)
                        break;
                    if (cur == cur.getCause())
                        break;
                    if (cur.getCause() == null || !(cur.getCause() instanceof SQLException))
                        break;
                    cur = (SQLException)cur.getCause();
                }
                // 28000: access denied for user 'xxx'@'ip' (using password: xxx)
                // 密码错误
                if ("28000".equals(sqlState)) {
                    // Only one thread wins the flag. Losers continue, and at the top of the loop
                    // they wait until the reload ends and then retry. After a successful reload
                    // the winner also loops and calls getConnection again.
                    if (retrying.compareAndSet(false, true)) {
                        reloader = true;
                        // 重新获取连接串&重新设置连接串, 再次历史连接池获取连接.
                        DBConfig oldConf = xds.getDBConfig();
                        log.warn("reloading dbconfig for: " + oldConf.getSharingId());
                        DBConfig newConf = null;
                        List<DBConfig> confs = DBConfig.loadFromDataCenter(oldConf.getTenantId(), oldConf.getRouteKey(),
                            oldConf.getAccountId(), false);
                        log.warn("all dbconfig=" + confs.size());
                        for (DBConfig conf : confs) {
                            // The first loaded config with the same read-only flag that canSharing
                            // accepts and whose URL differs is chosen.
                            if ((oldConf.isReadOnly() == conf.isReadOnly()) && oldConf.canSharing(conf)) {
                                // url is different
                                if (!oldConf.getUrl().equals(conf.getUrl())) {
                                    newConf = conf;
                                    break;
                                }
                            }
                        }
                        if (newConf != null) {
                            log.warn("found and set new dbconfig:" + newConf.getUrl() + ", the old is "
                                + oldConf.getUrl());
                            xds.setUrl(newConf.getUrl());
                            xds.setDBConfig(newConf);
                        } else {
                            log.error("retry getConnection failed, not found any changed dbconfig", e);
                            // The original exception is rethrown; finally still clears the flag
                            // and wakes waiters.
                            throw e;
                        }
                    } else {
                        // 再次尝试
                        continue;
                    }
                } else {
                    // other sqlstate
                    throw e;
                }
            } finally {
                // Runs after every attempt; the reloading thread releases waiters whether the
                // reload succeeded or threw.
                if (reloader && retrying.compareAndSet(true, false)) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        }
    }

}
