/*
 * Splits an archive key at its first "$" into a real key and a logic suffix. It caches one parsed
 * instance per key for each tenant#account pair of the request context. getLogic2ArchiveInfo then
 * carries the suffix onto the real archive's key, name and description.
 */
package kd.bos.db.archive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;

public class LogicArchiveRoute {
    private static Map<String, Map<String, LogicArchiveRoute>> accountCache = new ConcurrentHashMap<>();

    public final static String logicPrefix = "$";
    private final String realArchiveKey;
    private final String logicSuffix;
    private final boolean isLogicArchiveRoute;

    public static LogicArchiveRoute of(String archiveKey) {
        Map<String, LogicArchiveRoute> logicArchiveRouteMap = accountCache.get(getTenantAccountKey());
        if (logicArchiveRouteMap != null) {
            // A fast-path read first, then computeIfAbsent keeps a single instance per key.
            LogicArchiveRoute logicArchiveRoute = logicArchiveRouteMap.get(archiveKey);
            if (logicArchiveRoute != null) return logicArchiveRoute;
            return logicArchiveRouteMap.computeIfAbsent(archiveKey, k -> new LogicArchiveRoute(k));
        }
        // The first call for this tenant and account creates its cache.
        logicArchiveRouteMap = new ConcurrentHashMap<>();
        accountCache.put(getTenantAccountKey(), logicArchiveRouteMap);
        return logicArchiveRouteMap.computeIfAbsent(archiveKey, k -> new LogicArchiveRoute(k));
    }

    private LogicArchiveRoute(String  archiveKey) {
        // For "arc01$2" the real key is "arc01" and the suffix "$2", with the "$" kept; a key
        // without "$" is its own real key with an empty suffix.
        int indexLg = archiveKey.indexOf(logicPrefix);
        if (indexLg != -1) {
            realArchiveKey = archiveKey.substring(0,indexLg);
            logicSuffix = archiveKey.substring(indexLg);
            isLogicArchiveRoute = true;
        } else {
            realArchiveKey = archiveKey;
            logicSuffix = "";
            isLogicArchiveRoute = false;
        }
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }

    public String getLogicSuffix() {
        return logicSuffix;
    }

    public boolean isLogicArchiveRoute() {
        return isLogicArchiveRoute;
    }

    public ArchiveInfo getLogic2ArchiveInfo(ArchiveInfo realArchiveInfo) {
        // With suffix "$2", an info with key k, name n and desc d becomes k$2, n$2 and d$2; with
        // no suffix the values are copied unchanged.
        return new ArchiveInfo(realArchiveInfo.getKey()+ logicSuffix,realArchiveInfo.getName() + logicSuffix,realArchiveInfo.getDesc()+ logicSuffix);
    }

    private static String getTenantAccountKey() {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + '#' + rc.getAccountId();
    }
}
