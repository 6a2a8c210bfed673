/*
 * Spreads archive config reload requests through one watched setting. fireReloadArchiveConfig
 * builds a tenant#account#entity#time value and hands it, together with a lock path, to the
 * inherited fireLimit. registerReloadArchiveConfigListener observes that setting and turns each
 * changed value back into an ArchiveConfigInfo for its listener, ignoring the trailing time.
 */
package kd.bos.db.archive.configchanged;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationUtil;

/**
 * Tells every node to reload the archive configs of an entity of an account, by the setting
 * db.archive.config.reload.watcher (tenant#account#entity#time).
 */
public class DBArchiveConfigNotifier extends ZKWatchValueNotifier {
    private static final String WATCHER_KEY = "db.archive.config.reload.watcher";
    private static final String LOCK_KEY = "/dbarchive/fire_reload_config";

    /**
     * Hears the entities whose archive configs are to be reloaded.
     */
    @FunctionalInterface
    public interface ReloadArchiveConfigListener {
        void onReceiveReloadArchiveConfig(ArchiveConfigInfo info);
    }

    /**
     * The entity, and the tenant and account whose archive configs changed.
     */
    public static class ArchiveConfigInfo {
        private final String tenantId;
        private final String accountId;
        private final String entityName;

        public ArchiveConfigInfo(String tenantId, String accountId, String entityName) {
            this.tenantId = tenantId;
            this.accountId = accountId;
            this.entityName = entityName;
        }

        public String getTenantId() {
            return tenantId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getEntityName() {
            return entityName;
        }

        @Override
        public String toString() {
            return tenantId + '#' + accountId + '#' + entityName;
        }
    }

    public static void registerReloadArchiveConfigListener(ReloadArchiveConfigListener listener) {
        ConfigurationUtil.observeChange(WATCHER_KEY, (k, v) -> {
            // Splits on #, ignores a value with fewer than three parts, and drops the parts past
            // the third, such as the time; for example, t1#a1#bill#1700 gives tenant t1, account
            // a1 and entity bill.
            String[] s = ((String) v).split("#");
            if (s.length >= 3) {
                listener.onReceiveReloadArchiveConfig(new ArchiveConfigInfo(s[0], s[1], s[2]));
            }
        });
    }

    public static void fireReloadArchiveConfig(String entityName) {
        // The tenant and account come from the calling thread's request context, so a thread
        // without one writes them as null.
        RequestContextInfo rc = RequestContextInfo.get();
        fireLimit(LOCK_KEY, WATCHER_KEY, rc.getTenantId() + '#' + rc.getAccountId() + '#' + entityName + '#'
                + System.currentTimeMillis());
    }
}
