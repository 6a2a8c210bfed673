/*
 * Runs the archive jobs end to end against the databases started by ArchiveTestEnv. setUp enables
 * the account's archive switch, and schedule inserts a plan, a config, a schedule and its entry.
 * runTask then claims the resulting unexecuted task under its distributed lock, runs it in a
 * TaskContainer, and reloads it for assertions. All tests share one environment and the plugin's
 * static target fields. Each test drops its bill tables and deletes its plan and config in
 * finally, and the parameterized test runs once per database pair.
 */
package kd.bos.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.archive.config.AccountArchiveConfigService;
import kd.bos.archive.config.ArchiveParameters;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.schedule.cron.CronExpression;
import kd.bos.archive.schedule.cron.CronTask;
import kd.bos.archive.schedule.task.ScheduleService;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.TaskContainer;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.testsupport.Await;

/**
 * The archive jobs on MariaDB and on PostgreSQL: the account's archive switch loads (t_cbs_archi_param) before the
 * schedule service starts, a schedule makes the archive task, the task moves the bills dated
 * before 2023 into the archive database (table with the plan's logic suffix), a SELECT under the
 * archive route reads them there (013's routing with 011's config loader), an unarchive task
 * brings two of them back, and the data sync task copies the bill's customers (base data) there.
 * Also the cron rules.
 */
class ArchiveJobsTest {

    /**
     * Appended both to the archive route key in the plan and to the bill table name in the archive
     * database.
     */
    static final String SUFFIX = "$y2020";

