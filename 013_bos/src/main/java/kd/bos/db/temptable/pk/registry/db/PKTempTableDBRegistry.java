package kd.bos.db.temptable.pk.registry.db;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The registry in each account's database: every instance has a row in t_pktemp_instance with
 * its table-name suffix and heartbeat, and its temp tables end with that suffix. An instance whose
 * heartbeat stopped is taken as crashed: its tables are dropped and its row deleted.
 */
public final class PKTempTableDBRegistry implements PKTempTableRegistry {
    private static final Log log = LogFactory.getLog("DB-TEMP-TABLE");
    private static final PKTempTableDBRegistry INSTANCE = new PKTempTableDBRegistry();

    private final Map<String, String> suffixes = new ConcurrentHashMap<>();
    private final Map<String, Account> registeredAccounts = new ConcurrentHashMap<>();

    private PKTempTableDBRegistry() {
    }

    public static PKTempTableDBRegistry getInstance() {
        return INSTANCE;
    }

    private static Account currentAccount() {
        RequestContextInfo rc = RequestContextInfo.get();
        Account account = AccountUtils.getAccountById(rc.getTenantId(), rc.getAccountId());
        if (account == null) {
            account = new Account();
            account.setTenantId(rc.getTenantId());
            account.setAccountId(rc.getAccountId());
        }
        return account;
    }

    @Override
    public String getTableNameSuffix() {
        Account account = currentAccount();
        String key = account.getTenantId() + '#' + account.getAccountId();
        registeredAccounts.putIfAbsent(key, account);
        return suffixes.computeIfAbsent(key, k -> "_" + DBInstanceTable.addCurrentInstance(account));
    }

    @Override
    public void regist(PKTempTablePooledObject obj) {
        // the table's name carries this instance's suffix
    }

    @Override
    public void unRegist(PKTempTablePooledObject obj) {
        // the table's name carries this instance's suffix
    }

    @Override
    public List<String> getRegistInstances() {
        return DBInstanceTable.getInstances(currentAccount());
    }

    @Override
    public List<PKTempTablePooledObject> getRegistPKTempTables(String instanceId) {
        return DBInstanceTable.getInstanceExistsPKTempTable(currentAccount(), instanceId);
    }

    @Override
    public void unRegistInstance(String instanceId) {
        DBInstanceTable.removeInstance(currentAccount(), instanceId);
    }

    /**
     * Beats for every account this instance registered in.
     */
    @Override
    public void heartbeat() {
        for (Account account : registeredAccounts.values()) {
            DBInstanceTable.updateInstanceHeartbeatTime(account);
        }
    }

    @Override
    public List<PKTempTablePooledObject> getLeakPKTempTables(Account account) {
        return DBInstanceTable.getInstanceNotExistsPKTempTable(account);
    }

    /**
     * Drops the tables of the account's crashed instances and deletes their rows: instances that
     * did not beat for three heartbeat periods (and, with db.pktemp.clear_old_db_registry_instance,
     * those that never beat).
     */
    public void clearCrashInstances(Account account) {
        Set<String> crashed = findCrashed(account);
        if (crashed.isEmpty()) {
            return;
        }
        DBInstanceClear clear = new DBInstanceClear(account);
        for (String instanceId : crashed) {
            clear.putInstancesObjects(instanceId, DBInstanceTable.getInstanceExistsPKTempTable(account, instanceId));
        }
        clear.removeOnlineInstance(findCrashed(account));
        if (clear.hasCrashNode()) {
            log.info("PKTempTable clear crashed instances " + clear.getInstanceMapTableObjects().keySet() + " of " + account);
            clear.clear();
        }
    }

    private static Set<String> findCrashed(Account account) {
        LocalDateTime limit = LocalDateTime.now().minusMinutes(3L * PKTempTableConfig.getHeartbeatMinute());
        Set<String> crashed = new HashSet<>();
        for (DBRegistryInstanceHeartbeat hb : DBInstanceTable.getDBRegistryInstances(account)) {
            LocalDateTime last = hb.getLastHeartbeatTime();
            if (last == null ? PKTempTableConfig.isClearOldDBRegistryInstance() : last.isBefore(limit)) {
                crashed.add(hb.getInstanceId());
            }
        }
        return crashed;
    }
}
