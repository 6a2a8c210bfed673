/*
 * Looks up the archive routes configured for the current tenant and account and reshapes them into
 * RouteInfo objects for callers. get() reads the tenant's JSON from ZooKeeper, picks the
 * data-center entry whose id equals the request's account id, and getFromJson groups its archive
 * entries by main key. Each RouteInfo starts with a "current" entry keyed by the route key itself,
 * followed by the archive entries. get(routeKey) picks one route from that list, and get(routeKey,
 * entityNumber) narrows it to the archives an entity has. Every call re-reads ZooKeeper; nothing
 * here caches the result.
 */
package kd.bos.db.archive;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class MCArchive
{
    private static final Log log = LogFactory.getLog("DB");

    private static final String ZK_SEP = "/";

    private static final String ZK_COMMON_PROP_PATH = "config/common/prop";

    private static final String ZK_TENANT_DATA_KEY = "mc.tenant.%s.data";

    private static final Log LOG = LogFactory.getLog("DB");

    /**
     * Returns an empty RouteInfo, with a null key and no entries, when routeKey is empty or
     * account archiving is switched off. It also returns one when no configured route has this
     * key. Otherwise it scans the list from get() for the first route with an equal key. A failure
     * while checking whether archiving is on is wrapped in a RuntimeException.
     */
    public static RouteInfo get(String routeKey) {
        long ts = System.currentTimeMillis();
        RouteInfo routeInfo = new RouteInfo();
        try {
            if ((StringUtils.isEmpty(routeKey)) || (!DBArchiveRuntime.get().getArchiveAccountEnable())) {
                return routeInfo;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // This triggers a fresh ZooKeeper read, so the time logged below includes that lookup.
        List<RouteInfo> routeInfoList = get();
        for (RouteInfo info : routeInfoList) {
            if (routeKey.equals(info.getRouteKey())) {
                routeInfo = info;
                break;
            }
        }
        // If the result cannot be turned into JSON, only the error is logged; the route is still
        // returned.
        boolean iLog = log.isInfoEnabled();
        if (iLog) {
            long ms = System.currentTimeMillis() - ts;
            StringBuilder msg = new StringBuilder();
            msg.append("----").append("MCArchive").append(".").append("get(String routeKey)").append("@").append(routeKey)
                .append("->return").append("----").append("\r\n");
            try {
                msg.append(JSONUtils.toString(routeInfo));
            } catch (IOException e) {
                LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            msg.append("\r\n").append("#cost:").append(ms).append("ms").append("\r\n");
            log.info(msg.toString());
        }
        return routeInfo;
    }

    /**
     * Builds a route for one entity. The current entry comes first, then the configured archives
     * named in the entity's list, in that list's order, then derived logic-archive entries. A
     * route with no archive entries is returned unchanged. When the entity has no archive list
     * (null), a bare empty RouteInfo is returned. Any exception is wrapped in a RuntimeException.
     */
    public static RouteInfo get(String routeKey, String entityNumber) {
        long ts = System.currentTimeMillis();
        RouteInfo routeInfo = get(routeKey);
        if (!routeInfo.hasArchiveRoute())
        {
            return routeInfo;
        }
        try
        {
            Object obj = DBArchiveRuntime.get().loadHasArchiveEntity(entityNumber);
            if (obj == null) {
                return new RouteInfo();
            }
            List<ArchiveInfo> archiveInfoList = routeInfo.getArchiveInfo();
            // Indexes the route's entries by key, including the current entry keyed by routeKey.
            // If a key appears twice, the later entry wins.
            Map<String, ArchiveInfo> existArchiveInfoMap = archiveInfoList.stream().collect(Collectors.toMap(ArchiveInfo::getKey, item -> item, (earlier, later) -> later));

            // Starts a fresh RouteInfo so only the keys the entity list names survive. This also
            // avoids reusing the hasArchiveRoute flag already cached on the old object.
            routeInfo = new RouteInfo(routeKey);
            routeInfo.getArchiveInfo().add(getCurrent(routeKey));

            // Keys in the entity list that the route does not configure are skipped. Matching
            // entries are the same ArchiveInfo instances taken from the route list, and a found
            // plan name overwrites their name and desc in place.
            for (String key : (List<String>)obj) {
                if (existArchiveInfoMap.get(key) != null) {
                    ArchiveInfo archiveInfo = existArchiveInfoMap.get(key);
                    String planName = (String)DBArchiveRuntime.get().loadArchivePlanName(archiveInfo.getKey());
                    if (planName != null) {
                        archiveInfo.setName(planName);
                        archiveInfo.setDesc(planName);
                    }
                    routeInfo.getArchiveInfo().add(archiveInfo);
                }
            }
            LogicArchiveRoute logicArchiveRoute;
            // Second pass over the same keys. A key that LogicArchiveRoute recognises as logical
            // is resolved to its real archive key. It is dropped when that real archive is not
            // configured for this route. Otherwise an entry derived from the real archive is
            // added, named after the logical key's own plan.
            for (String archiveKey : (List<String>)obj) {
                logicArchiveRoute = LogicArchiveRoute.of(archiveKey);
                if (logicArchiveRoute.isLogicArchiveRoute()) {
                    ArchiveInfo realArchiveInfo = existArchiveInfoMap.get(logicArchiveRoute.getRealArchiveKey());
                    if (realArchiveInfo == null) {
                        continue;
                    }
                    ArchiveInfo logic2ArchiveInfo = logicArchiveRoute.getLogic2ArchiveInfo(realArchiveInfo);
                    String planName = (String)DBArchiveRuntime.get().loadArchivePlanName(archiveKey);
                    if (planName != null) {
                        logic2ArchiveInfo.setName(planName);
                        logic2ArchiveInfo.setDesc(planName);
                    }
                    routeInfo.getArchiveInfo().add(logic2ArchiveInfo);
                }
            }
            boolean iLog = log.isInfoEnabled();
            if (iLog) {
                long ms = System.currentTimeMillis() - ts;
                StringBuilder msg = new StringBuilder();
                msg.append("----").append("MCArchive").append(".").append("get(String routeKey, String entityNumber)").append("@").append(routeKey).append("@").append(entityNumber)
                    .append("->return").append("----").append("\r\n");
                try {
                    msg.append(JSONUtils.toString(routeInfo));
                } catch (IOException e) {
                    LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                msg.append("\r\n").append("#cost:").append(ms).append("ms").append("\r\n");
                log.info(msg.toString());
            }
            return routeInfo;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The key is trimmed and lowercased, then compared with stored keys as they are; a null key
     * throws. The method is true only when some route holds an entry with that key that is not the
     * route's own current entry. Example: route "a" with entries [a, a_arch]. isArchiveRoute("
     * A_ARCH ") gives true, while isArchiveRoute("a") matches only the current entry and gives
     * false.
     */
    public static boolean isArchiveRoute(String routeKey)
    {
        routeKey = routeKey.trim().toLowerCase();
        for (RouteInfo ri : get()) {
            for (ArchiveInfo item : ri.getArchiveInfo()) {
                if ((routeKey.equals(item.getKey())) && (!ri.getRouteKey().equals(item.getKey()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the node at root + cluster name + "/config/common/prop/mc.tenant.<tenantId>.data". Its
     * content is a JSON array of data-center objects. The first object whose datacenterid equals
     * the account id supplies the routes. If none matches, or reading, decoding or casting fails,
     * the error is logged and an empty list is returned. A failure to get the request context is
     * rethrown instead.
     */
    public static List<RouteInfo> get() {
        long ts = System.currentTimeMillis();
        List<RouteInfo> rs = new ArrayList();
        RequestContextInfo rc;
        try {
            rc = RequestContextInfo.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String zkUrl = System.getProperty("configUrl");
        String tenantId = rc.getTenantId();
        String rootPath = ZKFactory.getZkRootPath(zkUrl);
        // Builds the same key as the ZK_TENANT_DATA_KEY pattern, filled with the tenant id.
        String tenantDataKey = String.format("mc.tenant.%s.data", new Object[] { tenantId });
        String tenantDataPath = rootPath + Instance.getClusterName() + "/" + "config/common/prop" + "/" + tenantDataKey;
        CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
        try {
            byte[] values = zkClient.getData().forPath(tenantDataPath);
            if (Objects.isNull(values)) {
                throw new Exception("Value from zk is null, key:" + tenantDataKey);
            }
            // Bytes are decoded with the JVM's default charset.
            String data = new String(values, Charset.defaultCharset());
            String accountId = rc.getAccountId();
            ArrayList dcs = JSONUtils.cast(data, ArrayList.class);
            for (Object o : dcs)
            {
                LinkedHashMap dc = (LinkedHashMap)o;
                // Entries without a datacenterid are skipped rather than treated as a mismatch.
                if (Objects.isNull(dc.get("datacenterid")))
                {
                    continue;
                }
                String dcId = (String)dc.get("datacenterid");
                if (accountId.equals(dcId)) {
                    List<RouteInfo> routeInfoList = getFromJson(dc.get("archiveInfo"));
                    boolean iLog = log.isInfoEnabled();
                    if (iLog) {
                        long ms = System.currentTimeMillis() - ts;
                        StringBuilder msg = new StringBuilder();
                        msg.append("----").append("MCArchive").append(".").append("get()").append("@")
                            .append("->return").append("----").append("\r\n");
                        try {
                            msg.append(JSONUtils.toString(routeInfoList));
                        } catch (IOException e) {
                            LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        }
                        msg.append("\r\n").append("#cost:").append(ms).append("ms").append("\r\n");
                        log.info(msg.toString());
                    }
                    return routeInfoList;
                }
            }
        }
        catch (Exception e) {
            LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return rs;
        }
        return rs;
    }

    /**
     * Groups the archive array by mainKey into one RouteInfo per main key, in first-seen order.
     * Each RouteInfo has the current entry first, then its archives in array order. Example:
     * [{m,k1},{n,k2},{m,k3}] gives [m: (m-current, k1, k3), n: (n-current, k2)]. Null input yields
     * an immutable empty list.
     */
    private static List<RouteInfo> getFromJson(Object archiveInfo) {
        if (Objects.isNull(archiveInfo)) {
            return Collections.emptyList();
        }
        Map<String, RouteInfo> routeInfoMap = new HashMap();
        List<String> mainKeys = new ArrayList();
        ArrayList archiveKeys = (ArrayList)archiveInfo;

        for (Object o : archiveKeys) {
            LinkedHashMap<String, Object> archiveKey = (LinkedHashMap)o;
            String mainKey = (String)archiveKey.get("mainKey");
            RouteInfo routeInfo = routeInfoMap.get(mainKey);
            if (Objects.isNull(routeInfo)) {
                routeInfo = new RouteInfo(mainKey);
                routeInfo.getArchiveInfo().add(getCurrent(mainKey));
            }
            String key = (String)archiveKey.get("key");
            String name = (String)archiveKey.get("name");
            String desc = (String)archiveKey.get("desc");
            routeInfo.getArchiveInfo().add(new ArchiveInfo(key, name, desc));
            routeInfoMap.put(mainKey, routeInfo);
            // HashMap keeps no order, so this list records each main key once, in first-seen
            // order, for building the result.
            if (!mainKeys.contains(mainKey)) {
                mainKeys.add(mainKey);
            }
        }
        List<RouteInfo> rs = new ArrayList(mainKeys.size());
        for (String mainKey : mainKeys) {
            rs.add(routeInfoMap.get(mainKey));
        }
        return rs;
    }

    /**
     * The current entry's key equals the route key. hasArchiveRoute and isArchiveRoute rely on
     * that to tell the live data from archives. Name and desc both carry a fixed label.
     */
    private static ArchiveInfo getCurrent(String routeKey) {
        String currentLabel = "当期";
        return new ArchiveInfo(routeKey, currentLabel, currentLabel);
    }
}
