/*
 * Deletes the buffer's keys from every table configured under the key config, one table at a time.
 * It works on the source route, or on the target route for DATASYNC tasks. For archive tasks on
 * XDB, each table is the sharding table for the split index and is skipped if it does not exist on
 * the source route. For the main config in an ARCHIVE task, the matching fpk rows are also deleted
 * from the main table's PK table. Progress is stored after each table, and once more at the end
 * with the buffer's last key as toPk.
 */
package kd.bos.archive.task.taskgroup.pk.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.pk.PkWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 数据清理Writer,按主键批量删除各关联表数据
 */
public class DataCleanWriter extends PkWriterAbst {
    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig keyConfig;
    /**
     * The configs grouped under keyConfig in the configuration multimap; each one names a table to
     * clean.
     */
    private List<ArchiveConfig> valueConfigs;
    private boolean isShardHandle;
    /**
     * True for every task type except UNARCHIVE, DATASYNC included.
     */
    private boolean isArchive;

    public DataCleanWriter(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration, ArchiveConfig keyConfig,
                           IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.keyConfig = keyConfig;
        this.valueConfigs = (List) this.configuration.getMultimap().get(this.keyConfig);
        this.isArchive = this.configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
        this.isShardHandle = this.configuration.isXdb() && isArchive;
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // The buffer must be non-empty, since get(0) is called unconditionally.
        Object fromPK = writerBuffer.get(0).getPk();
        Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();
        // The same buffer keys are matched against each table's own primary key column.
        List<Object> pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
        // The keys are chunked once and the chunks are reused for every table.
        List<List> splitList = splitList(pks);
        for (ArchiveConfig archiveConfig : valueConfigs) {
            String pkField = archiveConfig.getPrimaryKey();
            String oriTable = archiveConfig.getTable();
            // Table choice. A sharded archive uses the sharding table for the split index.
            // Otherwise, archive uses the physical table and unarchive uses the logical table.
            String shardTable = isShardHandle
                    ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
                    : isArchive ? oriTable : archiveConfig.getLogicTable();
            if (isShardHandle) {
                boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), shardTable);
                // A missing shard is skipped entirely, including its progress entry.
                if (!isExist) continue;
            }
            for (List range : splitList) {
                // 按主键删除表数据
                SqlBuilder delSqlBuilder = new SqlBuilder();
                delSqlBuilder.append("/*dialect*/").append("/*XDB:NO_SHARDING*/");
                delSqlBuilder.append("delete from ").append(shardTable).append(" where ");
                delSqlBuilder.appendIn(pkField, range);
                // DATASYNC deletes on the target route and never touches the PK table.
                if (ArchiveTaskTypeEnum.DATASYNC == configuration.getTaskEntity().getTasktype()){
                    ArchiveUtil.wrapSqlBuilderExecute(configuration.getToRoute(), delSqlBuilder);
                }else{
                    ArchiveUtil.wrapSqlBuilderExecute(configuration.getFromRoute(), delSqlBuilder);
                    // 主表归档时,同时清除分片主键表中对应的fpk数据
                    if (archiveConfig == configuration.getMainArchiveConfig() && isShardHandle && ArchiveTaskTypeEnum.ARCHIVE == configuration.getTaskEntity().getTasktype()) {
                        TableName tableName = TableName.of(configuration.getMainTable());
                        SqlBuilder pkDelSql = new SqlBuilder();
                        pkDelSql.append("/*dialect*/").append("/*XDB:NO_SHARDING*/");
                        pkDelSql.append("delete from ").append(tableName.getPKTable()).append(" where ");
                        pkDelSql.appendIn("fpk", range);
                        ArchiveUtil.wrapSqlBuilderExecute(configuration.getFromRoute(), pkDelSql);
                    }
                }
            }
            progress.setProgressDesc_2(BosRes.get("bos-archive","DataCleanWork_2","数据清理,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",shardTable,splitTaskEntity.getIndex(),fromPK,toPk,bufferSize));
            progress.setExecSql(null);
            progress.store();
        }
        // toPk is set only after every table has been cleaned.
        progress.setToPk(toPk);
        progress.setExecSql(null);
        progress.setProgressDesc_2(BosRes.get("bos-archive","DataCleanWork_3","数据清理,任务表:{0},index={1},fromPK={2}前数据迁移完成,继续下一段清理",keyConfig.getTable(),splitTaskEntity.getIndex(),toPk));
        progress.store();
    }
}
