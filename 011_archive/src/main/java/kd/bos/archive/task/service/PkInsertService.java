/*
 * Builds the PK middle table for one archive task node, then cuts its rows into split tasks.
 * archiveInit makes sure the middle table exists. On the first data-sync entry it also records the
 * target table's latest fmodifytime in the shared progress object mp. doArchive picks a reader and
 * writer by plugin and task type, hands the reader the stored toPk when the progress says an
 * earlier run was interrupted, and runs both through a TaskGroupExecutor. Afterwards the rows are
 * grouped by findex and each group is paged by fid range. The resulting SplitInfo list replaces
 * the task's saved split tasks.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.split.entity.PairPk;
import kd.bos.archive.task.service.split.entity.SplitInfo;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.PkForwardDbReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardOrmReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardPluginReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardWriter;
import kd.bos.archive.task.taskgroup.pk.PkReverseDbReader;
import kd.bos.archive.task.taskgroup.pk.PkReverseWriter;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 【归档服务】任务节点==》 PK中间表数据生成
 */
public class PkInsertService extends TaskServiceAbst {

    /**
     * Binds this service to PKINSERT, so the base chain runs it only while the task's stored
     * current node is PKINSERT.
     */
    public PkInsertService(ArchiveTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, ArchiveTaskNodeEnum.PKINSERT, configuration);
    }

    /**
     * 生成pk中间表数据初始化操作
     *
     */
    @Override
    protected void archiveInit() throws SQLException {
        // mp, used below, was already created by flushTaskEntity before archive() called this
        // method.
        super.archiveInit();

        // The middle table name is the main table's archive PK name plus the configured suffix,
        // checked on the source route where the later truncate, update and split queries also run.
        boolean isExist = TableManager.get().existTable(configuration.getFromRoute(),
                ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
        // Created only when absent, so a resumed task keeps the rows it already wrote; the key
        // column type follows the entity's primary key through getPkTypeEnum.
        if (!isExist) {
            TableManager.get().createTranMvTable(configuration.getFromRoute(), configuration.getMainTable(), true,
                    configuration.getConfigEntity().getSuffix(),getPkTypeEnum() );
        }
        //第一次进入pk生成节点的时候 取一次最新的fmodifytime 取不到说明 数据同步开始时 目标表是空表。 只有在同步模式的时候才去取
        if (ArchiveTaskTypeEnum.DATASYNC == taskEntity.getTasktype() && mp.getMaxModifytime() == null) {
            // The target table's columns are read first so that the max query is issued only on a
            // table that has fmodifytime; names are compared case-insensitively and the loop stops
            // at the first match.
            Imeta meta = MetaFactory.getMeta(configuration.getToRoute());
            List<Column> columnList = meta.queryColumns(configuration.getToRoute(), configuration.getMainTable());
            boolean isFiledExist = false;
            for (Column column : columnList) {
                if (column.getColumnName().equalsIgnoreCase("fmodifytime")) {
                    isFiledExist = true;
                    break;
                }
            }
            if (isFiledExist) {
                // A target table with no rows yields a NULL max, so getTimestamp returns null and
                // maxModifytime stays null.
                Date maxModifytime = DB.query(configuration.getToRoute(), ArchiveUtil.wrapSQL("select max(fmodifytime) from " + configuration.getMainTable(), true, true), rs -> {
                    if (rs.next()) {
                        return rs.getTimestamp(1);
                    }
                    return null;
                });
                // The value goes both into mp, which is persisted, and into configuration for the
                // readers and writers of this run; a null result leaves the condition above true
                // on the next entry.
                mp.setMaxModifytime(maxModifytime);
                configuration.setMaxModifytime(maxModifytime);
                mp.store(false);
            }
        }
    }

    @Override
    public boolean doArchive() throws Exception {
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive begin,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        Object prePk = null;
        // toPk holds the resume point of an interrupted run and becomes the reader's starting PK;
        // on a first run prePk stays null.
        if (mp.isContinueSharding()) {
            prePk = mp.getToPk();
            mp.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_0","继续pk中间表数据生成,中断位置pk:{0}",prePk));
        }else{
            mp.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_1","开始pk中间表数据生成,首次执行..."));
        }
        mp.store();
        Reader pkReader = null;
        Writer pkWriter = null;


        // Without a plugin the reader depends on task type: archive and data clean read through
        // the ORM, unarchive uses the reverse database reader with a reverse writer, and every
        // other type reads forward from the database.
        if (configuration.getArchivePlugin() == null) {
            if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() || ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()) {
                pkReader = new PkForwardOrmReader(configuration, prePk);
                pkWriter = new PkForwardWriter(configuration, mp);
            } else if (ArchiveTaskTypeEnum.UNARCHIVE == taskEntity.getTasktype()) {
                pkReader = new PkReverseDbReader(configuration, prePk);
                pkWriter = new PkReverseWriter(configuration, mp);
            } else {
                //其余任务类型（如数据同步）
                pkReader = new PkForwardDbReader(configuration, prePk);
                pkWriter = new PkForwardWriter(configuration, mp);
            }
        } else {
            //归档插件的情况下，每次都要清空pk中间表
            SqlBuilder delSqlBuilder = new SqlBuilder();
            delSqlBuilder.append("/*dialect*/");
            delSqlBuilder.append("/*XDB:NO_SHARDING*/");
            delSqlBuilder.append("truncate table ").append(
                    ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
            ArchiveUtil.wrapSqlBuilderExecute(configuration.getFromRoute(),delSqlBuilder);

            // The plugin reader is given no prePk, so a plugin run always rebuilds the middle
            // table, which is why it was truncated just above.
            pkReader = new PkForwardPluginReader(configuration);
            pkWriter = new PkForwardWriter(configuration, mp);
        }

        //用来传递任务执行情况
        Communication runnerCommunication = new Communication();
        // The executor reports its outcome through runnerCommunication, whose state is read as
        // soon as doStart returns.
        TaskGroupExecutor pkGroupExecutor = new TaskGroupExecutor(pkWriter, pkReader, configuration, runnerCommunication, taskNodeEnum.getKey());
        pkGroupExecutor.doStart();
        // On failure the stack trace is logged, published to the task log and rethrown, so the
        // split step and the toPk reset below never run.
        if (runnerCommunication.getState() == State.FAILED) {
            StringWriter sw = new StringWriter();
            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive stateReturnFailed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), sw.toString());
            ArchiveUtil.logError(error, runnerCommunication.getThrowable());
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                    error, getProgressType());
            throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
        }

        //pk生成完之后 如果是分库分表的实体有个findex索引字段 供拆分子任务时使用
        ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
        String mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
        StringBuilder sql = new StringBuilder();

        //xdb的实体类型在非反归档场景根据pk表数据更新findex
        if (configuration.isXdb() && ArchiveTaskTypeEnum.UNARCHIVE != taskEntity.getTasktype()) {
            String pkTable = TableName.of(configuration.getMainTable()).getPKTable();
            sql.append("update ").append(mainMvTable).append(" t1 set findex = (select t2.findex from ").append(pkTable).append(" t2 where t1.fid = t2.fpk)");
            DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), false, true));
        }

        // Each distinct findex is paged on its own, so a split task never covers two index values.
        List<Long> indexList = getPkIndexs(mainMvTable);
        List<SplitInfo> splitAllList = new ArrayList<>(10);
        for (Long index : indexList) {
            List<SplitInfo> splitList = split(mainMvTable, index);
            splitAllList.addAll(splitList);
        }
        // Old split tasks are deleted only when new ones exist, so an empty middle table leaves
        // the previous split tasks in place.
        if (splitAllList.size() > 0) {
            //先删除原始的task
            ArchiveSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());
            //分表结构保存到数据库
            ArchiveSplitTaskRepository.get().insertSplitTask(taskEntity.getId(), taskEntity.getEntitynumber(), splitAllList);
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_3","pk中间表数据生成完成"));
        // Clearing toPk means a later run of this node starts from the beginning instead of
        // resuming.
        mp.setToPk(null);
        mp.store();
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive  end,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        // Returning false tells the base archive() the work finished synchronously, so it moves
        // the task on to the next node.
        return false;
    }

    /**
     * Lists each distinct findex in the middle table; getLong reads a NULL findex as 0.
     */
    private List<Long> getPkIndexs(String mainMvTable) {
        StringBuilder pkQuerySql = new StringBuilder(256).append("SELECT DISTINCT(findex) FINDEX FROM ").append(mainMvTable);
        return DB.query(configuration.getFromRoute(), pkQuerySql.toString(), rs -> {
            List<Long> ret = new ArrayList<>(8);
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
            return ret;
        });
    }

    /**
     * Divides the rows of one findex into pages, each described by its page number, row count and
     * head and tail fid, with the fid bounds queried in ascending fid order.
     */
    private List<SplitInfo> split(String mainMvTable, Long index) {
        StringBuilder sql = new StringBuilder("select count(*) from ").append(mainMvTable).append(" where findex =?");

        long pkCount = DB.query(configuration.getFromRoute(), sql.toString(), new Object[]{index}, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });

        int splitPageSize = ArchiveConstant.SPLIT_PAGE_SIZE;
        int splitPageCount = ArchiveConstant.SPLIT_PAGE_COUNT;
        long splitPageMaxSize = splitPageSize * splitPageCount;
        long pageSize = 0;
        long lastPageSize = 0;
        int count = 0;
        // Three tiers: above splitPageSize times splitPageCount the page count is capped and pages
        // grow to ceil(pkCount / splitPageCount); above one page, pages keep splitPageSize and
        // count is ceil(pkCount / pageSize); otherwise a single page holds every row. With a page
        // size of 1000 and pkCount 2500 the middle tier gives count 3.
        if (pkCount > splitPageMaxSize) {
            pageSize = pkCount / splitPageCount + ((pkCount % splitPageCount > 0) ? 1 : 0);
            count = splitPageCount;
        } else if (pkCount > splitPageSize) {
            pageSize = splitPageSize;
            count = (int) (pkCount / pageSize) + ((pkCount % pageSize) > 0 ? 1 : 0);
        } else if (pkCount > 0) {
            pageSize = (int) pkCount;
            count = 1;
        } else {
            count = 0;
        }

        List<SplitInfo> splitList = new ArrayList<>(count);

        if (count > 0) {
            // The last page takes the remainder, or a full page when the count divides evenly:
            // pageSize 1000 with pkCount 2500 gives 500, with pkCount 2000 gives 1000.
            lastPageSize = pkCount % pageSize > 0 ? pkCount % pageSize : pageSize;
        } else {
            // A findex with no rows yields an empty list without further queries.
            return splitList;
        }

        sql.setLength(0);
        sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?").append(" order by fid asc ");
        // The smallest and largest fid bound the whole group; the 0L fallback applies only when
        // the query finds no row.
        Object firstPk = DB.query(configuration.getFromRoute(), sql.toString(), new Object[]{index}, rs -> {
            if (rs.next()) {
                return rs.getObject(1);
            }
            return 0L;
        });

        sql.setLength(0);
        sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?").append(" order by fid desc ");
        Object lastPk = DB.query(configuration.getFromRoute(), sql.toString(), new Object[]{index}, rs -> {
            if (rs.next()) {
                return rs.getObject(1);
            }
            return 0L;
        });

        // All pages are created before any bounds are set, because filling page i also writes the
        // head of page i+1.
        for (int i = 0; i < count; i++) {
            SplitInfo splitInfo = new SplitInfo();
            splitList.add(splitInfo);
            splitInfo.setIndex(index);
            splitInfo.setPageNum(i + 1);
            PairPk pairPk = new PairPk();
            splitInfo.setPairPk(pairPk);
        }

        // Page 0 takes the smallest fid as head and the final page the largest as tail; every
        // inner boundary comes from one query that sets both the current tail and the next head.
        for (int i = 0; i < count; i++) {
            SplitInfo curInfo = splitList.get(i);
            if (i == 0) {
                curInfo.getPairPk().setHeadPk(firstPk);
            }
            if (i == (count - 1)) {
                curInfo.setPageSize(lastPageSize);
                curInfo.getPairPk().setTailPk(lastPk);
            } else {
                curInfo.setPageSize(pageSize);
                SplitInfo nextInfo = splitList.get(i + 1);

                // 取当前页最后一条和下一页第一条的fid
                sql.setLength(0);
                // Asks for two rows at position pageSize*(i+1)-1 of the ascending fid order, the
                // last row of page i and the first of page i+1; with pageSize 1000 and i 0 that is
                // the 1000th and 1001st fid.
                sql.append("select top 2,").append(pageSize * (i + 1) - 1).append(" fid from ").append(mainMvTable)
                        .append(" where findex =?").append(" order by fid asc ");
                // The returned value is ignored; the callback writes the bounds straight into
                // curInfo and nextInfo.
                DB.query(configuration.getFromRoute(), sql.toString(), new Object[]{index}, rs -> {
                    int size = 0;
                    while (rs.next()) {
                        Object value = rs.getObject(1);
                        if (size == 0) {
                            curInfo.getPairPk().setTailPk(value);
                        } else {
                            nextInfo.getPairPk().setHeadPk(value);
                        }
                        size++;
                    }
                    return 0L;
                });
            }
        }
        return splitList;
    }


}
