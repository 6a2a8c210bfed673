/*
 * Copies rows within the source route, from each configured table into that table's per-sequence
 * transfer table, using insert ... select joined to the key config's pkm table. For each config it
 * resolves the source table and skips it if a sharded table is missing. It then reads the transfer
 * table's columns and builds the statement. MySQL uses replace into. Other databases first delete
 * the buffer's keys from the transfer table when the first key already exists there. The buffer's
 * records are never written themselves: their first and last keys only bound an inclusive key
 * range.
 */
package kd.bos.archive.task.taskgroup.pk.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.pk.PkWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 同库数据迁移Writer,按主键区间将源表数据写入迁移中间表
 */
public class DataMoveWriter extends PkWriterAbst {
    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig keyConfig;
    private List<ArchiveConfig> valueConfigs;
    /**
     * The pkm table for the key config's table and split sequence. Its FID column drives the join.
     */
    private String keyMvTable;
    private boolean isShardHandle;
    private boolean isArchive;

    public DataMoveWriter(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration, ArchiveConfig keyConfig,
                          IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.keyConfig = keyConfig;
        // The configs grouped under keyConfig in the configuration multimap; each one gets its own
        // copy statement.
        this.valueConfigs = (List) this.configuration.getMultimap().get(this.keyConfig);
        this.keyMvTable = ArchiveName.of(this.keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
        this.isArchive = this.configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
        // Set only for non-unarchive tasks on XDB.
        this.isShardHandle = this.configuration.isXdb() && isArchive;
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // The buffer must be non-empty, since get(0) is called unconditionally.
        Object fromPK = writerBuffer.get(0).getPk();
        Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();

        for (ArchiveConfig archiveConfig : valueConfigs) {
            String pkField = archiveConfig.getPrimaryKey();
            String table = archiveConfig.getTable();
            String logicTable = archiveConfig.getLogicTable();
            String oriTable = archiveConfig.getTable();
            // Same table choice as the clean writer: sharding table, physical table for archive,
            // or logical table for unarchive.
            String shardTable = isShardHandle ? TableName.of(oriTable).getShardingTable(splitTaskEntity.getIndex())
                    : isArchive ? oriTable : logicTable;
            if (isShardHandle) {
                boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), shardTable);
                if (!isExist) continue;
            }
            String tranTable = ArchiveName.of(table).getArchiveTranTable(splitTaskEntity.getSeq());
            // The column list comes from the transfer table, with the primary key moved to the
            // front.
            String fieldsString = getColumns(tranTable, pkField);
            // 1.逐分表数据迁移,使用replace可有效,避免重新执行报异常
            StringBuilder sql = new StringBuilder(128);
            sql.setLength(0);
            if (DBType.MySQL == dbType) {
                sql.append("replace into ").append(tranTable);
            } else {
                // Only the first key is checked. If it exists, the earlier run's rows for these
                // keys are removed before inserting again.
                if (existsPK(configuration.getFromRoute(), tranTable, pkField, fromPK)) {
                    List<Object> pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
                    deleteDuplicate(tranTable, pks);
                    progress.setProgressDesc_2(BosRes.get("bos-archive","DataMoveWork_2","同库数据迁移异常恢复,清除异常数据,mvtable:{0},fromPK={1},toPK={2},size={3}",tranTable,fromPK,toPk,bufferSize));
                    progress.store();
                }
                sql.append("insert into ").append(tranTable);
            }
            // 2.数据迁移
            sql.append(" (").append(fieldsString).append(") ")
                    .append(" select ").append(packJoinField(fieldsString)).append(" from ").append(keyMvTable).append(" A ")
                    .append("inner join ").append(shardTable).append(" B on B.").append(pkField).append("=A.FID ")
                    .append("where A.FID>=? and A.FID<=? ");
            // The bounds are inclusive. Every pkm row whose FID lies between the first and last
            // buffer keys is copied, matched to the source table by its primary key.
            DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPk});
            progress.setProgressDesc_2(BosRes.get("bos-archive","DataMoveWork_3","同库迁移,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",shardTable,splitTaskEntity.getIndex(),fromPK,toPk,bufferSize));
            progress.setExecSql(sql.toString());
            progress.store();
        }
        // toPk is set only after every table has been copied.
        progress.setToPk(toPk);
        progress.setExecSql(null);
        progress.setProgressDesc_2(BosRes.get("bos-archive","DataMoveWork_4","同库迁移,任务表:{0},index={1},fromPK={2}前数据迁移完成,继续下一段迁移",keyConfig.getTable(),splitTaskEntity.getIndex(),toPk));
        progress.store();
    }

    /**
     * Puts the primary key first and keeps the other columns in table order. For example, columns
     * fname,fdate,fid with key fid build "fname,fdate," and then drop the trailing comma at the
     * last column. Prepending the key gives "fid,fname,fdate". The key is prepended even if the
     * table lacks it.
     */
    private String getColumns(String table, String pkField) throws SQLException {
        List<Column> columnList = TableManager.get().getColumns(configuration.getFromRoute(), table);
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            String columnName = columnList.get(i).getColumnName();
            if (columnName.equalsIgnoreCase(pkField)) {
                if (i == n - 1 && columnStr.length() > 0) { //最后一列处理
                    columnStr.setLength(columnStr.length() - 1);
                }
            } else {
                columnStr.append(columnList.get(i).getColumnName());
                if (i != n - 1) {
                    columnStr.append(',');
                }
            }
        }
        // Prepends the key, with a comma only when other columns exist.
        columnStr.insert(0, columnStr.length() > 0 ? pkField + ',' : pkField);
        return columnStr.toString();
    }

    /**
     * Qualifies each column with the source-table alias, so "fid,fname" becomes "B.fid,B.fname".
     * The values then come from the source table rather than the pkm table A.
     */
    private String packJoinField(String fieldsString) {
        StringBuilder sql = new StringBuilder();
        String[] columnList = fieldsString.split(",");
        int n = columnList.length;
        for (int i = 0; i < n; i++) {
            sql.append('B').append('.').append(columnList[i]);
            if (i != n - 1) {
                sql.append(',');
            }
        }
        return sql.toString();
    }
}
