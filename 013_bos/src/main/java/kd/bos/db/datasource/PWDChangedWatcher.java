/*
 * Detects changed database passwords for accounts of the current environment and pushes the new
 * credentials into existing data source groups. startWatch starts one daemon thread. After a
 * delay, that thread snapshots every account into accountMap, registers a configuration observer
 * per tenant, and then blocks in round(). Observers only set the shared changed flag and wake the
 * thread under the snoop monitor. round then runs checkChangePWD, which reloads all accounts,
 * compares passwords per database instance against the snapshot, and replaces the snapshot.
 */
package kd.bos.db.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.tenant.TenantInfo;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.bos.xdb.util.Threads;

/**
 * 监测用户密码变更，并动态自动更新数据源.
 * 
 *
 */
public final class PWDChangedWatcher {
    private static final AtomicBoolean started = new AtomicBoolean();
    private static final long start_delay = 10000L;

    /**
     * 开启密码监测功能，只会启动一次.
     */
    public static void startWatch() {
        // compareAndSet lets only the first call start a thread; later calls do nothing.
        if (started.compareAndSet(false, true)) {
            //启动一个守护线程，延迟后开始监测
            Thread th = new Thread(Threads.wrapRunnable(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The delay is in milliseconds, so 10000 is ten seconds; an interrupt
                        // during the sleep ends the thread before any watching starts.
                        Thread.sleep(start_delay);
                        initWatch();
                    } catch (InterruptedException e) {
                        DisCardUtil.discard();
                    }
                }
            }));
            // Daemon status keeps this thread, which blocks indefinitely in round(), from holding
            // the JVM open.
            th.setDaemon(true);
            th.start();
        }
    }

    /**
     * Baseline for comparison, keyed "tenantId#accountId". checkChangePWD replaces it wholesale at
     * the end of each successful check.
     */
    private static Map<String, Account> accountMap = new ConcurrentHashMap<>();
    /**
     * Tenant numbers that already have an observer, so each tenant gets at most one.
     */
    private static Set<String> watchingTenantNumberSet = new ConcurrentHashSet();
    private static Object snoop = new Object();
    /**
     * Set under snoop when a config change arrives; cleared by round() before each check.
     */
    private static boolean changed;

    /**
     * The snapshot is taken before observers are registered, so the first check compares against
     * the state at startup.
     */
    private static void initWatch() {
        accountMap.putAll(getAccountMap());
        for (TenantInfo ti : AccountUtils.getAllTenantsByCurrentEnv()) {
            doWatch(ti.getId());
        }
        //监听租户变更，对变更的租户开启配置监听.
        TenantListenerManager.addTenantListener(new TenantListener() {
            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                DisCardUtil.discard();
            }

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                DisCardUtil.discard();
            }

            @Override
            public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
                doWatch(tenantListenerInfo.getTenantnumber());
            }
        });
        // Runs on the watcher thread and returns only when the thread is interrupted.
        round();
    }

    private static Map<String, Account> getAccountMap() {
        Map<String, Account> map = new HashMap<>();
        for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
            // For tenant "t1" and account "a1" the key is "t1#a1"; if two accounts produce the
            // same key, the later one wins.
            map.put(account.getTenantId() + '#' + account.getAccountId(), account);
        }
        return map;
    }

    private static void doWatch(String tenantNumber) {
        // add returns false for a number already present, so repeated tenant-change events do not
        // stack observers.
        if (watchingTenantNumberSet.add(tenantNumber)) {
            // For tenant number "t1" the observed key is "mc.tenant.t1.data".
            ConfigurationUtil.observeChange(String.format(MC_TENANT_ALLDATA_KEY, tenantNumber),
                new ConfigurationChangeListener() {

                    @Override
                    public void onChange(Object key, Object newValue) {
                        // 在onChange的时候更新数据源
                        synchronized (snoop) {
                            // Several notifications that arrive before the thread wakes collapse
                            // into a single check.
                            changed = true;
                            snoop.notifyAll();
                        }
                    }
                });
        }
    }

    private static final String MC_TENANT_ALLDATA_KEY = "mc.tenant.%s.data";

    private static void round() {
        while (!Thread.currentThread().isInterrupted()) {
            synchronized (snoop) {
                try {
                    // Every pending change notification triggers a full reload and comparison
                    // of all accounts.
                    while (!changed) {
                        // The loop guards against spurious wakeups, and wait releases snoop so
                        // observers can set the flag.
                        snoop.wait();
                    }
                    changed = false;
                } catch (InterruptedException e) {
                    // An interrupt ends the watcher loop for good.
                    return;
                }
                // The check runs while snoop is still held, so observers calling onChange block
                // until it finishes. A RuntimeException is swallowed to keep watching, and the
                // snapshot is left unreplaced because replacing it is the check's last step.
                try {
                    checkChangePWD();
                } catch (RuntimeException e) {
                    DisCardUtil.discard();
                }
            }
        }
    }

    private static void checkChangePWD() {
        Map<String, Account> newAccountMap = getAccountMap();
        for (Map.Entry<String, Account> entry : newAccountMap.entrySet()) {
            String key = entry.getKey();
            Account oldAccount = accountMap.get(key);
            // An account missing from the old snapshot has nothing to compare against; it becomes
            // part of the baseline when the snapshot is replaced.
            if (oldAccount == null) {
                continue;
            }
            // Group map is fetched lazily, at most once per account, and only after a password
            // difference is found.
            Map<String, DataSourceInfoGroup> accountGroupMap = null;
            Account newAccount = entry.getValue();
            Map<String, DBInstance> oldDBInstanceMap = toDBInstanceMap(oldAccount.getDBInstanceList());
            Map<String, DBInstance> newDBInstanceMap = toDBInstanceMap(newAccount.getDBInstanceList());
            boolean hasChanged = false;
            for (Map.Entry<String, DBInstance> e : oldDBInstanceMap.entrySet()) {
                DBInstance oldDB = e.getValue();
                // Instances are matched by the ip/port/instance/user key, so an instance whose
                // user or address changed finds no match and is skipped.
                DBInstance newDB = newDBInstanceMap.get(e.getKey());
                if (newDB == null) {
                    continue;
                }
                // 对比密码，如果变了，就修改
                if (!Objects.equals(newDB.getDbpassword(), oldDB.getDbpassword())) {
                    if (!hasChanged) {
                        hasChanged = true;
                    }
                    if (accountGroupMap == null) {
                        accountGroupMap = DataSourceCreateService.getAccountGroupMap(newAccount.getTenantId(),
                            newAccount.getAccountId());
                    }
                    // Groups are looked up by lowercased route key; when none is found, nothing is
                    // changed for that instance.
                    DataSourceInfoGroup dig = accountGroupMap.get(newDB.getRouteKey().toLowerCase());
                    if (dig != null) {
                        DBConfig config = DBConfig.fromDBInstance(newDB, newAccount.getTenantId(),
                            newAccount.getAccountId());
                        // 修改DataSourceInfoGroup
                        dig.changePWD(config);
                    }
                }
            }
            // Any password change on the account also drops MCDBUtil's data source for that
            // account id.
            if (hasChanged) {
                // 移除MCDBUtil中的链接.
                MCDBUtil.removeDataSouce(newAccount.getAccountId());
            }
        }
        // A fresh copy becomes the baseline, so accounts that disappeared drop out of it.
        accountMap = new ConcurrentHashMap<>(newAccountMap);
    }

    private static Map<String, DBInstance> toDBInstanceMap(List<DBInstance> dbInstanceList) {
        Map<String, DBInstance> map = new HashMap<String, DBInstance>(dbInstanceList.size());
        for (DBInstance db : dbInstanceList) {
            // Lowercasing makes matching case-insensitive, e.g. user "Sa" and "sa" give the same
            // key; duplicate keys keep the last instance.
            String key = (db.getDbip() + '#' + db.getDbport() + '#' + db.getDBInsatnce() + '#' + db.getDbuser())
                .toLowerCase();
            map.put(key, db);
        }
        return map;
    }
}
