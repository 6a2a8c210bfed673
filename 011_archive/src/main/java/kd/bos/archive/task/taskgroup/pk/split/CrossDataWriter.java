/*
 * Writes the reader's RowRecords into a table on the target route, with one batched insert or
 * replace per buffer. The constructor settles the target table and the SQL. MySQL uses replace
 * into, except for the main config in a sharded unarchive. In a sharded unarchive, non-main
 * configs target the sharding table for the split index, and the target table is created on the
 * target route if it is missing. doBatchInsert uses plain insert when replace is off. If the
 * buffer's first key already exists, it first deletes all of the buffer's keys, which recovers
 * from a partly finished earlier run. It then records the buffer's last key as progress toPk.
 */
package kd.bos.archive.task.taskgroup.pk.split;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.pk.PkWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 跨库数据迁移Writer,将读取的数据批量写入目标库表
 */
public class CrossDataWriter extends PkWriterAbst {
    private Configuration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig config;
    private String shardTable;
    private String pkField;
    private boolean isLang;
    /**
     * True means replace into, which overwrites rows with the same key. In that case doBatchInsert
     * skips the existence check and the delete.
     */
    private boolean isReplace;
    private String columnFields;
    private String crossInsetSql;
    /**
     * Set only for unarchive tasks on XDB.
     */
    private boolean isShardHandle;
    private boolean unArchive;

    public CrossDataWriter(ArchiveSplitTaskEntity splitTaskEntity, Configuration configuration, ArchiveConfig config,
                           String columnFields, IProgress progress) {
        super(configuration, progress);
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.config = config;
        this.columnFields = columnFields;
        this.pkField = config.getPrimaryKey();
        this.isLang = this.config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) this.config).isLangTableConfig();
        this.unArchive = this.configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE;
        this.isShardHandle = this.configuration.isXdb() && unArchive;
        this.isReplace = DBType.MySQL == dbType;
        // In a sharded unarchive, the main config always uses plain insert.
        if (isShardHandle && this.config == this.configuration.getMainArchiveConfig()) {
            this.isReplace = false;
        }
        // Table choice. A sharded unarchive of a non-main config uses the sharding table for the
        // split index. Otherwise, unarchive uses the physical table and archive uses the logical
        // table.
        this.shardTable = isShardHandle && this.config != this.configuration.getMainArchiveConfig()
                ? TableName.of(config.getTable()).getShardingTable(splitTaskEntity.getIndex())
                : unArchive ? config.getTable() : config.getLogicTable();
        // The statement is built before wrapping, so wrapping sees the final column list.
        this.crossInsetSql = getCrossInsetSql(this.columnFields, shardTable);
        // The wrap options differ only for the main config in a sharded unarchive.
        if (isShardHandle && this.config == this.configuration.getMainArchiveConfig()) {
            crossInsetSql = ArchiveUtil.wrapSQL(crossInsetSql, false, false);
        } else {
            crossInsetSql = ArchiveUtil.wrapSQL(crossInsetSql, true, true);
        }
        // The target table is checked through the XDB table manager on the target route, and
        // created with the split index if it is absent. This happens before any batch runs.
        if (isShardHandle) {
            try (XDBExternal xdbe = XDBExternal.notSupportedAlways("CrossDataWriter.createShardingTable")) {
                try (Cache cc = CacheContext.get().createExecutorCache()) {
                    DB.__setupExtContextForUsingXdbTableManager(configuration.getToRoute(), false, () -> {
                        if (!XDBConfig.getTableManager().existTable(shardTable)) {
                            XDBConfig.getTableManager().createShardingTable(shardTable, splitTaskEntity.getIndex());
                        }
                        return null;
                    });
                }
            } catch (Exception e) {
                // Checked failures become runtime exceptions, so a failed table setup aborts
                // construction.
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        // The buffer must be non-empty: an empty list fails on get(0). The first and last keys
        // only bound progress messages and toPk.
        Object fromPK = writerBuffer.get(0).getPk();
        Object toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);

        // 1.异常恢复:目标表已存在起始主键数据时,先删除本批数据再插入
        if (!isReplace && existsPK(configuration.getToRoute(), shardTable, pkField, fromPK)) {
            List<Object> pks = null;
            if (isLang) {
                // Language rows can share pkField, so they are deleted by their own fpkid values
                // instead.
                pks = writerBuffer.stream().map(RowRecord::getPkId).collect(Collectors.toList());
            } else {
                pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
            }
            // Deletion runs one statement per key chunk returned by splitList.
            List<List> splitList = splitList(pks);
            for (List range : splitList) {
                SqlBuilder delSqlBuilder = new SqlBuilder();
                delSqlBuilder.append("/*dialect*/");
                delSqlBuilder.append("/*XDB:NO_SHARDING*/");
                delSqlBuilder.append("delete from ").append(shardTable);
                if (isLang) {
                    delSqlBuilder.append(" where ").appendIn("fpkid", range);
                } else {
                    delSqlBuilder.append(" where ").appendIn(pkField, range);
                }
                ArchiveUtil.wrapSqlBuilderExecute(configuration.getToRoute(), delSqlBuilder);
            }
            // Progress is stored after the cleanup, before the insert runs.
            progress.setProgressDesc_2(BosRes.get("bos-archive","CrossMoveWork_2","跨库数据迁移异常恢复,清除异常数据,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",shardTable,splitTaskEntity.getIndex(),fromPK,toPK,bufferSize));
            progress.setExecSql(sql.toString());
            progress.store();
        }

        // 3.数据迁移
        List<Object[]> fieldValuesList = writerBuffer.stream().map(RowRecord::getColumns).collect(Collectors.toList());
        // Each record's columns follow columnFields order, matching the placeholders built by
        // getCrossInsetSql.
        DB.executeBatch(configuration.getToRoute(), crossInsetSql, fieldValuesList);
        progress.setProgressDesc_2(BosRes.get("bos-archive","CrossMoveWork_3","跨库迁移,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}",shardTable,splitTaskEntity.getIndex(),fromPK,toPK,bufferSize));
        progress.setExecSql(sql.toString());
        // toPk is recorded only after the batch executes.
        progress.setToPk(toPK);
        progress.store();
    }

    /**
     * Builds one placeholder per comma-separated field. For example, fields "fid,fname" and table
     * t without replace give "insert into t (fid,fname) values (?,?)".
     */
    private String getCrossInsetSql(String fieldsString, String shardTable) {
        // 2.逐分表数据迁移,使用replace可有效,避免重新执行报异常
        StringBuilder sql = new StringBuilder();
        sql.setLength(0);
        if (isReplace) {
            sql.append("replace into ").append(shardTable);
        } else {
            sql.append("insert into ").append(shardTable);
        }
        sql.append(" (").append(fieldsString).append(") values (");
        int n = fieldsString.split(",").length;
        for (int i = 0; i < n; i++) {
            sql.append("?");
            if (i != n - 1) sql.append(",");
        }
        sql.append(")");
        return sql.toString();
    }

}
