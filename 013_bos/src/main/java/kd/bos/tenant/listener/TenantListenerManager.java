/*
 * Watches the settings for changes to tenants' accounts and tells the registered listeners which
 * accounts were added or removed. Adding a listener starts the watch once: an observer on the
 * tenant ids key finds new tenants, and each new tenant gets a snapshot of its accounts and an
 * observer on its data key. When a tenant's data changes, its accounts are read again and compared
 * by account id with the snapshot, and the snapshot is replaced, all under the class lock. The
 * listeners are then called outside the lock. The snapshot, the watched set and the flag are read
 * and written only under the class monitor.
 */
package kd.bos.tenant.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;

/**
 * Tells the tenant listeners how the tenants' accounts change. It follows the settings the
 * accounts are read from: mc.tenant.ids (the tenants) and mc.tenant.&lt;tenant&gt;.data (the
 * accounts of a tenant); on a change the accounts are read again and compared with the last
 * reading by account id.
 */
public final class TenantListenerManager {
    private static final Log log = LogFactory.getLog(TenantListenerManager.class);
    private static final String TENANT_IDS_KEY = "mc.tenant.ids";
    private static final String TENANT_DATA_KEY = "mc.tenant.%s.data";

    /**
     * A copy-on-write list lets tenantChanged go through the listeners without the lock while
     * others are being added.
     */
    private static final List<TenantListener> listeners = new CopyOnWriteArrayList<>();
    private static final Map<String, List<Account>> snapshot = new HashMap<>();
    private static final Set<String> watchedTenants = new HashSet<>();
    private static boolean watching;

    private TenantListenerManager() {
    }

    public static void addTenantListener(TenantListener listener) {
        listeners.add(listener);
        // Runs on every add, but only the first call does any work, because of the watching flag.
        startWatch();
    }

    private static synchronized void startWatch() {
        if (watching) {
            return;
        }
        watching = true;
        ConfigurationUtil.observeChange(TENANT_IDS_KEY, (k, v) -> watchTenants());
        // Reads the current tenants at once instead of waiting for the ids key to change.
        watchTenants();
    }

    private static synchronized void watchTenants() {
        try {
            for (TenantInfo ti : AccountUtils.getAllTenantsByCurrentEnv()) {
                String tenant = ti.getId();
                if (!watchedTenants.contains(tenant)) {
                    // The snapshot is taken before the observer is registered, so the first change
                    // is compared with this reading.
                    snapshot.put(tenant, AccountUtils.getAccountsOfTenant(tenant));
                    ConfigurationUtil.observeChange(String.format(TENANT_DATA_KEY, tenant), (k, v) -> tenantChanged(tenant));
                    // A tenant is marked watched only after its snapshot and observer exist. If an
                    // exception is thrown, the tenants after it in the loop are skipped and are
                    // tried again at the next change of the ids key.
                    watchedTenants.add(tenant);
                }
            }
        } catch (RuntimeException e) {
            log.error("watch tenants failed: " + e.getMessage(), e);
        }
    }

    private static void tenantChanged(String tenant) {
        List<Account> added = new ArrayList<>();
        List<Account> removed = new ArrayList<>();
        List<Account> now;
        synchronized (TenantListenerManager.class) {
            now = AccountUtils.getAccountsOfTenant(tenant);
            // A tenant without a snapshot counts as having had no accounts, so every current
            // account is reported as added.
            List<Account> before = snapshot.getOrDefault(tenant, new ArrayList<>());
            Set<String> beforeIds = ids(before);
            Set<String> nowIds = ids(now);
            // Example: if the ids before were {a, b} and are now {b, c}, c is added and a is
            // removed.
            for (Account a : now) {
                if (!beforeIds.contains(a.getAccountId())) {
                    added.add(a);
                }
            }
            for (Account a : before) {
                if (!nowIds.contains(a.getAccountId())) {
                    removed.add(a);
                }
            }
            snapshot.put(tenant, now);
        }
        // A listener that throws is logged and the next listener is still called, but its own
        // remaining callbacks are skipped. onTenantChanged is called even when nothing was added
        // or removed.
        for (TenantListener l : listeners) {
            try {
                if (!added.isEmpty()) {
                    l.onTenantAccountsAdded(new TenantListenerInfo(tenant, added));
                }
                if (!removed.isEmpty()) {
                    l.onTenantAccountsRemoved(new TenantListenerInfo(tenant, removed));
                }
                l.onTenantChanged(new TenantListenerInfo(tenant, now));
            } catch (RuntimeException e) {
                log.error("tenant listener " + l + " failed: " + e.getMessage(), e);
            }
        }
    }

    private static Set<String> ids(List<Account> accounts) {
        Set<String> ids = new HashSet<>();
        for (Account a : accounts) {
            ids.add(a.getAccountId());
        }
        return ids;
    }
}
