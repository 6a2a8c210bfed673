/*
 * Loads each account's archive parameters at startup on a background daemon thread and records
 * which accounts have archiving switched on. start stores the callback and launches the loader.
 * The loader walks every account request context and makes it current. It then refreshes the
 * engine's archive configs and takes parameters from the per-account cache, falling back to the
 * database when the cache is empty. Finally it adds or removes the account id in the shared
 * enabled set. The callback fires after the loop even if a step throws, so it signals that loading
 * ended, not that every account loaded.
 */
package kd.bos.archive.config;

import java.util.HashMap;
import java.util.Map;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.util.Accounts;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadLifeCycleManager;

public class AccountArchiveConfigService implements ArchiveLogable {

    /**
     * Single shared instance; with the constructor private, get is how callers reach it.
     */
    private static final AccountArchiveConfigService INSTANCE = new AccountArchiveConfigService();
    private AccountArchiveConfigInitCallback initCallback;

    public static AccountArchiveConfigService get() {
        return INSTANCE;
    }

    private AccountArchiveConfigService() {

    }

    /**
     * The callback is stored before the loader starts because the loader thread reads it in its
     * finally block.
     */
    public void start(AccountArchiveConfigInitCallback initCallback) {
        this.initCallback = initCallback;
        loadAccountArchiveConfig();
    }

    public void stop() {
    }

    private void loadAccountArchiveConfig() {
        Thread loadThread = new Thread(ThreadLifeCycleManager.wrapRunnable(() -> {
            try {
                for (RequestContext rc : Accounts.getAccountRequestContext()) {
                    // ArchiveParameters.get reads the account from the current request context, so
                    // the context must be switched before the lookup below.
                    RequestContext.copyAndSet(rc);
                    String accountId = rc.getAccountId();
                    try {
                        DBArchiveRuntime.get().loadArchiveConfigs(false);
                        ArchiveParameterValues pmap = ArchiveParameters.get();
                        // An empty cache means nothing has been loaded for this account yet, so
                        // the stored row is read; if there is none, the empty map leaves enable
                        // false and the account is removed from the set.
                        if (pmap == null || pmap.isEmpty()) {
                            Map<String, Object> map = queryParameterFromDB();
                            pmap = ArchiveParameters.setMap(map);
                            if (log.isInfoEnabled()) {
                                StringBuilder msg = new StringBuilder("loadAccountArchiveConfig@queryFromDB@").append(Instance.getInstanceId()).append("->map").append("----\r\n").append(map.toString()).append("\r\n");
                                log.info(msg.toString());
                            }
                        } else {
                            if (log.isInfoEnabled()) {
                                StringBuilder msg = new StringBuilder("loadAccountArchiveConfig@queryFromDB@").append(Instance.getInstanceId()).append("->pmap").append("----\r\n").append(pmap.getAll().toString()).append("\r\n");
                                log.info(msg.toString());
                            }
                        }
                        boolean archiveEnable = pmap.isEnable();
                        if (archiveEnable) {
                            AccountEnable.getEnableAccountIds().add(accountId);
                        } else {
                            AccountEnable.getEnableAccountIds().remove(accountId);
                        }
                    } catch (Exception e) {
                        log.warn("loadAccountArchiveConfig failed: accountId=" + accountId + ", tenantId=" + rc.getTenantId(), e);
                    }
                }
            } finally {
                // Runs even if listing the accounts throws, so the caller is always notified.
                initCallback.onArchiveConfigInited();
            }
        }));
        // Daemon, so this loader does not keep the JVM running.
        loadThread.setDaemon(true);
        loadThread.setName("archive-account-archive-config-loader");
        loadThread.start();
    }

    /**
     * Parses the FDATA JSON of the first row with FTYPE "archive" into a map, or returns an empty
     * map when there is no row or the value is blank.
     */
    private static Map<String, Object> queryParameterFromDB() {
        Map<String, Object> ret = new HashMap<>(2);
        String data = DB.query(DBRoute.basedata, "SELECT FDATA FROM T_CBS_ARCHI_PARAM WHERE FTYPE = ?", new Object[]{"archive"}, rs -> {
            if (rs.next()) {
                return rs.getString("FDATA");
            } else {
                return null;
            }
        });
        if (StringUtils.isNotBlank(data)) {
            ret = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
        }
        return ret;
    }

}
