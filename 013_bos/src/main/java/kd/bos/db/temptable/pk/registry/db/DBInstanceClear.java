/*
 * Collects, for one account, the temp tables owned by instances believed to have crashed, keyed by
 * instance id. The expected order is putInstancesObjects for each candidate, then
 * removeOnlineInstance to drop ids that turned out live, then hasCrashNode to decide and clear to
 * act. clear drops each collected table and then deletes the instance's row from the instance
 * table. The map is a plain HashMap, so one object should be used by one thread.
 */
package kd.bos.db.temptable.pk.registry.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DBInstanceClear {

    private static final Log log = LogFactory.getLog("DB-TEMP-TABLE");

    private Account account;

    /**
     * getInstanceMapTableObjects returns this live map, so changes made by a caller show up here.
     */
    private Map<String, List<PKTempTablePooledObject>> instanceMapTableObjects = new HashMap<>();

    public DBInstanceClear(Account account) {
        this.account = account;
    }

    public void putInstancesObjects(String instanceId, List<PKTempTablePooledObject> objects) {
        // A null list still registers the instance as a key, so it counts in hasCrashNode and
        // clear still removes its row.
        if (objects == null) {
            objects = Collections.emptyList();
        }

        if (!instanceMapTableObjects.containsKey(instanceId)) {
            // A fresh ArrayList is stored, so later addAll calls never touch the list the caller
            // passed in.
            instanceMapTableObjects.put(instanceId, new ArrayList<>(objects));
        } else {
            instanceMapTableObjects.get(instanceId).addAll(objects);
        }

    }

    public void clear() {
        if (instanceMapTableObjects.isEmpty()) {
            return ;
        }

        // If the map is empty, the early return above skips this loop and no instance row is
        // touched.
        instanceMapTableObjects.forEach((instanceId, pkTempTableObjects) -> {
            for (PKTempTablePooledObject obj : pkTempTableObjects) {
                try {
                    // Each drop runs inside that table's own request context; a failed drop is
                    // logged and the loop moves on to the next table.
                    try (AutoCloseable ignored = obj.getRequestContextInfo().setupThreadRequestContext()) {
                        PKTempTableUtil.dropPKTable(obj.getTable(), obj.getRoute());
                    }
                } catch (Exception ex) {
                    log.error("DropTempTableError: " + ex.getMessage(), ex);
                }
            }

            // The instance row is deleted even if some of its tables failed to drop.
            DBInstanceTable.removeInstance(account, instanceId);
        });
    }

    public Map<String, List<PKTempTablePooledObject>> getInstanceMapTableObjects() {
        return instanceMapTableObjects;
    }

    /**
     * 移除在线实例的实例表
     * 可能在计算crash实例期间, 刚好有实例存活, 导致crash实例出现活着的节点,移除
     */
    public void removeOnlineInstance(Set<String> crashInstanceIds) {
        // Ids are gathered first and removed afterwards, because removing from the map while
        // iterating entrySet would throw. Example: map keys {a, b} and crash set {a} remove b.
        Set<String> onlineInstanceIds = new HashSet<>(crashInstanceIds.size());
        for (Map.Entry<String, List<PKTempTablePooledObject>> entry : instanceMapTableObjects.entrySet()) {
            if (!crashInstanceIds.contains(entry.getKey())) {
                onlineInstanceIds.add(entry.getKey());
            }
        }
        for (String onlineInstanceId : onlineInstanceIds) {
            instanceMapTableObjects.remove(onlineInstanceId);
        }
    }

    public boolean hasCrashNode() {
        return !instanceMapTableObjects.isEmpty();
    }

}
