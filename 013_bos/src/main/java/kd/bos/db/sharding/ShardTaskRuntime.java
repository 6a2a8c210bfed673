/*
 * Keeps, per tenant#account, the main tables whose sharding tasks are paused, and broadcasts pause
 * and resume to the cluster. fireLimitTaskPaused writes the notice through fireLimit. The
 * observer, registered when the class loads, parses each notice it hears and updates the shared
 * runtimes map that get() reads.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.util.ConfigurationUtil;

/**
 * Which sharding tasks (by main table) of a tenant's account are paused; a pause or resume is
 * sent to every node by the setting xdb.sharding.task.paused.watcher
 * (tenant#account#table#paused#time).
 */
public final class ShardTaskRuntime extends ZKWatchValueNotifier {
    private static final String WATCHER_KEY = "xdb.sharding.task.paused.watcher";
    private static final String LOCK_KEY = "/xdbsharding/fire_task_paused";
    /**
     * Keyed "tenant#account". The observer and get() both use computeIfAbsent, so whichever runs
     * first creates the runtime and the other finds the same set.
     */
    private static final Map<String, ShardTaskRuntime> runtimes = new ConcurrentHashMap<>();

    static {
        ConfigurationUtil.observeChange(WATCHER_KEY, (k, v) -> {
            String[] s = ((String) v).split("#");
            // Values with fewer than four fields are ignored, and the time field is never read.
            // For example, "t1#a1#t_x#1#99" adds t_x to runtime t1#a1, and "t1#a1#t_x#0#120"
            // removes it again; any flag other than "1" counts as a resume.
            if (s.length >= 4) {
                ShardTaskRuntime rt = runtimes.computeIfAbsent(s[0] + '#' + s[1], key -> new ShardTaskRuntime());
                if ("1".equals(s[3])) {
                    rt.pausedTables.add(s[2]);
                } else {
                    rt.pausedTables.remove(s[2]);
                }
            }
        });
    }

    /**
     * A concurrent set, because the observer thread writes while request threads read. Names
     * arrive lowercased by fireLimitTaskPaused.
     */
    private final Set<String> pausedTables = ConcurrentHashMap.newKeySet();

    private ShardTaskRuntime() {
    }

    public static ShardTaskRuntime get() {
        RequestContextInfo rc = RequestContextInfo.get();
        return runtimes.computeIfAbsent(rc.getTenantId() + '#' + rc.getAccountId(), key -> new ShardTaskRuntime());
    }

    public boolean isTaskPaused(String mainTable) {
        // Lowercased so that a caller's "T_X" matches the stored "t_x".
        return pausedTables.contains(mainTable.toLowerCase());
    }

    public void fireLimitTaskPaused(boolean paused, String tableName) {
        RequestContextInfo rc = RequestContextInfo.get();
        // The time field makes two successive pauses of one table still write differing values.
        fireLimit(LOCK_KEY, WATCHER_KEY, rc.getTenantId() + '#' + rc.getAccountId() + '#' + tableName.toLowerCase() + '#'
                + (paused ? 1 : 0) + '#' + System.currentTimeMillis());
    }
}
