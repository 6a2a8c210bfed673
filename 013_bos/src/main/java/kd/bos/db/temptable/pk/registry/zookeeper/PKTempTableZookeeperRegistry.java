/*
 * Records in ZooKeeper which temp tables each process holds, so that another process can find and
 * drop the tables of an instance that has died. regist creates the instance's ephemeral alive node
 * once, then a persistent child per table under the instance's tables node. unRegist and
 * unRegistInstance delete quietly and only log failures, while regist and getRegistPKTempTables
 * wrap exceptions and throw them. A caller can list the instances with getRegistInstances, test
 * each with isInstanceAlive, rebuild its tables with getRegistPKTempTables and remove the whole
 * subtree with unRegistInstance. The client and root path are looked up from the configUrl system
 * property on every call, so aliveRegistered is the only state held here.
 */
package kd.bos.db.temptable.pk.registry.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.dc.api.model.Account;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

/**
 * The registry in ZooKeeper: each instance's temp tables are nodes under
 * &lt;root&gt;&lt;cluster&gt;/runtime/pktemptable/&lt;instance&gt;/tables (data: tenant#account#route), and
 * the instance is alive while its ephemeral node alive exists. Its tables end with _L, a suffix
 * the database registry never gives.
 */
public final class PKTempTableZookeeperRegistry implements PKTempTableRegistry {
    private static final Log log = LogFactory.getLog("DB-TEMP-TABLE");
    private static final PKTempTableZookeeperRegistry INSTANCE = new PKTempTableZookeeperRegistry();
    /**
     * Becomes true once the alive node has been found or created, after which regist makes no more
     * ZooKeeper calls for it; nothing here sets it back to false.
     */
    private volatile boolean aliveRegistered;

    private PKTempTableZookeeperRegistry() {
    }

    public static PKTempTableZookeeperRegistry getInstance() {
        return INSTANCE;
    }

    private static CuratorFramework zk() {
        return ZKFactory.getZKClient(System.getProperty("configUrl"));
    }

    /**
     * The parts are joined without a separator, so with root "/r/" and cluster "c" the path is
     * "/r/c/runtime/pktemptable"; every instance of the cluster is a child of it.
     */
    private static String basePath() {
        return ZKFactory.getZkRootPath(System.getProperty("configUrl")) + Instance.getClusterName() + "/runtime/pktemptable";
    }

    /**
     * For instance "i1" this gives basePath() + "/i1/tables", the parent of that instance's table
     * nodes.
     */
    private static String tablesPath(String instanceId) {
        return basePath() + '/' + instanceId + "/tables";
    }

    @Override
    public String getTableNameSuffix() {
        // All instances share this fixed suffix; which instance owns a table comes from the node
        // tree, not from the name.
        return "_L";
    }

    @Override
    public void regist(PKTempTablePooledObject obj) {
        RequestContextInfo rc = obj.getRequestContextInfo();
        // With tenant "t1", account "a1" and route key "r" the node data is "t1#a1#r", which
        // getRegistPKTempTables splits back into three parts.
        String data = rc.getTenantId() + '#' + rc.getAccountId() + '#' + obj.getRoute().getRouteKey();
        try {
            // The alive node is made before the first table node, so an instance with table nodes
            // had an alive node when they were written.
            registAlive();
            // Created in Curator's default persistent mode, so the table node outlives the
            // session; the first call also builds the instance and tables nodes. If a node with
            // that table name already exists, create fails and the error is rethrown wrapped.
            zk().create().creatingParentsIfNeeded().forPath(tablesPath(Instance.getInstanceId()) + '/' + obj.getTable(),
                    data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Synchronized so that concurrent first registrations check and create the node only once; the
     * existence check avoids an error when the node is already there.
     */
    private synchronized void registAlive() throws Exception {
        if (!aliveRegistered) {
            String path = basePath() + '/' + Instance.getInstanceId() + "/alive";
            if (zk().checkExists().forPath(path) == null) {
                zk().create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
            }
            aliveRegistered = true;
        }
    }

    @Override
    public void unRegist(PKTempTablePooledObject obj) {
        try {
            // quietly() ignores a missing node, and any other failure is only logged, so releasing
            // the table goes on.
            zk().delete().quietly().forPath(tablesPath(Instance.getInstanceId()) + '/' + obj.getTable());
        } catch (Exception e) {
            log.warn("unregist pktemptable " + obj + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public List<String> getRegistInstances() throws Exception {
        // getChildren fails on a missing path, so an empty list is returned when no instance of
        // the cluster has registered yet.
        if (zk().checkExists().forPath(basePath()) == null) {
            return Collections.emptyList();
        }
        // The children are instance ids, live or dead; isInstanceAlive tells them apart.
        return zk().getChildren().forPath(basePath());
    }

    public boolean isInstanceAlive(String instanceId) throws Exception {
        // True while the owning instance's session still holds its ephemeral alive node.
        return zk().checkExists().forPath(basePath() + '/' + instanceId + "/alive") != null;
    }

    @Override
    public List<PKTempTablePooledObject> getRegistPKTempTables(String instanceId) {
        List<PKTempTablePooledObject> ret = new ArrayList<>();
        try {
            String path = tablesPath(instanceId);
            if (zk().checkExists().forPath(path) == null) {
                return ret;
            }
            for (String table : zk().getChildren().forPath(path)) {
                String[] s = new String(zk().getData().forPath(path + '/' + table), StandardCharsets.UTF_8).split("#");
                // s[0] is the tenant, s[1] the account and s[2] the route key, in the order regist
                // wrote them; the node name is the table name.
                ret.add(new PKTempTablePooledObject(new RequestContextInfo(s[0], s[1]), DBRoute.of(s[2]), table));
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
        return ret;
    }

    @Override
    public void unRegistInstance(String instanceId) {
        try {
            // deletingChildrenIfNeeded removes the alive and tables subtrees together with the
            // instance node.
            zk().delete().quietly().deletingChildrenIfNeeded().forPath(basePath() + '/' + instanceId);
        } catch (Exception e) {
            log.warn("unregist instance " + instanceId + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void heartbeat() {
        // the ephemeral alive node beats with the ZooKeeper session
    }

    @Override
    public List<PKTempTablePooledObject> getLeakPKTempTables(Account account) {
        // This registry reports no leaked tables for any account.
        return Collections.emptyList();
    }
}
