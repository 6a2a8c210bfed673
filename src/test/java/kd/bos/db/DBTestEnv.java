package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;


import kd.bos.context.RequestContext;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * The tenant settings of the DB tests, kept in the test ZooKeeper as the code reads them
 * (mc.tenant.ids, mc.tenant.&lt;tenant&gt;.data): one tenant with account acc1 whose route basedata is
 * MariaDB test (with a read-only copy on route rw), pg is PostgreSQL test; and a managed request
 * thread of that tenant and account.
 */
public final class DBTestEnv {
    public static final String TENANT = "t" + Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    public static final String ACCOUNT = "acc1";

    private DBTestEnv() {
    }

    public static String instance(String route, String type, int port, String user, String readOnly) {
        return "{\"routekey\":\"" + route + "\",\"dbtype\":\"" + type + "\",\"dbip\":\"127.0.0.1\",\"dbport\":" + port
                + ",\"dbinsatnce\":\"test\",\"dbuser\":\"" + user + "\",\"dbpassword\":\"\",\"readonly\":\"" + readOnly + "\"}";
    }

    public static synchronized void start() throws Exception {
        TestZooKeeper.start();
        System.setProperty("mysql.serverTimezone", "UTC");
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
        TestZooKeeper.setCommon("mc.tenant.ids", "[{\"tenantnumber\":\"" + TENANT + "\",\"tenantid\":\"1\",\"tenantname\":\"T\"}]");
        TestZooKeeper.setCommon("mc.tenant." + TENANT + ".data", tenantData(""));
        enter();
        if (!shardTables) {
            // the program's sharding config loader reads t_cbs_shard_config once sharding is on
            shardTables = true;
            runScript(DBRoute.base, "kd/bos/xdb/xdb.sql");
        }
    }

    private static boolean shardTables;

    /**
     * Runs a SQL file of the classpath on the route, statement by statement (";"-separated, "--" lines
     * left out), as the shipped DDL files are meant to be run.
     */
    public static void runScript(DBRoute route, String resource) throws IOException {
        try (InputStream in = DBTestEnv.class.getClassLoader().getResourceAsStream(resource)) {
            for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                if (!ddl.isBlank()) {
                    DB.execute(route, ddl.trim());
                }
            }
        }
    }

    /**
     * The account (with extra instances, if any) as the settings hold it.
     */
    public static String tenantData(String extraInstances) {
        return "[{\"datacenterid\":\"" + ACCOUNT + "\",\"datacentername\":\"A\",\"dbreadonly\":true,\"instancelist\":["
                + instance("basedata", "2", 3306, "root", "false") + "," + instance("rw", "2", 3306, "root", "false") + ","
                + instance("rw", "2", 3306, "root", "true") + "," + instance("pg", "1", 5432, "postgres", "false")
                + extraInstances + "]}]";
    }

    /**
     * Makes the current thread a managed one of the test tenant and account.
     */
    public static void enter() {
        ThreadLifeCycleManager.start();
        RequestContext rc = RequestContext.create();
        rc.setTenantId(TENANT);
        rc.setAccountId(ACCOUNT);
    }

    public static void leave() {
        ThreadLifeCycleManager.end();
    }
}
