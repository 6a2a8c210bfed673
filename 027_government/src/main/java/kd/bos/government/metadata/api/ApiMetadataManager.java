/*
 * Queues API metadata as upsert requests for the t_monitor_api_metadata table and writes them in
 * batches from one daemon thread started when the class loads. save only appends to the shared
 * pendingRequests list under the lock. The thread drains the list and, holding a cluster-wide
 * DLock, runs each request as an update, then inserts those that matched no row. When the DLock is
 * held elsewhere, the drained requests go back to the front of the list for the next attempt.
 */
package kd.bos.government.metadata.api;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kd.bos.dlock.DLock;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.apicall.APIMetaData;

public class ApiMetadataManager {
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();
    private static final String dLockPath = "/dlock/monitor/apiMetadataManager/db/save";
    private static boolean stop = false;
    private static List<Request> pendingRequests = new ArrayList<>(256);
    private static Log log = LogFactory.getLog(ApiMetadataManager.class);
    /**
     * Time of the last flush, starting at class load; a small backlog is written once more than
     * two minutes have passed since this time.
     */
    private static Long lastTime = System.currentTimeMillis();

    static {
        // 周期性保存api元数据到数据库
        Thread t = new Thread(() -> {
            // An empty list sleeps 30 s. With 1000 or more requests, or more than 120000 ms since
            // lastTime, the list is flushed at once; otherwise the thread sleeps 5 s and checks
            // again. For example, 10 requests with the last flush 90 s ago wait in 5 s steps until
            // the 120 s mark passes.
            while (!stop) {
                try {
                    if (pendingRequests.size() == 0) {
                        TimeUnit.SECONDS.sleep(30);
                    } else {
                        // 累积超过1000个数据或者超过2分钟，才会保存一次数据库
                        if (pendingRequests.size() >= 1000 || System.currentTimeMillis() - lastTime > 2 * 60 * 1000L) {
                            toSaveDB();
                            lastTime = System.currentTimeMillis();
                        } else {
                            TimeUnit.SECONDS.sleep(5);
                        }
                    }
                } catch (Exception e) {
                    // Catching here keeps the thread alive: an exception from a flush or an
                    // interrupted sleep is logged and the loop goes on.
                    log.warn("ApiMetadataManager: run task of save apiMetadata ", e);
                }
            }
        }, "ApiMetadataManager-save");
        // Marked as a daemon so this thread does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * 保存api元数据到数据库
     */
    private static void toSaveDB() {
        List<Request> copyList = new ArrayList<>(8);
        try {
            lock.readLock().lock();
            // Draining into a local copy lets save keep adding to the emptied list while the
            // database calls below run.
            copyList.addAll(pendingRequests);
            pendingRequests.clear();
        } finally {
            lock.readLock().unlock();
        }
        DLock dLock = DLock.create(dLockPath);
        try {
            if (dLock.tryLock()) {
                List<Request> insertList = new ArrayList<>(copyList.size());
                // Result i belongs to copyList.get(i). A count of 0 means no row matched the
                // cluster, app id and API name, so that request becomes an insert; for example,
                // results [1,0,1] insert only the second request.
                int[] updateResultArr = MetadataFactory.getStatement().executeUpdateBatch(copyList);
                for (int i = 0; i < updateResultArr.length; i++) {
                    if (updateResultArr[i] == 0) {
                        insertList.add(copyList.get(i));
                    }
                }
                MetadataFactory.getStatement().executeInsertBatch(insertList);
            }else {
                // Put the drained requests back so a later flush saves them.
                try {
                    lock.writeLock().lock();
                    // Adding at index 0 keeps these older requests ahead of any saved in the
                    // meantime.
                    pendingRequests.addAll(0, copyList);
                } finally {
                    lock.writeLock().unlock();
                }
                // 未获取到dlock，延迟5s
                TimeUnit.SECONDS.sleep(5);
            }
        }catch (InterruptedException e){
            // Only InterruptedException is caught here; other exceptions pass through the finally
            // block to the catch in the thread loop.
            log.warn("ApiMetadataManager.toSaveDB error:", e);
        } finally {
            dLock.unlock();
        }
    }

    /**
     * 保存api元数据到内存（任务触发保存到db）
     *
     * @param metaData
     */
    public static void save(APIMetaData metaData) {

        // The SQL and its parameters, including the update time, are fixed when save is called,
        // not when the batch is written.
        Request dbRequest = creatAPIMetaDataRequest(metaData);

        try {
            lock.writeLock().lock();
            pendingRequests.add(dbRequest);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static DBRequest creatAPIMetaDataRequest(APIMetaData metaData) {
        DBRequest dbRequest = new DBRequest();

        String querySql = "select fid from t_monitor_api_metadata where fclustername = ? and fappid = ? and fapiname = ?";
        List queryList = new ArrayList<>(4);
        // A null app id becomes an empty string, so the same value is both stored and matched in
        // the where clauses.
        String appId = metaData.getAppId() == null ? "" : metaData.getAppId();
        Collections.addAll(queryList, new String[]{Instance.getClusterName(), appId, metaData.getSignature()});

        String insertSql = "insert into t_monitor_api_metadata values(?,?,?,?,?,?)";
        List insertList = new ArrayList<>(6);
        // The insert is positional, so the values must follow the table's column order: id,
        // cluster, app id, API name, type, time.
        Collections.addAll(insertList, new Serializable[]{ID.genLongId(), Instance.getClusterName(), appId, metaData.getSignature(), metaData.getType(), LocalDateTime.now()});

        String updateSql = "update t_monitor_api_metadata set ftype= ?,fupdatetime = ? where fclustername= ? and fappid= ? and fapiname = ?";
        List updateList = new ArrayList<>(5);
        Collections.addAll(updateList, new Serializable[]{metaData.getType(), LocalDateTime.now(), Instance.getClusterName(), appId, metaData.getSignature()});

        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));

        return dbRequest;

    }
}
