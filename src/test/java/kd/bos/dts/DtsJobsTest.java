/*
 * Runs the DTS chain end to end. start sets Elasticsearch and RabbitMQ settings for a per-run
 * region, starts MQ unless another test already has, and recreates the DTS tables. It also
 * registers a two-column entity with the ORM and inserts one row and a prepared config for it. The
 * main test starts the DTS services, waits for this node to be master, toggles the account's DTS
 * power and sends the config. It then waits until the snapshot is working and the existing row is
 * searchable; ORM saves and a retry message must then reach the index. The other tests check
 * change detection against the snapshot and mapping-rule parsing.
 */
package kd.bos.dts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.init.table.TableInitialize;
import kd.bos.dts.lock.LockFactory;
import kd.bos.dts.retry.RetryConsumer;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.exception.KDException;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.dts.service.DtsInitService;
import kd.bos.dts.service.DtsService;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.instance.Instance;
import kd.bos.mq.init.MQInit;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestElasticsearch;

/**
 * The DTS jobs on MariaDB (route basedata), RabbitMQ (region dts) and Elasticsearch: the services
 * start, this node wins the election and starts the DTS consumers; an issued config is applied
 * through the config queue (index fields, initial import); rows the ORM writes then reach
 * Elasticsearch through the sync queue.
 */
class DtsJobsTest {
    /**
     * Base-36 of the nanosecond clock modulo 10^9, so region, index and entity names differ
     * between runs.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    private static final String REGION = "dtsj" + SUFFIX;
    private static final String ENTITY = "t_dtsj" + SUFFIX;
    /**
     * Varies by run; the change test also uses the next four ids.
     */
    private static final long CONFIG_ID = 7000 + System.nanoTime() % 1000;

    @BeforeAll
    static void start() throws Exception {
        DBTestEnv.start();
        String[] host = TestElasticsearch.httpHost().split(":");
        // Region settings as newline-separated key=value pairs: host and port of the test
        // Elasticsearch, an index named after the region, one shard and no replicas.
        System.setProperty("elasticsearch.server." + REGION, "ip=" + host[0] + "\nhttpport=" + host[1]
                + "\nindex=" + REGION + "\nshardsnumber=1\nreplicasnumber=0");
        System.setProperty("mq.server", "type=rabbitmq\nhost=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/");
        // Turns DTS on for the test account; stop clears it.
        System.setProperty("dts.account.enable." + DBTestEnv.ACCOUNT, "true");
        if (!mqInited()) {
            MQInit.init();
        }
        // a web node (isWebNode, set by the web starts of other tests) initializes DTS only when it is web and service in one
        System.setProperty("webmserviceinone", "true");
        // TableInitialize makes them anew
        for (String t : new String[] { "t_dts_datasyncconfig", "t_dts_syncconfigsnapshot", "T_DTS_LOCK" }) {
            DB.execute(DBRoute.basedata, "DROP TABLE IF EXISTS " + t);
        }
        TableInitialize.initTable();
        DB.execute(DBRoute.basedata, "create table " + ENTITY + " (fid bigint not null primary key, fname varchar(50))");
        // Maps properties id and name to columns fid and fname on route basedata; registering the
        // type with the ORM and the cache lets save and getById use it.
        DynamicObjectType type = new DynamicObjectType(ENTITY);
        type.setAlias(ENTITY);
        type.setDBRouteKey("basedata");
        type.registerProperty(prop("id", "fid", Long.class, true));
        type.registerProperty(prop("name", "fname", String.class, false));
        ORM.create().setDataEntityType(ENTITY, type);
        DataCacheReader.get().put(type);
        // Row 1 exists before the config is applied, so it can reach the index only through the
        // initial import.
        DB.execute(DBRoute.basedata, "insert into " + ENTITY + " values (1, 'zhangsan')");
        // An enabled config in status prepare: field name of ENTITY to fulltext in REGION.
        DB.execute(DBRoute.basedata, "insert into t_dts_datasyncconfig (fid, fentitynumber, fentityfields, fdestinationtype,"
                + " fregion, fmappingrule, fstatus, ftables, fbusinesstype, fenable) values (?, ?, 'name', 'fulltext', ?, '',"
                + " 'prepare', '', 'biz', '1')", new Object[] { CONFIG_ID, ENTITY, REGION });
    }

