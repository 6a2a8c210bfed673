/*
 * Contract for recording which instance owns which pooled temp tables, with heartbeats and listing
 * of per-instance and leaked tables. get() picks the backing store from configuration.
 */
package kd.bos.db.temptable.pk.registry;

import java.util.List;

import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.db.PKTempTableDBRegistry;
import kd.bos.db.temptable.pk.registry.zookeeper.PKTempTableZookeeperRegistry;
import kd.bos.dc.api.model.Account;

public interface PKTempTableRegistry {

    enum RegistryType {
        zookeeper, db
    }

    /**
     * A configured zookeeper type yields the ZooKeeper singleton; every other value yields the
     * database singleton.
     */
    static PKTempTableRegistry get() {
        return PKTempTableConfig.getRegistryType() == RegistryType.zookeeper ?
                PKTempTableZookeeperRegistry.getInstance() : PKTempTableDBRegistry.getInstance();
    }

    String getTableNameSuffix();

    void regist(PKTempTablePooledObject obj);

    void unRegist(PKTempTablePooledObject obj);

    List<String> getRegistInstances() throws Exception;

    List<PKTempTablePooledObject> getRegistPKTempTables(String instanceId);

    void unRegistInstance(String instanceId);

    void heartbeat();

    List<PKTempTablePooledObject> getLeakPKTempTables(Account account);
}
