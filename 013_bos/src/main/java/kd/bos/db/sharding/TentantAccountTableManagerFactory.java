/*
 * Gives each tenant-account key its own TableManager, created on first request. Each one has a
 * DistributeTableVersionUpdator bound to that key.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.sharding.tableversion.DistributeTableVersionUpdator;
import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

public class TentantAccountTableManagerFactory implements TentantAccountAble, TableManagerFactory {

    private Map<String, TableManager> tableManagers = new ConcurrentHashMap<>();

    @Override
    public TableManager getTableManager() {
        // computeIfAbsent creates at most one manager per key, even with concurrent callers.
        return tableManagers.computeIfAbsent(getTentantAccountKey(), key -> {
            TableManager tm = new DefaultTableManagerFactory().getTableManager();
            tm.setTableVersionUpdator(new DistributeTableVersionUpdator(key));
            return tm;
        });
    }
}
