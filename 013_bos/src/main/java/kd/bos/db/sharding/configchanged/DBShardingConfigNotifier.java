/*
 * Broadcasts that one entity's sharding configs changed. fireReloadShardingConfig writes
 * tenant#account#entity#time to the watcher setting under a cluster lock. Each listener added with
 * registReloadShardingConfigListener then receives the parsed ShardingConfigInfo when its node
 * hears the change. Listeners get notices for every tenant and account, so filtering by the info's
 * ids is theirs to do.
 */
package kd.bos.db.sharding.configchanged;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationUtil;

/**
 * Tells every node to reload the sharding configs of an entity of an account, by the setting
 * xdb.sharding.config.reload.watcher (tenant#account#entity#time).
 */
public class DBShardingConfigNotifier extends ZKWatchValueNotifier {
    private static final String WATCHER_KEY = "xdb.sharding.config.reload.watcher";
    private static final String LOCK_KEY = "/xdbsharding/fire_reload_config";

    /**
     * Hears the entities whose configs are to be reloaded.
     */
    @FunctionalInterface
    public interface ReloadShardingConfigListener {
        void onReceiveReloadShardingConfig(ShardingConfigInfo info);
    }

    /**
     * The entity, and the tenant and account whose configs changed.
     */
    public static class ShardingConfigInfo {
        private final String tenantId;
        private final String accountId;
        private final String entityName;

        public ShardingConfigInfo(String tenantId, String accountId, String entityName) {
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

    /**
     * Each call adds its own observer, and parsing runs inside that observer for every change
     * heard.
     */
    public static void registReloadShardingConfigListener(ReloadShardingConfigListener listener) {
        ConfigurationUtil.observeChange(WATCHER_KEY, (k, v) -> {
            String[] s = ((String) v).split("#");
            // Values with fewer than three fields are dropped silently; the trailing time is not
            // passed to the listener.
            if (s.length >= 3) {
                listener.onReceiveReloadShardingConfig(new ShardingConfigInfo(s[0], s[1], s[2]));
            }
        });
    }

    public static void fireReloadShardingConfig(String entityName) {
        RequestContextInfo rc = RequestContextInfo.get();
        // For example, entity bd_x in tenant t1, account a1 sends "t1#a1#bd_x#1000", which
        // listeners receive as info t1, a1, bd_x. The entity name is not lowercased. A '#' inside
        // it would leave listeners only the part before it.
        fireLimit(LOCK_KEY, WATCHER_KEY, rc.getTenantId() + '#' + rc.getAccountId() + '#' + entityName + '#'
                + System.currentTimeMillis());
    }
}
