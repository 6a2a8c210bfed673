package kd.bos.archive;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.archive.framework.plugin.TableArchivePlugin;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.util.ConfigurationUtil;

/**
 * The archive service's tables (t_cbs_archi_*, from archive.sql, route basedata = MariaDB database of the run), the business routes
 * arcbiz (MariaDB test) and arcbizpg (PostgreSQL test) with their archive routes karch and karchpg
 * (database karch of each) in the test tenant, and bill entities on tables of their own.
 */
final class ArchiveTestEnv {
    static final String ARCHIVE_DB = "karch";
    /** The run's own database for route basedata (the t_cbs_archi_* tables), so that runs in other JVMs see none of its configs and tasks. */
    static final String BASE_DB = "arc_" + DBTestEnv.TENANT;

    private static boolean started;

    private ArchiveTestEnv() {
    }

    static synchronized void start() throws Exception {
        DBTestEnv.start();
        if (started) {
            return;
        }
        DB.execute(DBRoute.basedata, "/*dialect*/create database if not exists " + ARCHIVE_DB);
        DB.execute(DBRoute.basedata, "/*dialect*/create database " + BASE_DB);
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from pg_database where datname = '" + ARCHIVE_DB + "'")) {
            if (rs.next() && rs.getLong(1) == 0) {
                st.execute("create database " + ARCHIVE_DB);
            }
        }
        String routes = "," + DBTestEnv.instance("arcbiz", "2", 3306, "root", "false")
                + "," + DBTestEnv.instance("karch", "2", 3306, "root", "false").replace("\"test\"", "\"" + ARCHIVE_DB + "\"")
                + "," + DBTestEnv.instance("arcbizpg", "1", 5432, "postgres", "false")
                + "," + DBTestEnv.instance("karchpg", "1", 5432, "postgres", "false").replace("\"test\"", "\"" + ARCHIVE_DB + "\"");
        String base = DBTestEnv.instance("basedata", "2", 3306, "root", "false");
        TestZooKeeper.setCommon("mc.tenant." + DBTestEnv.TENANT + ".data",
                DBTestEnv.tenantData(routes).replace(base, base.replace("\"test\"", "\"" + BASE_DB + "\"")));
        Await.until(() -> ConfigurationUtil.getString("mc.tenant." + DBTestEnv.TENANT + ".data", "").contains("karchpg"), 10_000);
        DataSourceFactory.destoryDataSource(DBTestEnv.TENANT, "basedata", DBTestEnv.ACCOUNT);
        // the tables as the archive service ships them
        DBTestEnv.runScript(DBRoute.basedata, "kd/bos/archive/archive.sql");
        started = true;
    }

    /** Points route basedata back at database test and drops the run's database. */
    static synchronized void end() throws Exception {
        TestZooKeeper.setCommon("mc.tenant." + DBTestEnv.TENANT + ".data", DBTestEnv.tenantData(""));
        Await.until(() -> !ConfigurationUtil.getString("mc.tenant." + DBTestEnv.TENANT + ".data", "").contains(BASE_DB), 10_000);
        DataSourceFactory.destoryDataSource(DBTestEnv.TENANT, "basedata", DBTestEnv.ACCOUNT);
        DB.execute(DBRoute.basedata, "/*dialect*/drop database " + BASE_DB);
        started = false;
    }

    /**
     * A bill entity (fid pk, fbillno, fdate) on table name of the route, with rows fid 1..n dated
     * in the given years.
     */
    static MainEntityType bill(DBRoute route, String name, int... years) {
        MainEntityType customer = customer(route, name + "c");
        DB.execute(route, "/*dialect*/create table " + name + "(fid bigint not null, fbillno varchar(50), fcustomerid bigint, fdate " + (DB.getDBType(route) == DBType.PostgreSQL ? "timestamp" : "datetime") + ","
                + " primary key (fid))");
        DB.execute(route, "/*dialect*/create index idx_" + name + "_d on " + name + "(fdate)");
        for (int i = 0; i < years.length; i++) {
            DB.execute(route, "insert into " + name + "(fid,fbillno,fcustomerid,fdate) values (?,?,?,?)",
                    new Object[]{i + 1L, "B" + (i + 1), 7L, java.sql.Timestamp.valueOf(years[i] + "-06-01 00:00:00")});
        }
        MainEntityType type = new MainEntityType(name);
        type.setAlias(name);
        type.setDBRouteKey(route.getRouteKey());
        DynamicSimpleProperty pk = new DynamicSimpleProperty("fid", Long.class, 0L);
        pk.setAlias("fid");
        pk.setPrimaryKey(true);
        type.registerProperty(pk);
        DynamicSimpleProperty no = new DynamicSimpleProperty("fbillno", String.class, null);
        no.setAlias("fbillno");
        type.registerProperty(no);
        DynamicSimpleProperty date = new DynamicSimpleProperty("fdate", Date.class, null);
        date.setAlias("fdate");
        type.registerProperty(date);
        type.registerProperty(new BasedataProp("fcustomerid", customer));
        ORM.create().setDataEntityType(name, type);
        return type;
    }

    /**
     * A base data entity (fid pk, fname, fmodifytime) with rows 7 and 8.
     */
    static MainEntityType customer(DBRoute route, String name) {
        DB.execute(route, "/*dialect*/create table " + name + "(fid bigint not null, fname varchar(50), fmodifytime "
                + (DB.getDBType(route) == DBType.PostgreSQL ? "timestamp" : "datetime") + ", primary key (fid))");
        for (long id = 7; id <= 8; id++) {
            DB.execute(route, "insert into " + name + "(fid,fname,fmodifytime) values (?,?,?)", new Object[]{id, "C" + id, new Date()});
        }
        MainEntityType type = new MainEntityType(name);
        type.setAlias(name);
        type.setDBRouteKey(route.getRouteKey());
        DynamicSimpleProperty pk = new DynamicSimpleProperty("fid", Long.class, 0L);
        pk.setAlias("fid");
        pk.setPrimaryKey(true);
        type.registerProperty(pk);
        ORM.create().setDataEntityType(name, type);
        return type;
    }

    static long count(DBRoute route, String sql) {
        return DB.query(route, sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    /**
     * Archives the rows of the table in {@link #TABLE} dated before 2023.
     */
    public static class OldBillsPlugin implements TableArchivePlugin {
        static volatile String TABLE;
        static volatile DBRoute ROUTE;

        @Override
        public String getTableName() {
            return TABLE;
        }

        @Override
        public String getPKFieldName() {
            return "fid";
        }

        @Override
        public DBRoute fromDBRoute() {
            return ROUTE;
        }

        @Override
        public SqlBuilder getCondition() {
            return new SqlBuilder().append("fdate < ?", java.sql.Timestamp.valueOf("2023-01-01 00:00:00"));
        }
    }
}