    @BeforeAll
    static void setUp() throws Exception {
        ArchiveTestEnv.start();
        // Inserted before any test runs, so the switch reads as enabled once the config service
        // starts.
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_param(fid,ftype,fdata) values (?,?,?)",
                new Object[]{ID.genLongId(), "archive", "{\"enable\":true}"});
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Stops the schedule service that the parameterized test starts, before the environment
        // ends.
        ScheduleService.get().stop();
        ArchiveTestEnv.end();
    }

    /**
     * Picks the first unexecuted task of the given type for the bill. orElseThrow fails the test
     * if no such task was made.
     */
    private static ArchiveTaskEntity runTask(String bill, ArchiveTaskTypeEnum type) {
        List<ArchiveTaskEntity> tasks = ArchiveTaskRepository.get().loadUnexecutedTaskList(" fentitynumber = ? ",
                new ArrayList<>(Arrays.asList(bill)));
        ArchiveTaskEntity task = tasks.stream().filter(t -> t.getTasktype() == type).findFirst().orElseThrow();
        // The lock key is per account and bill, and the container holds this lock while it runs.
        DLock lock = DLock.create(ArchiveService.getArchiveTaskLockKey(DBTestEnv.ACCOUNT, bill));
        assertTrue(lock.tryLock(10_000));
        // Exactly one row must switch to executing, which means the task was still unclaimed.
        assertEquals(1, ArchiveTaskRepository.get().updateExecuting(task.getId(), "test"));
        // The task is reloaded right after start and its final status is asserted, so the run must
        // be complete when start returns.
        new TaskContainer(ArchiveService.get(), task, lock, RequestContext.get()).start();
        return ArchiveTaskRepository.get().loadTask(task.getId());
    }

    /**
     * A plan on the archive route (with the logic suffix), a config of the bill with the plugin and
     * moving type, and an enabled schedule of it: their ids.
     */
    private static long[] schedule(String bill, String archiveKey, String movingType, String plugin) {
        // The order of ids is plan, config, schedule, and callers use ids[2] as the schedule id.
        long[] ids = {ID.genLongId(), ID.genLongId(), ID.genLongId()};
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_plan(fid,fname,farchiveroute,fsuffix) values (?,?,?,?)",
                new Object[]{ids[0], "P", archiveKey + SUFFIX, 0});
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_config(fid,fgroupid,fentitynumber,fconditiontype,farchiveplugin,fmovingtype)"
                + " values (?,?,?,?,?,?)", new Object[]{ids[1], ids[0], bill, "2", plugin, movingType});
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_schedule(fid,fcronexpr,fenable) values (?,?,?)",
                new Object[]{ids[2], "0 0 1 * * ?", Boolean.TRUE});
        // The entry reuses the schedule id as its fid, which links the enabled config to the
        // schedule.
        DB.execute(DBRoute.basedata, "insert into t_cbs_archi_scheduleentry(fid,fentryid,fconfigid,fenable) values (?,?,?,?)",
                new Object[]{ids[2], ID.genLongId(), ids[1], Boolean.TRUE});
        return ids;
    }

    /**
     * Deletes only the config and plan rows that schedule made.
     */
    private static void unschedule(long[] ids) {
        DB.execute(DBRoute.basedata, "delete from t_cbs_archi_config where fid = ?", new Object[]{ids[1]});
        DB.execute(DBRoute.basedata, "delete from t_cbs_archi_plan where fid = ?", new Object[]{ids[0]});
    }

    @ParameterizedTest
    @CsvSource({"arcbiz,karch", "arcbizpg,karchpg"})
    void scheduleArchiveSelectRoutingAndUnarchive(String bizKey, String archiveKey) throws Exception {
        DBRoute biz = DBRoute.of(bizKey);
        DBRoute archive = DBRoute.of(archiveKey);
        // The bill name embeds the route key's length (6 for arcbiz, 8 for arcbizpg) and the
        // tenant, so the two runs use different tables.
        String bill = ("tarc" + bizKey.length() + DBTestEnv.TENANT).toLowerCase();
        // Of the five years, three fall before 2023 and are archived, and two stay.
        ArchiveTestEnv.bill(biz, bill, 2020, 2021, 2022, 2024, 2025);
        // The plugin reads its table and route from static fields, so these are set before any
        // task runs.
        ArchiveTestEnv.OldBillsPlugin.TABLE = bill;
        ArchiveTestEnv.OldBillsPlugin.ROUTE = biz;
        // Moving type "0" yields an archive task here, while the clean test passes "1" and gets a
        // DATACLEAN task.
        long[] ids = schedule(bill, archiveKey, "0", ArchiveTestEnv.OldBillsPlugin.class.getName());
        long scheduleId = ids[2];
        try {
            // the account's archive switch loaded as at the node's start, then the schedule service started
            CountDownLatch loaded = new CountDownLatch(1);
            // ScheduleService starts only inside the callback, after the config load, so the
            // switch is already enabled when schedules run.
            AccountArchiveConfigService.get().start(() -> {
                ScheduleService.get().start();
                loaded.countDown();
            });
            assertTrue(loaded.await(20, TimeUnit.SECONDS) && ArchiveParameters.get().isEnable());
            // Submits the schedule straight away, then polls for up to 20 s until exactly one task
            // row exists for it.
            CronTask cron = new CronTask(scheduleId, "0 0 1 * * ?");
            cron.setRequestContext(RequestContext.get());
            ScheduleService.get().submit(cron);
            assertTrue(Await.until(() -> ArchiveTestEnv.count(DBRoute.basedata,
                    "select count(*) from t_cbs_archi_task where fscheduleid = " + scheduleId) == 1, 20_000));

            ArchiveTaskEntity done = runTask(bill, ArchiveTaskTypeEnum.ARCHIVE);
            assertEquals(ArchiveTaskStatusEnum.SUCCESS, done.getTaskstatus(), done.getProgressdesc());
            // Three pre-2023 bills are moved, leaving two in the business table.
            assertEquals(3, done.getTotalcount());
            assertEquals(2, ArchiveTestEnv.count(biz, "select count(*) from " + bill));
            assertEquals(3, ArchiveTestEnv.count(archive, "select count(*) from " + bill + SUFFIX + " where fdate < '2023-01-01'"));
            ArchiveEntityEntity archived = ArchiveEntityRepository.get().loadArchiveEntity(bill, archiveKey + SUFFIX);
            assertEquals(3, archived.getArchivecount());

            // 013: a SELECT of the bill table under the archive route reads the archive table
            assertTrue(Await.until(() -> {
                // The route mapping is scoped to this try block, so the plain SELECT on the
                // business route counts the three archived rows.
                try (ArchiveRoute ar = ArchiveRoute.mapRoute(bizKey, archiveKey + SUFFIX)) {
                    return ArchiveTestEnv.count(biz, "select count(*) from " + bill) == 3;
                }
            }, 10_000));

            // Asks for ids 1 and 3 back, after which the business table holds 2 + 2 = 4 rows, the
            // archive keeps 1, and the reverse count is 2.
            ArchiveManager.get().addArchiveReverseTask(archived.getId(), Arrays.asList(1L, 3L));
            ArchiveTaskEntity back = runTask(bill, ArchiveTaskTypeEnum.UNARCHIVE);
            assertEquals(ArchiveTaskStatusEnum.SUCCESS, back.getTaskstatus(), back.getProgressdesc());
            assertEquals(4, ArchiveTestEnv.count(biz, "select count(*) from " + bill));
            assertEquals(1, ArchiveTestEnv.count(archive, "select count(*) from " + bill + SUFFIX));
            assertEquals(2, ArchiveEntityRepository.get().loadArchiveEntity(archived.getId()).getReversecount());

            // the schedule also made the data sync task of the bill's customer (base data): one copy in the
            // real archive database, without the logic suffix
            ArchiveTaskEntity sync = runTask(bill + "c", ArchiveTaskTypeEnum.DATASYNC);
            assertEquals(ArchiveTaskStatusEnum.SUCCESS, sync.getTaskstatus(), sync.getProgressdesc());
            assertEquals(2, ArchiveTestEnv.count(archive, "select count(*) from " + bill + "c"));
            assertEquals(Arrays.asList(archiveKey), ArchiveService.loadHasArchiveEntity(bill + "c"));
        } finally {
            unschedule(ids);
            // Business tables are dropped outright, while archive tables use "if exists" because a
            // failure may come before they are created.
            DB.execute(biz, "/*dialect*/drop table " + bill);
            DB.execute(biz, "/*dialect*/drop table " + bill + "c");
            DB.execute(archive, "/*dialect*/drop table if exists " + bill + SUFFIX);
            DB.execute(archive, "/*dialect*/drop table if exists " + bill + "c");
        }
    }

    @Test
    void dataCleanDeletesTheOldRowsAndABrokenPluginStopsItsTask() throws Exception {
        DBRoute biz = DBRoute.of("arcbiz");
        String bill = ("tcln" + DBTestEnv.TENANT).toLowerCase();
        // Two rows before 2023 and one after, so exactly one should remain once the clean runs.
        ArchiveTestEnv.bill(biz, bill, 2020, 2021, 2024);
        ArchiveTestEnv.OldBillsPlugin.TABLE = bill;
        ArchiveTestEnv.OldBillsPlugin.ROUTE = biz;
        // Moving type "1" yields a DATACLEAN task, which deletes the old rows without writing an
        // archive table.
        long[] clean = schedule(bill, "karch", "1", ArchiveTestEnv.OldBillsPlugin.class.getName());
        long[] broken = null;
        try {
            // Creates the task directly from the schedule, without the schedule service.
            ArchiveService.scheduleArchiveTask(clean[2]);
            ArchiveTaskEntity done = runTask(bill, ArchiveTaskTypeEnum.DATACLEAN);
            assertEquals(ArchiveTaskStatusEnum.SUCCESS, done.getTaskstatus(), done.getProgressdesc());
            assertEquals(1, ArchiveTestEnv.count(biz, "select count(*) from " + bill));
            // No suffixed archive table exists, because the rows were deleted rather than moved.
            assertTrue(!DB.exitsTable(DBRoute.of("karch"), bill + SUFFIX));

            unschedule(clean);
            // The config names a class that does not exist. Building the container must fail with
            // a "cast to ArchivePlugin" message, and the bill keeps its one row.
            broken = schedule(bill, "karch", "0", "kd.bos.archive.NoSuchPlugin");
            ArchiveService.scheduleArchiveTask(broken[2]);
            ArchiveTaskEntity task = ArchiveTaskRepository.get().loadUnexecutedTaskList(" fentitynumber = ? ",
                    new ArrayList<>(Arrays.asList(bill))).get(0);
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> new TaskContainer(ArchiveService.get(), task, null, RequestContext.get()));
            assertTrue(e.getMessage().contains("cast to ArchivePlugin"), e.getMessage());
            assertEquals(1, ArchiveTestEnv.count(biz, "select count(*) from " + bill));
        } finally {
            // broken replaces clean once it exists, since clean was already unscheduled above.
            unschedule(broken == null ? clean : broken);
            DB.execute(biz, "/*dialect*/drop table " + bill);
            DB.execute(biz, "/*dialect*/drop table " + bill + "c");
        }
    }

    @Test
    void cronExpressionRules() {
        // A fixed reference time: 31 Jan 2024, 10:07:30 UTC.
        ZonedDateTime t = ZonedDateTime.of(2024, 1, 31, 10, 7, 30, 0, ZoneId.of("UTC"));
        // Every 15 minutes from minute 0, so the next time after 10:07:30 is 10:15:00.
        assertEquals(t.withMinute(15).withSecond(0), new CronExpression("0 0/15 * * * ?").nextTimeAfter(t));
        // 2024-02-05 is the first Monday after; five fields fire at second 0
        assertEquals(ZonedDateTime.of(2024, 2, 5, 2, 30, 0, 0, ZoneId.of("UTC")), new CronExpression("30 2 ? * MON").nextTimeAfter(t));
        // 2024 is a leap year, so 29 February exists and is the next match.
        assertEquals(ZonedDateTime.of(2024, 2, 29, 0, 0, 0, 0, ZoneId.of("UTC")), new CronExpression("0 0 0 29 2 ?").nextTimeAfter(t));
        // Minute 61 is out of range, and three fields are too few.
        assertThrows(IllegalArgumentException.class, () -> new CronExpression("0 61 * * * ?"));
        assertThrows(IllegalArgumentException.class, () -> new CronExpression("* * *"));
        // 30 February never exists, so nextTimeAfter throws instead of returning a time.
        assertThrows(IllegalArgumentException.class, () -> new CronExpression("0 0 0 30 2 ?").nextTimeAfter(t));
    }
}
