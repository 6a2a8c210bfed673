/*
 * Holds archive service settings in static fields: some are refreshed through callbacks registered
 * with ConfigurationUtil in the static block, and the others are read once from system properties
 * when the class loads. The moving-item filter maps an account id to a set of lowercase entity
 * names, parsed from a semicolon-separated list of "account=entity,entity" entries. Each change
 * rebuilds that map and swaps in the new one. Moving threads call waitForArchiveMovingEnable and
 * block until the enable callback sets the flag and notifies on the same AtomicBoolean.
 */
package kd.bos.archive.service.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.config.AccountEnable;
import kd.bos.util.ConfigurationUtil;

public final class ArchiveServiceConfig {

    /**
     * Serves both as the enable flag and as the monitor that waiters block on, so the callback and
     * waitForArchiveMovingEnable must synchronize on this same object.
     */
    private static AtomicBoolean archiveMovingEnable = new AtomicBoolean(true);

    private final static String runningAppId = System.getProperty("archive.running.appid", "bos");

    /**
     * 扫描时间间隔
     */
    private static long scanInterval = 30 * 1000L;

    /**
     * 移动线程数
     */
    private static int archiveMovingThreads = 4;

    /**
     * 循环移动时间间隔 默认5秒
     */
    private static long movingInterval = 5 * 1000;

    /**
     * An empty map means no restriction, so every account and entity may move. The field is
     * volatile so that replacing the whole map makes the new map visible to other threads.
     */
    private static volatile Map<String/*accountid*/, Set<String/*entityname*/>> movingItems = new HashMap<>();

    private static boolean enableLog = false;

    private static boolean enableParallel = true;

    private static boolean archiveSplitDelEnable = true;

    /**
     * The default is four per available processor, so eight processors give 32.
     */
    private static int parallelThreads = Runtime.getRuntime().availableProcessors() * 4;

    static {
        ConfigurationUtil.observeString("archive.moving.items", "", v -> {
            Map<String, Set<String>> map = new HashMap<>();
            // A null or empty value leaves the map empty, which lifts all restrictions.
            if (v != null && v.length() > 0) {
                // For example "a1=T_X, t_y;a2=" becomes a1 mapped to {t_x, t_y} and a2 mapped to
                // an empty set.
                String[] items = v.split(";");
                for (String item : items) {
                    splitEntityName(item, map);
                }
            }

            // The map is filled completely before it is assigned, so readers never see a
            // half-built map.
            movingItems = map;
        });
        ConfigurationUtil.observeBoolean("archive.moving.enable", archiveMovingEnable.get(), v -> {
            // The flag is set before notifyAll, so each woken waiter rechecks its loop and sees
            // the new value.
            archiveMovingEnable.set(v);
            synchronized (archiveMovingEnable) {
                archiveMovingEnable.notifyAll();
            }
        });
        ConfigurationUtil.observeLong("archive.scanInterval", scanInterval, v -> scanInterval = v);
        ConfigurationUtil.observeBoolean("archive.log", false, v -> enableLog = v);
        ConfigurationUtil.observeBoolean("archive.split.del.enable", true, v -> archiveSplitDelEnable = v);
        ConfigurationUtil.observeLong("archive.moving.interval", movingInterval, v -> movingInterval = v);
        // These values are parsed once at class load, so a non-numeric property value makes
        // parseInt throw during class initialization.
        archiveMovingThreads = Integer.parseInt(System.getProperty("archive.moving.threads", String.valueOf(archiveMovingThreads)));
        enableParallel = Boolean.parseBoolean(System.getProperty("archive.parallel.enable", "true"));
        parallelThreads = Integer.parseInt(System.getProperty("archive.parallel.threads", String.valueOf(parallelThreads)));
    }

    public static boolean isEnable() {
        return AccountEnable.isEnable();
    }

    public static Map<String, Set<String>> getMovingItems() {
        return movingItems;
    }

    public static boolean canMovingAccountId(String accountId) {
        // A listed account passes even when its entity set is empty.
        return movingItems.isEmpty() || movingItems.containsKey(accountId);
    }

    public static boolean canMovingEntityName(String accountId, String entityName) {
        if (movingItems.isEmpty()) {
            return true;
        }

        Set<String> set = movingItems.get(accountId);
        if (set != null) {
            // "*" admits every entity. The set holds lowercase names, so entityName only matches
            // when it is also lowercase.
            return set.contains("*") || set.contains(entityName);
        }

        // The map is non-empty here and the account is not listed. An account listed with an empty
        // set also ends up false for every entity, even though canMovingAccountId accepts it.
        return false;
    }

    public static String getRunningAppId() {
        return runningAppId;
    }

    public static long getScanInterval() {
        return scanInterval;
    }

    public static int getArchiveMovingThreads() {
        return archiveMovingThreads;
    }

    public static long getMovingInterval() {
        return movingInterval;
    }

    public static boolean isEnableLog() {
        return enableLog;
    }

    public static boolean isEnableParallel() {
        return enableParallel;
    }

    public static boolean isArchiveSplitDelEnable() {
        return archiveSplitDelEnable;
    }

    public static int getParallelThreads() {
        return parallelThreads;
    }

    /**
     * Blocks while moving is disabled. An interrupt is caught, the thread's interrupt status is
     * restored, and the method returns false without waiting further; otherwise it returns true.
     */
    public static boolean waitForArchiveMovingEnable() {
        if (!archiveMovingEnable.get()) {
            synchronized (archiveMovingEnable) {
                while (!archiveMovingEnable.get()) {
                    try {
                        archiveMovingEnable.wait();
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Entries without '=' or with an empty account id are skipped. A repeated account id replaces
     * the earlier entry's set.
     */
    private static void splitEntityName(String entry, Map<String, Set<String>> map) {
        entry = entry.trim();
        int sep = entry.indexOf('=');
        if (sep != -1) {
            String accountId = entry.substring(0, sep).trim();
            if (accountId.length() > 0) {
                if (entry.endsWith("=")) {
                    //不加入任何实体
                    map.put(accountId, new HashSet<>());
                } else {
                    String[] items = entry.substring(sep + 1).split(",");
                    Set<String> set = new HashSet<>(items.length);
                    for (String item : items) {
                        set.add(item.trim().toLowerCase());
                    }
                    map.put(accountId, set);
                }
            }
        }
    }
}
