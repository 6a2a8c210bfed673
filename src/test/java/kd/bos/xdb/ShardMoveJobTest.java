package kd.bos.xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.entity.MainEntityType;
import kd.bos.mq.init.MQInit;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.ORM;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.service.ShardTaskService;

/**
 * One sharding move run by the task service on MariaDB (route basedata = a database of the run): an
 * enable task of an entity with rows in its plain table moves them into the hash layout's tables,
 * with the cluster table lock confirmed and released, and its log lines reach t_cbs_shard_log over
 * RabbitMQ; then a disable task moves them back into the plain table and drops the sharding tables.
 */
class ShardMoveJobTest {
    static final String DB_NAME = "xdb_" + DBTestEnv.TENANT;
    static final String ENTITY = "t_xmv" + DBTestEnv.TENANT;

    @BeforeAll
    static void start() throws Exception {
        DBTestEnv.start();
        DB.execute(DBRoute.basedata, "/*dialect*/create database " + DB_NAME);
        useDatabase(DB_NAME);
        DBTestEnv.runScript(DBRoute.basedata, "kd/bos/xdb/xdb.sql");
        System.setProperty("mq.server", "type=rabbitmq\nhost=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/");
        // another test of this JVM may have started the MQ already (a second start doubles the consumers)
        Thread t = new Thread(MQInit::waitForMQFinishInit);
        t.setDaemon(true);
        t.start();
        t.join(500);
        if (t.isAlive()) {
            MQInit.init();
        }
        // the log queue's consumer, if a start before (without the MQ server set) could not start it
        QueueManager.add("bos", QueueManager.get("bos", "kd.bos.xdb.mq.XdbTaskMovingLog"));
    }

    @AfterAll
    static void end() throws Exception {
        DB.setEnableSharding(false);
        useDatabase("test");
        DB.execute(DBRoute.basedata, "/*dialect*/drop database " + DB_NAME);
        DBTestEnv.leave();
    }

    static void useDatabase(String db) throws Exception {
        String base = DBTestEnv.instance("basedata", "2", 3306, "root", "false");
        String data = DBTestEnv.tenantData("").replace(base, base.replace("\"test\"", "\"" + db + "\""));
        TestZooKeeper.setCommon("mc.tenant." + DBTestEnv.TENANT + ".data", data);
        Await.until(() -> ConfigurationUtil.getString("mc.tenant." + DBTestEnv.TENANT + ".data", "").equals(data), 10_000);
        DataSourceFactory.destoryDataSource(DBTestEnv.TENANT, "basedata", DBTestEnv.ACCOUNT);
    }

