/*
 * Stores one batch of main-table ids in the split task's pk middle table, then fills each child
 * table's pk middle table for the same id range, and finally saves progress. The first and last
 * records of the batch are taken as the range bounds, which relies on the ascending order that the
 * reader sends. If the batch's first id is already present, the batch is treated as a rerun, and
 * its earlier rows are removed or replaced before the insert. First-level children join the main
 * middle table. Deeper children join their parent's middle table, which therefore must already
 * hold rows for this range.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * @descriptions: pk主表任务单条执行策略
 */
public class PkSplitWriter extends PkWriterAbst {
    private ArchiveSplitTaskEntity splitTaskEntity;

    public PkSplitWriter(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration, IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {

        ArchiveName mainTN = ArchiveName.of(this.configuration.getMainTable());
        // Here the middle-table name is built from the split task's seq.
        String splitMainMvTable = mainTN.getArchivePkmTable(this.splitTaskEntity.getSeq());
        int size = writerBuffer.size();
        // startWrite never passes an empty buffer, so index 0 and size - 1 are always valid.
        Object fromPk = writerBuffer.get(0).getPk();
        Object lastPk = writerBuffer.get(size - 1).getPk();
        // Each parameter row supplies the fid and findex values for the insert below.
        List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
        //主表
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        // Only the first id is checked, so a partially written batch counts as a rerun only when
        // that first id was stored.
        boolean rerun = existsPK(this.configuration.getFromRoute(), splitMainMvTable, "fid", paramsList.get(0)[0]);
        if (DBType.MySQL == this.dbType) {
            // On MySQL, replace into overwrites existing rows, so no separate delete is needed for
            // reruns.
            sql.append("replace into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
        } else {
            if (rerun) {
                // Other databases first delete every id of the batch, so that the plain insert
                // does not hit rows from an earlier run.
                deleteDuplicate(splitMainMvTable, writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
            }
            sql.append("insert into ").append(splitMainMvTable).append("(fid, findex) values(?, ?)");
        }
        DB.executeBatch(this.configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
        //子表
        for (ArchiveConfig archiveConfig : this.configuration.getSortKey()) {
            // The main config is skipped by reference comparison, because its ids were written
            // above.
            if (archiveConfig != this.configuration.getMainArchiveConfig()) {
                String entryPKField = archiveConfig.getPrimaryKey();
                ChildrenArchiveConfig childrenConfig = (ChildrenArchiveConfig) archiveConfig;
                ArchiveName entryTN = ArchiveName.of(childrenConfig.getTable());
                String entryPkmTable = entryTN.getArchivePkmTable(this.splitTaskEntity.getSeq());
                ArchiveConfig parentConfig = childrenConfig.getParent();
                boolean isFirstLevel = parentConfig instanceof MainArchiveConfig;
                String joinField = childrenConfig.getJoinField();
                // The source table is chosen this way: for an XDB archive it is the shard table
                // for the task's index, for a non-XDB archive it is the original table, and for an
                // unarchive it is the logical table.
                boolean isArchive = this.configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
                boolean isShardHandle = configuration.isXdb() && isArchive;
                String oriTable = childrenConfig.getTable();
                String logicTable = childrenConfig.getLogicTable();
                String shardTable = isShardHandle ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex()) :
                        (isArchive ? oriTable : logicTable);
                if (isShardHandle) {
                    // A child whose shard table does not exist for this index is skipped entirely.
                    boolean isExist = TableManager.get().existTable(this.configuration.getFromRoute(), shardTable);
                    if (!isExist) {
                        continue;
                    }
                }
                // For a rerun, child rows whose fbillid falls in this batch's range and index are
                // cleared before they are inserted again.
                if (rerun) {
                    sql.setLength(0);
                    sql.append("/*dialect*/");
                    sql.append("/*XDB:NO_SHARDING*/");
                    sql.append("delete from ").append(entryPkmTable).append(" where fbillid >= ? and fbillid <= ? and findex = ?");
                    DB.execute(this.configuration.getFromRoute(), sql.toString(), new Object[]{fromPk, lastPk, splitTaskEntity.getIndex()});
                }
                sql.setLength(0);
                sql.append("/*dialect*/");
                sql.append("/*XDB:NO_SHARDING*/");
                sql.append("insert into ").append(entryPkmTable).append("(findex,fid,fbillid)");
                // The index is written into the SQL as a literal, so only the two range bounds are
                // bound as parameters.
                sql.append(" select ").append(splitTaskEntity.getIndex()).append(", C.").append(entryPKField);
                if (isFirstLevel) {
                    sql.append(", C.").append(joinField);
                    sql.append(" from ").append(splitMainMvTable).append(" A");
                    sql.append(" inner join ").append(shardTable).append(" C on A.FID=C.").append(joinField);
                    // The range filter is on the main middle table's FID, so only children of ids
                    // in this batch are joined.
                    sql.append(" where A.FID >= ? and A.FID <=?");
                } else {
                    String parentTable = ArchiveName.of(parentConfig.getTable()).getArchivePkmTable(this.splitTaskEntity.getSeq());
                    sql.append(", A.fbillid");
                    sql.append(" from ").append(parentTable).append(" A").append(" inner join ").append(shardTable).append(" C on A.FID=C.").append(joinField);
                    // Deeper levels filter on the parent middle table's fbillid, which carries the
                    // main-table id down through every level.
                    sql.append(" where A.fbillid >= ? and A.fbillid <=?");
                }
                DB.execute(this.configuration.getFromRoute(), sql.toString(), new Object[]{fromPk, lastPk});
            }
        }
        // Progress is stored only after the main and child inserts finish, so a stored toPk marks
        // a completed batch.
        this.progress.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_2", "pk中间表数据生成:fromPK={0}, toPK={1}, pks={2}", new Object[]{fromPk, lastPk, size}));
        this.progress.setToPk(lastPk);
        this.progress.store();
    }

}
