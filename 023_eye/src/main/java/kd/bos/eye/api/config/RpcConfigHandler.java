/*
 * Serves an HTTP endpoint that lists RPC timeout settings for each API of the current cluster, and
 * can save one. It keeps the table t_monitor_rpc_config and a ZooKeeper subtree under getRootPath
 * in step. When the class loads, a background thread mirrors that subtree into system properties.
 * If a database is configured and the thread wins a distributed lock, it also rebuilds the subtree
 * from the table. For each request, handle0 reads the POST body and saves an entry first when
 * requestType is 2. It then counts the matching APIs, fetches one page joined with API metadata,
 * fills in missing timeouts from the RPC framework default, and sorts by update time. Both the
 * rebuild and the save name nodes "appId.apiName", or just apiName when appId is empty.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.dlock.DLock;
import kd.bos.eye.api.config.vo.RpcConfigInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class RpcConfigHandler extends AbstractHttpHandler {
    private static Log log = LogFactory.getLog(RpcConfigHandler.class);
    /**
     * The work runs on a thread named "InitRpcConfigInfo", so the static initializer returns at
     * once rather than waiting on ZooKeeper or the database.
     */
    private static void initRpcConfigInfo() {
        new Thread(() -> {
            // The lock name comes from getPath, a fixed string, so every instance running this
            // code competes for the same lock. It is created before the try so the finally block
            // can reach it.
            DLock dLock = DLock.create(getPath());
            try {
                String configUrl = System.getProperty("configUrl");
                CuratorFramework client = ZKFactory.getZKClient(configUrl);
                ZookeeperConfiguration zkconfig = new ZookeeperConfiguration(configUrl, getRootPath());
                // The listener is registered before the database check, so instances without a
                // database still copy each changed key and value into system properties. Both are
                // cast to String.
                zkconfig.addConfigurationChangeListener((k, v) -> {
                    System.setProperty((String) k, (String) v);
                });
                // Without a configured database nothing is rebuilt, but the listener registered
                // above stays active.
                if (!"true".equals(System.getProperty("isDBConfigured"))) {
                    return;
                }
                // tryLock does not wait; an instance that fails to get the lock skips the rebuild.
                if (!dLock.tryLock()) {
                    return;
                }
                try {
                    // Deleting the whole root first removes nodes whose rows no longer exist in
                    // the table. A failure is only logged and the rebuild continues; saveZK then
                    // overwrites any nodes that remain.
                    client.delete().deletingChildrenIfNeeded().forPath(getRootPath());
                } catch (Exception e) {
                    log.warn("RpcConfigHandler delete child error", e);
                }
                Map<String, String> rpcConfigMap = getRpcConfigMap();
                for (Map.Entry<String, String> entry : rpcConfigMap.entrySet()) {
                    String childrenPath = getRootPath() + '/' + entry.getKey();

                    saveZK(childrenPath, entry.getValue());
                }

                // Once the rebuild is done, every key zkconfig currently holds is copied into
                // system properties.
                Iterator iter = zkconfig.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = zkconfig.getProperty(key);
                    System.setProperty(key, value);
                }
            } catch (Exception e) {
                log.error("RpcConfigHandler initRpcConfigInfo error", e);
            } finally {
                dLock.unlock();
            }
        }, "InitRpcConfigInfo").start();


    }


    static {
        initRpcConfigInfo();
    }

    /**
     * Reads all config rows for this cluster. For example, appId "bos" with apiName "queryUser"
     * gives the key "bos.queryUser", and an empty appId gives just "queryUser". When two rows map
     * to the same key, the later row in query order wins. Null timeouts stay in the map, and
     * saveZK skips them.
     */
    private static Map<String, String> getRpcConfigMap() {
        Map<String, String> map = new HashMap<>(8);
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fappid,fapiname,ftimeout from t_monitor_rpc_config where fclustername = ?";
        List queryList = new ArrayList<>(1);
        Collections.addAll(queryList, Instance.getClusterName());
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
        for (Result row : rows) {
            String appId = row.getString("fappid");
            String apiName = row.getString("fapiname");
            String timeout = row.getString("ftimeout");
            if (StringUtils.isNotEmpty(appId)) {
                String key = appId + "." + apiName;
                map.put(key, timeout);
            } else {
                map.put(apiName, timeout);
            }
        }
        return map;
    }

    /**
     * Builds the path from the ZooKeeper root that ZKFactory derives from configUrl, then the
     * cluster name and a fixed suffix. The rebuild, the save and updateRpcConfigInfo all use it,
     * so their paths match.
     */
    private static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/config/rpcConfig";
    }

    /**
     * Creates the node with parents when absent, otherwise overwrites its data. A null timeout is
     * skipped because it is encoded as UTF-8 bytes.
     */
    private static void saveZK(String childrenPath, String timeout) throws Exception {
        if (timeout == null) {
            return;
        }
        // The client is looked up from configUrl on every call instead of being passed in.
        String hosts = System.getProperty("configUrl");
        //1.建立一个客户端连接，hosts写IP:端口
        CuratorFramework client = ZKFactory.getZKClient(hosts);
               //建立器链式创建节点
        Stat exists = client.checkExists().forPath(childrenPath);
        if (exists == null) {
            client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(childrenPath, timeout.getBytes(StandardCharsets.UTF_8));
        } else {
            client.setData().forPath(childrenPath, timeout.getBytes(StandardCharsets.UTF_8));
        }

    }

    /**
     * Walks up through File.getParentFile until null, creating each missing ancestor before the
     * child. Backslashes become slashes so Windows separators give valid ZooKeeper paths. Errors
     * are logged for each level and not rethrown.
     */
    private static void createPath(CuratorFramework client, File file) {
        if (file != null) {
            try {
                String path = file.getPath().replaceAll("\\\\", "/");
                Stat exists = client.checkExists().forPath(path);
                if (exists == null) {
                    createPath(client, file.getParentFile());
                    client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(path, null);
                }
            } catch (Exception e) {
                log.error("RpcConfigHandler create zookeeper path exception", e);
            }
        }
    }

    private static String getPath() {
        return "/dlock/monitor/rpcConfigHandler/initRpcConfigInfo";
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, Object> returnMap = new HashMap<>(2);
            // With no database, the reply is code 0 with enable "false" and no list.
            if (!DBHelper.dbIsConfigured()) {
                response.setCode(0);
                returnMap.put("enable", "false");
                response.setData(returnMap);
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }
            RpcConfigInfo paramInfo = ExchangeVueUtils.parseJsonFromPost(exchange, RpcConfigInfo.class);
            int page = paramInfo.getPage();
            int size = paramInfo.getSize();
            int requestType = paramInfo.getRequestType();
            String queryApiName = null;
            // After a save (requestType 2), queryApiName stays null, so the page returned is
            // unfiltered. Any other request type filters by the posted apiName.
            if (requestType == 2) {
                updateRpcConfigInfo(paramInfo);
            } else {
                queryApiName = paramInfo.getApiName();
            }
            //分库的标识
            boolean isAppSplit = false;
            // Split mode changes both the join condition and the metadata filter in the queries
            // below.
            if (Instance.isAppSplit()) {
                isAppSplit = true;
            }
            //获取表总行数
            int totalRows = getTotalRows(queryApiName, isAppSplit);
            DBRequest dbRequest = new DBRequest();
            List queryList = new ArrayList<>(3);
            // For example, page 3 with size 20 gives offset 40, which renders as "select top
            // 20,40". A page of 0 would give a negative offset.
            int offset = (page - 1) * size;
            StringBuilder querySqlBuilder = new StringBuilder();
            String querySql = null;
            if (StringUtils.isEmpty(queryApiName)) {
                // The left join keeps every registered API, even one with no config row. ISNULL
                // swaps in the 2000-01-01 parameter for a missing update time, so unconfigured
                // APIs sort after configured ones. In split mode, both the config and metadata
                // appId must be non-empty. Otherwise the two appIds must be equal, and the
                // metadata appId must be empty or 'qing'.
                querySql = querySqlBuilder.append("select top ")
                        .append(size).append(',').append(offset)
                        .append(" fapiname, fappid, ftimeout,fupdatetime from (")
                        .append("select a.fapiname,a.fappid,r.ftimeout,ISNULL(r.fupdatetime,?) as fupdatetime from t_monitor_api_metadata a left join t_monitor_rpc_config r on a.fapiname = r.fapiname and a.fclustername = r.fclustername ")
                        .append(isAppSplit ? "and r.fappid !=''" : "and (a.fappid = r.fappid) ")
                        .append("where a.fclustername = ? and a.ftype = ? ")
                        .append(isAppSplit ? "and a.fappid !=''" : "and (a.fappid ='' or a.fappid = 'qing')")
                        .append(") ar")
                        .append(" ORDER BY ar.fupdatetime desc")
                        .toString();
                // The parameters follow placeholder order: the fallback date, the cluster name,
                // then the RPC type (default "dubbo") matched against ftype.
                Collections.addAll(queryList, LocalDate.of(2000, 1, 1), Instance.getClusterName(), System.getProperty("mservice.rpctype", "dubbo"));
            } else {
                querySql = querySqlBuilder.append("select top ")
                        .append(size).append(',').append(offset)
                        .append(" fapiname, fappid, ftimeout,fupdatetime from (")
                        .append("select a.fapiname,a.fappid,r.ftimeout,ISNULL(r.fupdatetime,?) as fupdatetime from t_monitor_api_metadata a left join t_monitor_rpc_config r on a.fapiname = r.fapiname and a.fclustername = r.fclustername ")
                        .append(isAppSplit ? "and r.fappid !=''" : "and (a.fappid = r.fappid) ")
                        .append("where a.fclustername = ? and a.ftype = ? ")
                        .append(isAppSplit ? "and a.fappid !=''" : "and (a.fappid ='' or a.fappid = 'qing')")
                        .append(" and a.fapiname like ? ")
                        .append(") ar")
                        .append(" ORDER BY ar.fupdatetime desc")
                        .toString();
                // The name is wrapped in percent signs for a substring match, so "user" becomes
                // "%user%", bound to the fourth placeholder.
                Collections.addAll(queryList, LocalDate.of(2000, 1, 1), Instance.getClusterName(), System.getProperty("mservice.rpctype", "dubbo"), '%' + queryApiName + '%');
            }
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
            List<RpcConfigInfo> resultList = new ArrayList<>(retunList.size());
            String defaultTimeout = null;
            // The default comes from dubbo.consumer.timeout for dubbo and ribbon.ReadTimeout for
            // feign. Any other type leaves it null. The feign branch reads the property without a
            // default, so it matches only when mservice.rpctype is set explicitly.
            if ("dubbo".equals(System.getProperty("mservice.rpctype", "dubbo"))) {
                defaultTimeout = System.getProperty("dubbo.consumer.timeout");
            } else if ("feign".equals(System.getProperty("mservice.rpctype"))) {
                defaultTimeout = System.getProperty("ribbon.ReadTimeout");
            }

            for (Result row : retunList) {
                RpcConfigInfo rpcConfigInfo = new RpcConfigInfo();
                String apiName = row.getString("fapiname");
                String timeout = row.getString("ftimeout");
                Date date = row.getDate("fupdatetime");
                rpcConfigInfo.setApiName(apiName);
                rpcConfigInfo.setAppId(row.getString("fappid"));
                // A null or empty stored timeout shows the framework default, so unconfigured APIs
                // still display a value.
                rpcConfigInfo.setTimeout(StringUtils.isNotEmpty(timeout) ? timeout : defaultTimeout);
                rpcConfigInfo.setUpdateTime(date);
                resultList.add(rpcConfigInfo);
            }

            // This re-sorts the page in memory. The order can differ from the SQL only where
            // update times are null or tied.
            dateSort(resultList);

            returnMap.put("rpcConfigList", resultList);
            returnMap.put("total", totalRows);
            response.setCode(0);
            response.setData(returnMap);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(BosRes.get("bos-eye", "RpcConfigHandler_1", "查询异常，异常信息：" + e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);

    }

    /**
     * A null update time counts as 0, so those entries go last. List.sort is stable, so entries
     * with equal times keep their SQL order.
     */
    private void dateSort(List<RpcConfigInfo> list) {
        list.sort((o1, o2) -> {
            Long time1;
            if (o1.getUpdateTime() == null) {
                time1 = 0l;
            } else {
                time1 = o1.getUpdateTime().getTime();
            }
            Long time2;
            if (o2.getUpdateTime() == null) {
                time2 = 0l;
            } else {
                time2 = o2.getUpdateTime().getTime();
            }
            // newest first
            return Long.compare(time2, time1);
        });
    }

    /**
     * The count comes back as a string in column "total" of the first row and is parsed to int. An
     * empty result or a non-numeric value throws, and handle0 turns that into code -1.
     */
    private int getTotalRows(String queryApiName, boolean isAppSplit) {
        StringBuilder querySqlBuilder = new StringBuilder();
        String querySql = null;
        DBRequest dbRequest = new DBRequest();
        List queryList = new ArrayList<>(3);
        if (StringUtils.isEmpty(queryApiName)) {
            querySql = querySqlBuilder.append("select count(1) total ")
                    .append("from t_monitor_api_metadata a where a.fclustername = ? and a.ftype = ?")
                    .append(isAppSplit ? "and a.fappid !=''" : "and (a.fappid ='' or a.fappid = 'qing')").toString();
            Collections.addAll(queryList, Instance.getClusterName(), System.getProperty("mservice.rpctype", "dubbo"));
        } else {
            querySql = querySqlBuilder.append("select count(1) total ")
                    .append("from t_monitor_api_metadata a where a.fclustername = ? and a.ftype = ? and a.fapiname like ?")
                    .append(isAppSplit ? "and a.fappid !=''" : "and (a.fappid ='' or a.fappid = 'qing')").toString();
            Collections.addAll(queryList, Instance.getClusterName(), System.getProperty("mservice.rpctype", "dubbo"), '%' + queryApiName + '%');
        }
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
        return Integer.parseInt(retunList.get(0).getString("total"));
    }

    /**
     * A null appId becomes "" so it matches rows stored with an empty appId. A request for an API
     * that is not registered returns without error and changes nothing.
     */
    private void updateRpcConfigInfo(RpcConfigInfo rpcConfigInfo) throws Exception {
        DBRequest dbRequest = new DBRequest();
        String apiName = rpcConfigInfo.getApiName();
        String appId = rpcConfigInfo.getAppId() == null ? "" : rpcConfigInfo.getAppId();
        if (!isApiRegistered(appId, apiName)) {
            return;
        }
        //先查询  配置表中是否有对应的数据
        String querySql = "select fid from t_monitor_rpc_config where fclustername = ? and fappid = ? and fapiname = ?";
        List queryList = new ArrayList<>(3);
        Collections.addAll(queryList, Instance.getClusterName(), appId, apiName);
        //不存在则保存
        String insertSql = "insert into t_monitor_rpc_config values(?,?,?,?,?,?)";
        List insertList = new ArrayList<>(6);
        Collections.addAll(insertList, ID.genLongId(), Instance.getClusterName(), appId, apiName,
                rpcConfigInfo.getTimeout(), LocalDateTime.now());
        //存在则更新
        String updateSql = "update t_monitor_rpc_config set ftimeout= ?,fupdatetime = ? " +
                "where fclustername = ? and fappid = ? and fapiname = ?";
        List updateList = new ArrayList<>(5);
        Collections.addAll(updateList, rpcConfigInfo.getTimeout(), LocalDateTime.now(),
                Instance.getClusterName(), appId, apiName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
        // A single DBRequest carries the existence query, the insert and the update, and the
        // statement decides which write to run. When it reports nothing saved, ZooKeeper is left
        // unchanged.
        boolean saved = MetadataFactory.getStatement().execute(dbRequest);
        if (!saved) {
            return;
        }
        // This builds the key the same way getRpcConfigMap does, so it overwrites the node the
        // startup rebuild created. Listeners on every instance then pick up the new value.
        String childrenPath = null;
        String parentPath = getRootPath();
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(appId)) {
            childrenPath = sb.append(parentPath).append('/').append(appId).append(".").append(rpcConfigInfo.getApiName()).toString();
        } else {
            childrenPath = sb.append(parentPath).append('/').append(rpcConfigInfo.getApiName()).toString();
        }
        // A null timeout is saved to the table but skipped here, so ZooKeeper keeps its previous
        // value.
        saveZK(childrenPath, rpcConfigInfo.getTimeout());
    }

    /**
     * The match on cluster, appId and apiName is exact, so an empty appId matches only metadata
     * rows stored with an empty appId. A null or empty result counts as not registered.
     */
    private boolean isApiRegistered(String appId, String apiName) {
        DBRequest dbRequest = new DBRequest();
        String querySql = "select fapiname from t_monitor_api_metadata where fclustername = ? and fappid = ? and fapiname = ?";
        List queryList = new ArrayList<>(3);
        Collections.addAll(queryList, Instance.getClusterName(), appId, apiName);
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
        return rows != null && !rows.isEmpty();
    }
}
