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
import kd.bos.archive.framework.plugin.TableArchivePlugin;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.util.ConfigurationUtil;

/**
 * The archive service's tables (t_cbs_archi_*, route basedata = MariaDB test), the business routes
 * arcbiz (MariaDB test) and arcbizpg (PostgreSQL test) with their archive routes karch and karchpg
 * (database karch of each) in the test tenant, and bill entities on tables of their own.
 */
final class ArchiveTestEnv {
    static final String ARCHIVE_DB = "karch";
    static final String[] DDL = {
        "create table if not exists t_cbs_archi_plan(fid bigint primary key, fname varchar(100), farchiveroute varchar(100), fsuffix int)",
        "create table if not exists t_cbs_archi_config(fid bigint primary key, fgroupid bigint, fentitynumber varchar(100), fcondition text,"
            + " fconditiontype varchar(2), farchiveplugin varchar(255), fmovingtype varchar(2))",
        "create table if not exists t_cbs_archi_schedule(fid bigint primary key, fcronexpr varchar(100), fenable boolean)",
        "create table if not exists t_cbs_archi_scheduleentry(fid bigint, fentryid bigint, fconfigid bigint, fenable boolean)",
        "create table if not exists t_cbs_archi_schedule_rcd(fid bigint primary key, fscheduleid bigint, fbatchnum varchar(50), ftaskcount int,"
            + " fdesc varchar(500), fcreatetime datetime)",
        "create table if not exists t_cbs_archi_task(fid bigint primary key, fscheduleid bigint default 0, fbatchnum varchar(50), fconfigid bigint,"
            + " fentitynumber varchar(100), ftasktype varchar(20), ftasknode varchar(20), ftaskstatus varchar(2), fstarttime datetime,"
            + " fendtime datetime, frunnode varchar(255), ftotalcount bigint default 0, fprogress varchar(1000), fprogressdesc text,"
            + " fprogresssign text, fcreatetime datetime, fmodifytime datetime)",
        "create table if not exists t_cbs_archi_splittask(fid bigint primary key, ftaskid bigint, fentitynumber varchar(100), findex bigint,"
            + " fseq int, fpagesize bigint, fheadpk varchar(100), ftailpk varchar(100), ftasknode varchar(20), ftaskstatus varchar(2),"
            + " fprogresssign text, fcreatetime datetime, fmodifytime datetime)",
        "create table if not exists t_cbs_archi_subtask(fid bigint primary key, fsplittaskid bigint, fentitynumber varchar(100),"
            + " fmvtable varchar(100), ftasktype varchar(20), ftaskstatus varchar(2), fprogresssign text, fcreatetime datetime, fmodifytime datetime)",
        "create table if not exists t_cbs_archi_entity(fid bigint primary key, fentitynumber varchar(100), farchiveroute varchar(100),"
            + " farchivecount bigint, freversecount bigint, fcreatetime datetime)",
        "create table if not exists t_cbs_archi_basedata(fid bigint primary key, fentitynumber varchar(100), farchiveroute varchar(100), fcreatetime datetime)",
        "create table if not exists t_cbs_archi_config_refbd(fid bigint, fentryid bigint primary key, fseq int, fbdnumber varchar(100), fbdname varchar(200))",
        "create table if not exists t_cbs_archi_reverse_rcd(fid bigint primary key, fentityid bigint, fbatchnum varchar(50), fbillcount bigint, fcreatetime datetime)",
        "create table if not exists t_cbs_archi_reverse_mvrcd(fid bigint primary key, ftaskid bigint, fbillid bigint)",
        "create table if not exists t_cbs_archi_log(fid bigint primary key, ftaskid bigint, fentitynumber varchar(100), foperationlog text,"
            + " fprogresstype varchar(100), fcreatetime datetime)",
    };

    private static boolean started;

    private ArchiveTestEnv() {
    }

    static synchronized void start() throws Exception {
        DBTestEnv.start();
        if (started) {
            return;
        }
        DB.execute(DBRoute.basedata, "/*dialect*/create database if not exists " + ARCHIVE_DB);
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
        TestZooKeeper.setCommon("mc.tenant." + DBTestEnv.TENANT + ".data", DBTestEnv.tenantData(routes));
        Await.until(() -> ConfigurationUtil.getString("mc.tenant." + DBTestEnv.TENANT + ".data", "").contains("karchpg"), 10_000);
        for (String ddl : DDL) {
            DB.execute(DBRoute.basedata, "/*dialect*/" + ddl);
        }
        started = true;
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
