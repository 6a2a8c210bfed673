/*
 * Caches archive parameters per account under a cluster-qualified key and creates an empty entry
 * on first lookup. Loaders fill entries from the database, and enable-changed events update them.
 */
package kd.bos.archive.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;

public final class ArchiveParameters {

    /**
     * 按集群名和帐套区分存储每个帐套的归档参数
     */
    private static final Map<String, ArchiveParameterValues> accountArchiveParameterMap = new ConcurrentHashMap<>();

    private static String getAccountRegion(String accountId) {
        // Prefixes the cluster name, e.g. cluster "c1" and account "100" give the key "c1.100".
        return Instance.getClusterName() + '.' + accountId;
    }

    public static ArchiveParameterValues get() {
        // Uses the account of the current request context, so one must be set on this thread.
        return get(RequestContext.get().getAccountId());
    }

    /**
     * 获取指定帐套的归档参数，不存在时创建空参数
     */
    private static ArchiveParameterValues get(String accountId) {
        return accountArchiveParameterMap.computeIfAbsent(getAccountRegion(accountId), k -> new ArchiveParameterValues());
    }


    /**
     * Merges into the current account's entry: keys in param overwrite existing values and other
     * keys are kept.
     */
    public static ArchiveParameterValues setMap(Map<String, Object> param) {
        ArchiveParameterValues ret = get();
        ret.putAll(param);
        return ret;
    }

    public static void onAccountArchiveEnableChanged(String accountId, boolean enable) {
        ArchiveParameterValues pm = get(accountId);
        // The flag is set before the flush, so the enabled-account set reflects the new value.
        pm.setEnable(enable);
        pm.flushToMovingService(accountId);
    }

}