    @AfterAll
    static void stop() {
        System.clearProperty("dts.account.enable." + DBTestEnv.ACCOUNT);
        System.clearProperty("webmserviceinone");
        // Only this test's entity table and config row are removed; the recreated DTS tables stay.
        DB.execute(DBRoute.basedata, "drop table " + ENTITY);
        DB.execute(DBRoute.basedata, "delete from t_dts_datasyncconfig where fid = ?", new Object[] { CONFIG_ID });
        DBTestEnv.leave();
    }

    /**
     * Builds a simple property whose alias is its column name; pk marks the primary key.
     */
    private static DynamicSimpleProperty prop(String name, String column, Class<?> cls, boolean pk) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, cls, null);
        p.setAlias(column);
        p.setPrimaryKey(pk);
        return p;
    }

    /** Another test of this JVM may have started the MQ already (a second start would double the broadcast consumer). */
    private static boolean mqInited() throws InterruptedException {
        // waitForMQFinishInit blocks until MQ has finished starting; if the thread ends within 500
        // ms, MQ counts as started. As a daemon, a thread that never returns does not keep the JVM
        // alive.
        Thread t = new Thread(MQInit::waitForMQFinishInit);
        t.setDaemon(true);
        t.start();
        t.join(500);
        return !t.isAlive();
    }

    /**
     * Ids of ENTITY documents in REGION's index whose name field matches the text.
     */
    private static String[] found(String text) {
        return FullTextFactory.getFullTextQuery(REGION).queryNormal(ENTITY, "name", text);
    }

    @Test
    void configIsAppliedAndRowChangesReachElasticsearchThroughTheQueue() throws Exception {
        new DtsInitService().start();
        new DtsService().start();
        // Polls for up to 30 s until the election makes this node master, then checks the master
        // id is this instance.
        assertTrue(Await.until(DtsService::isMaster, 30_000));
        assertEquals(Instance.getInstanceId(), DtsService.getMaster());

        // the account's DTS switched off and on: the master stops and starts the account's consumers, and the
        // issued config is applied through the config queue (fields, then the rows already there)
        Account account = new Account();
        account.setTenantId(DBTestEnv.TENANT);
        account.setAccountId(DBTestEnv.ACCOUNT);
        // The property is set before each power call, first false and then true; the thread is
        // joined at once.
        Thread power = new Thread(() -> {
            System.setProperty("dts.account.enable." + DBTestEnv.ACCOUNT, "false");
            DtsAccountPower.setAccountDtsPower(account);
            System.setProperty("dts.account.enable." + DBTestEnv.ACCOUNT, "true");
            DtsAccountPower.setAccountDtsPower(account);
        });
        power.start();
        power.join();
        // queryAndSend issues the config; a snapshot status of working within 60 s shows it was
        // applied, and row 1 then shows up in the index.
        DtsConfigMonitor.get().queryAndSend();
        assertTrue(Await.until(() -> "working".equals(DB.query(DBRoute.basedata,
                "select fstatus from t_dts_syncconfigsnapshot where fid = ?", new Object[] { CONFIG_ID },
                rs -> rs.next() ? rs.getString(1) : null)), 60_000));
        assertTrue(Await.until(() -> found("zhangsan").length == 1, 20_000));

        // rows written by the ORM go through the sync queue
        ORM orm = ORM.create();
        DynamicObject row = orm.newDynamicObject(ENTITY);
        row.set("name", "lisi");
        // save returns the new id, which must be the only hit for lisi.
        Object id = orm.save(row);
        assertTrue(Await.until(() -> found("lisi").length == 1, 30_000));
        // Renaming row 1 from zhangsan to wangwu must replace its document, so zhangsan no longer
        // matches.
        DynamicObject first = orm.getById(ENTITY, 1L);
        first.set("name", "wangwu");
        orm.save(first);
        assertTrue(Await.until(() -> found("wangwu").length == 1, 30_000));
        assertArrayEquals(new String[] { String.valueOf(id) }, found("lisi"));
        assertEquals(0, found("zhangsan").length);

        // a retry writes the rows again as the database has them
        DB.execute(DBRoute.basedata, "update " + ENTITY + " set fname = 'zhaoliu' where fid = 1");
        Map<String, Object> retry = new HashMap<>();
        retry.put("destination", DataSyncConfigCache.get().getEntitySyncDestinationType(ENTITY)[0]);
        retry.put("entityNumber", ENTITY);
        retry.put("ids", new ArrayList<>(Arrays.asList(1L)));
        new RetryConsumer().onMessage(retry, "m1", false, null);
        assertTrue(Await.until(() -> found("zhaoliu").length == 1, 20_000));
    }

    @Test
    void configChangesAreFoundAgainstTheSnapshot() {
        // A separate entity name keeps these configs apart from ENTITY.
        String entity = ENTITY + "c";
        String ins = "insert into t_dts_datasyncconfig (fid, fentitynumber, fentityfields, fdestinationtype, fregion,"
                + " fmappingrule, fstatus, fbusinesstype, fenable) values (?, ?, ?, 'fulltext', ?, ?, 'working', 'biz', ?)";
        String snap = "insert into t_dts_syncconfigsnapshot (fid, fentitynumber, fentityfields, fdestinationtype, fregion,"
                + " fmappingrule, fbusinesstype, fstatus) values (?, ?, ?, 'fulltext', ?, ?, 'biz', 'working')";
        // Four regions: r1 only in the config; r2 configured with name,qty but snapshotted with
        // name; r3 disabled (fenable 0) with a snapshot; r4 with equal config and snapshot.
        DB.execute(DBRoute.basedata, ins, new Object[] { CONFIG_ID + 1, entity, "name", "r1", "", "1" });
        DB.execute(DBRoute.basedata, ins, new Object[] { CONFIG_ID + 2, entity, "name,qty", "r2", "", "1" });
        DB.execute(DBRoute.basedata, snap, new Object[] { CONFIG_ID + 2, entity, "name", "r2", "" });
        DB.execute(DBRoute.basedata, ins, new Object[] { CONFIG_ID + 3, entity, "name", "r3", "", "0" });
        DB.execute(DBRoute.basedata, snap, new Object[] { CONFIG_ID + 3, entity, "name", "r3", "" });
        DB.execute(DBRoute.basedata, ins, new Object[] { CONFIG_ID + 4, entity, "name", "r4", "", "1" });
        DB.execute(DBRoute.basedata, snap, new Object[] { CONFIG_ID + 4, entity, "name", "r4", "" });
        try {
            // a new config, changed fields, a disabled one; an unchanged one is left out
            assertEquals("INSERT null", change(entity, "r1"));
            assertEquals("UPDATE name,qty", change(entity, "r2"));
            assertEquals("DELETE null", change(entity, "r3"));
            assertEquals(0, DtsSnapConfigDao.instance.getDtsConfigChanged(entity, "fulltext", "r4", "").size());
        } finally {
            // Removes this test's rows by entity name whether or not the checks passed.
            DB.execute(DBRoute.basedata, "delete from t_dts_datasyncconfig where fentitynumber = ?", new Object[] { entity });
            DB.execute(DBRoute.basedata, "delete from t_dts_syncconfigsnapshot where fentitynumber = ?", new Object[] { entity });
        }
    }

    /**
     * Requires exactly one change for the region and renders it as the operation state plus the
     * new fields, which print as null for insert and delete here.
     */
    private static String change(String entity, String region) {
        List<SyncConfigCompareInfo> ls = DtsSnapConfigDao.instance.getDtsConfigChanged(entity, "fulltext", region, "");
        assertEquals(1, ls.size());
        return ls.get(0).getOperationStates() + " " + ls.get(0).getConfiggedNewEntityFileds();
    }

    @Test
    void mappingRulesAndLockKeys() {
        // "m#a=1" gives m mapped to {a=1} and a bare "m" gives an empty map; an entry without "="
        // throws KDException, as does an empty lock key.
        assertEquals(Collections.singletonMap("m", Collections.singletonMap("a", "1")), DtsUtils.parseMappingRule("m#a=1"));
        assertEquals(Collections.singletonMap("m", Collections.emptyMap()), DtsUtils.parseMappingRule("m"));
        assertThrows(KDException.class, () -> DtsUtils.parseMappingRule("m#a"));
        assertThrows(KDException.class, () -> LockFactory.create(""));
    }
}
