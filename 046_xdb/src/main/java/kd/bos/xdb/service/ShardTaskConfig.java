/*
 * Holds the tuning switches for sharding data moves as static fields, read from system properties
 * when the class loads. Some of them are also kept in step with configuration changes through
 * ConfigurationUtil observers. The enable flag also serves as a monitor:
 * waitForShardingMovingEnable blocks moving threads while it is false, and its observer wakes them
 * when the value changes. The xdb.shardingmoving.items value limits which account ids and entity
 * names may be moved, and an empty setting allows all of them.
 */
package kd.bos.xdb.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.util.ConfigurationUtil;

/**
 * shardingmoving参数控制类
 *
 */
public final class ShardTaskConfig {
    /**
     * Each default applies when its system property is absent; the thread, parallel, backup and
     * quick settings are read only at class load and change only through the setters.
     */
    private static int shardingMovingThreads = 4;
    private static boolean enableMovingParallel = true;
    private static boolean enableMovingBackup = true;
    /**
     * Four parallel moving threads per available processor, e.g. 32 on an 8-processor machine.
     */
    private static int movingParallelThreads = Runtime.getRuntime().availableProcessors() * 4;
    /**
     * Serves both as the on/off flag and as the lock that waiting threads sleep on.
     */
    private static AtomicBoolean shardingMovingEnable = new AtomicBoolean(true);
    //数据迁移轮询间隔时间
    private static long interval = 5000L;
    //可用迁移列表
    private static Map<String, Set<String>> movingItems = new HashMap<>();
    //是否检测重复的数据
    private static boolean enableCheckDuplicate = true;
    //是否关闭快速迁移
    private static boolean shardingMovingDisableQuick = false;
    //是否记录迁移日志
    private static boolean enableMovingLog = false;

    static {
        // A non-numeric property value makes Integer.parseInt throw while the class initializes.
        shardingMovingThreads = Integer.parseInt(System.getProperty("xdb.shardingmoving.threads", String.valueOf(shardingMovingThreads)));
        // Boolean.parseBoolean treats any value other than true, in any letter case, as false.
        enableMovingParallel = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.parallel.enable", "true"));
        enableMovingBackup = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.backup.enable", "true"));
        shardingMovingDisableQuick = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.disable.quick", "false"));
        movingParallelThreads = Integer.parseInt(System.getProperty("xdb.shardingmoving.parallel.threads", String.valueOf(movingParallelThreads)));

        // The flag is set before notifyAll, so woken threads read the new value; if it is still
        // false they go back to waiting.
        ConfigurationUtil.observeBoolean("xdb.shardingmoving.enable", shardingMovingEnable.get(), v -> {
            shardingMovingEnable.set(v);
            synchronized (shardingMovingEnable) {
                shardingMovingEnable.notifyAll(); // 开关置为true时，需要唤醒等待线程
            }
        });

        ConfigurationUtil.observeLong("xdb.shardingmoving.interval", interval, v -> {
            interval = v;
        });

        // Items look like accountId=entity,entity;accountId=...; a fresh map is built and then
        // assigned in one step instead of editing the map in use, and an empty value clears every
        // limit.
        ConfigurationUtil.observeString("xdb.shardingmoving.items", "", v -> {
            Map<String, Set<String>> map = new HashMap<>();
            if (v != null && v.length() > 0) {
                String ss[] = v.split(";");
                for (String s : ss) {
                    splitEntityName(s, map);
                }
            }
            movingItems = map;
        });

        ConfigurationUtil.observeBoolean("xdb.manager.check.duplicate", true, v -> {
            enableCheckDuplicate = v;
        });

        ConfigurationUtil.observeBoolean("xdb.manager.moving.log", false, v -> {
            enableMovingLog = v;
        });
    }

    /**
     * 支持的实体配置
     * 
     * @param s
     * @param map
     */
    public static void splitEntityName(String s, Map<String, Set<String>> map) {
        // Example: " 1001 = A, b " maps 1001 to {a, b}; "1001=" maps it to an empty set, which
        // lets the account pass but rejects every entity; an item without '=' or with an empty
        // account id is ignored, and a repeated account id replaces the earlier set.
        s = s.trim();
        int i = s.indexOf('=');
        if (i != -1) {
            String accountId = s.substring(0, i).trim();
            if (accountId.length() > 0) {
                if (s.endsWith("=")) {
                    map.put(accountId, new HashSet<>());
                } else {
                    String[] entityNames = s.substring(i + 1).split(",");
                    Set<String> set = new HashSet<>(entityNames.length);
                    for (String name : entityNames) {
                        set.add(name.trim().toLowerCase());
                    }
                    map.put(accountId, set);
                }
            }
        }
    }

    /**
     * Returns at once when moving is enabled; otherwise it blocks until the observer sets the flag
     * true and calls notifyAll. An interrupt does not end the wait, because the loop checks the
     * flag again.
     */
    public static void waitForShardingMovingEnable() {
        if (!shardingMovingEnable.get()) {
            synchronized (shardingMovingEnable) {
                while (!shardingMovingEnable.get()) {
                    try {
                        shardingMovingEnable.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
    }

    static int getShardingMovingThreads() {
        return shardingMovingThreads;
    }

    public static boolean isEnableMovingParallel() {
        return enableMovingParallel;
    }

    public static void setEnableMovingParallel(boolean enableMovingParallel) {
        ShardTaskConfig.enableMovingParallel = enableMovingParallel;
    }

    public static boolean isEnableMovingBackup() {
        return enableMovingBackup;
    }

    public static void setEnableMovingBackup(boolean enableMovingBackup) {
        ShardTaskConfig.enableMovingBackup = enableMovingBackup;
    }

    public static int getMovingParallelThreads() {
        return movingParallelThreads;
    }

    public static void setMovingParallelThreads(int movingParallelThreads) {
        ShardTaskConfig.movingParallelThreads = movingParallelThreads;
    }

    public static long getInterval() {
        return interval;
    }

    /**
     * An empty item map allows every account; otherwise the account must appear as a key.
     */
    public static boolean canMovingAccountId(String accountId) {
        return movingItems.isEmpty() || movingItems.containsKey(accountId);
    }

    /**
     * Entity names are stored lower-cased, so entityName matches only in lower case; a * in an
     * account's set allows all of its entities, and an account missing from a non-empty map is
     * rejected.
     */
    public static boolean canMovingEntityName(String accountId, String entityName) {
        if (movingItems.isEmpty()) {
            return true;
        }

        Set<String> set = movingItems.get(accountId);
        if (set != null) {
            return set.contains("*") || set.contains(entityName);
        }

        return false;
    }

    public static boolean isEnableCheckDuplicate() {
        return enableCheckDuplicate;
    }

    public static void setEnableCheckDuplicate(boolean enableCheckDuplicate) {
        ShardTaskConfig.enableCheckDuplicate = enableCheckDuplicate;
    }

    public static boolean isEnableMovingLog() {
        return enableMovingLog;
    }

    public static void setEnableMovingLog(boolean enableMovingLog) {
        ShardTaskConfig.enableMovingLog = enableMovingLog;
    }

    public static boolean isShardingMovingDisableQuick() {
        return shardingMovingDisableQuick;
    }

    public static void setShardingMovingDisableQuick(boolean shardingMovingDisableQuick) {
        ShardTaskConfig.shardingMovingDisableQuick = shardingMovingDisableQuick;
    }

}