    static long count(String sql, Object... params) {
        return DB.query(DBRoute.basedata, NoShardingHint.genNoShardingSQL(sql), params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    @SuppressWarnings("unchecked")
    void enableThenDisableTaskMovesRows() throws Exception {
        DB.execute(DBRoute.basedata, "create table " + ENTITY + " (fid bigint not null primary key, fnumber varchar(20))");
        for (long id = 1; id <= 6; id++) {
            DB.execute(DBRoute.basedata, "insert into " + ENTITY + " (fid, fnumber) values (?, ?)", new Object[] { id, "N" + id });
        }
        MainEntityType type = new MainEntityType(ENTITY);
        type.setAlias(ENTITY);
        type.setDBRouteKey("basedata");
        DynamicSimpleProperty pk = new DynamicSimpleProperty("id", Long.class, 0L);
        pk.setAlias("fid");
        pk.setPrimaryKey(true);
        type.registerProperty(pk);
        DynamicSimpleProperty no = new DynamicSimpleProperty("number", String.class, null);
        no.setAlias("fnumber");
        type.registerProperty(no);
        ORM.create().setDataEntityType(ENTITY, type);

        DB.setEnableSharding(true);
        // as the sharding set-up does: the table's writes are held on every node, the mark kept with the config
        String rwmark = ShardingManager.get().notifyLimitTableRW(ENTITY, false);
        long taskId = 11;
        DB.execute(DBRoute.basedata, "insert into t_cbs_shard_config (fid,fentitynumber,fshardingfields,fstrategy,fstrategyparams,fconfigstatus,frwmark)"
                + " values (?,?,?,?,?,?,?)", new Object[] { 10L, ENTITY, "number", "HashModStrategy", "mod=2", "1", rwmark });
        DB.execute(DBRoute.basedata, "insert into t_cbs_shard_task (fid,fconfigid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fcreatetime)"
                + " values (?,?,?,?,?,?,?)", new Object[] { taskId, 10L, ENTITY, "shardenable", "clustertblock", "0", new Date() });

        // the service lists the accounts when it is first loaded (another test of this JVM may have loaded it before
        // this tenant was set), then takes those its tenant listener hears of: this account as the listener adds it
        java.lang.reflect.Field rcList = ShardTaskService.class.getDeclaredField("rcList");
        rcList.setAccessible(true);
        List<RequestContext> accounts = (List<RequestContext>) rcList.get(null);
        if (accounts.stream().noneMatch(rc -> DBTestEnv.TENANT.equals(rc.getTenantId()))) {
            RequestContext rc = RequestContext.create(false);
            rc.setTenantId(DBTestEnv.TENANT);
            rc.setAccountId(DBTestEnv.ACCOUNT);
            accounts.add(rc);
        }
        // a service of its own: the node's one may have been stopped by a lifecycle run of another test
        ShardTaskService service = new ShardTaskService();
        service.start();
        try {
            assertTrue(Await.until(() -> count("select count(*) from t_cbs_shard_task where fid = ? and ftaskstatus in ('5','6')", taskId) == 1, 120_000));
            // success: the cluster table lock was confirmed by every node (else the task waits on it), the unlock as well
            assertEquals(1, count("select count(*) from t_cbs_shard_task where fid = ? and ftaskstatus = '5'", taskId));
            assertEquals(6, count("select count(*) from " + ENTITY + "$0") + count("select count(*) from " + ENTITY + "$1"));
            assertEquals(6, count("select count(*) from " + ENTITY + "$bak"));
            // enabled; the table's reads and writes open again on every node (the mark in the config centre)
            assertEquals(1, count("select count(*) from t_cbs_shard_config where fid = 10 and fconfigstatus = '2' and frwmark like ? and frwmark <> ?",
                    "%#" + ENTITY + "#1#1#%", rwmark));
            assertTrue(ConfigurationUtil.getString("xdb.sharding.table.rw.watcher", "").contains("#" + ENTITY + "#1#1#"));
            // the moving log lines come back from the queue (runs on the same RabbitMQ may take some of them)
            assertTrue(Await.until(() -> count("select count(*) from t_cbs_shard_log where ftaskid = ?", taskId) > 0, 20_000));

            // the task goes on after its success status: it fires config reloads, each run on a thread of the node's
            // own that stores the config's (the enable's) mark as the node's acknowledgement, over that of a limit
            // fired meanwhile. So the disable waits for the hand-over (by this service or the node's), the reload
            // events heard (those before a setting written after) and their threads ended
            java.lang.reflect.Field running = ShardTaskService.class.getDeclaredField("runningTaskCount");
            running.setAccessible(true);
            List<Object> runningTasks = List.of(running.get(service), running.get(ShardTaskService.get()));
            assertTrue(Await.until(() -> runningTasks.stream().allMatch(n -> ((java.util.concurrent.atomic.AtomicInteger) n).get() == 0), 20_000));
            TestZooKeeper.setCommon("test.shardmove." + DBTestEnv.TENANT, "enabled");
            assertTrue(Await.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("runWithDBAccessible")), 20_000));

            // a disable move, set up as for the enable one (config disabling, writes held): the rows go back to the plain table
            String rwmark2 = ShardingManager.get().notifyLimitTableRW(ENTITY, false);
            DB.execute(DBRoute.basedata, "update t_cbs_shard_config set fconfigstatus = '3', frwmark = ? where fid = 10", new Object[] { rwmark2 });
            DB.execute(DBRoute.basedata, "insert into t_cbs_shard_task (fid,fconfigid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fcreatetime)"
                    + " values (?,?,?,?,?,?,?)", new Object[] { 12L, 10L, ENTITY, "sharddisable", "clustertblock", "0", new Date() });
            assertTrue(Await.until(() -> count("select count(*) from t_cbs_shard_task where fid = 12 and ftaskstatus in ('5','6')") == 1, 120_000));
        } finally {
            service.stop();
        }
        assertEquals(1, count("select count(*) from t_cbs_shard_task where fid = 12 and ftaskstatus = '5'"));
        assertEquals(6, count("select count(*) from " + ENTITY));
        // disabled, the table open again; the sharding, prototype and moving tables dropped (as a teardown drops them)
        assertEquals(1, count("select count(*) from t_cbs_shard_config where fid = 10 and fconfigstatus = '0' and frwmark like ?", "%#" + ENTITY + "#1#1#%"));
        assertEquals(List.of(ENTITY, ENTITY + "$bak"), DB.query(DBRoute.basedata, NoShardingHint.genNoShardingSQL("select table_name from information_schema.tables"
                + " where table_schema = ? and table_name like ? order by table_name"), new Object[] { DB_NAME, ENTITY + "%" }, rs -> {
                    List<String> names = new java.util.ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                }));
    }
}
