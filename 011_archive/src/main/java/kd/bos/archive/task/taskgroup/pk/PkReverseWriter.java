/*
 * The constructor prepares sharding data once when XDB is on: the sharding fields, an eq filter
 * type per field, and the strategy, with its tables initialised on the target route. For each
 * batch, doBatchInsert stores the incoming size in bufferSize and then replaces the buffer with
 * queryShardValues. That query reads each key's sharding values and uses bufferSize as its row
 * limit. Each record's findex then comes from the strategy, and the batch is written with the same
 * replace-or-delete-then-insert rule as PkForwardWriter before progress is updated.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.tablemanager.ArchiveName;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

/**
 * 主键中间表的写入
 * 启用分库分表时，先查询主表的分片字段值，按分片规则计算每条记录的分片索引后再写入
 */
public class PkReverseWriter extends PkWriterAbst {

    private ShardingConfig mainShardingConfig;
    /**
     * Sharding field names of the main table; fts runs in parallel with one entry per field. Both
     * stay null when XDB is off.
     */
    private String[] fields;
    private FilterType[] fts;
    private AbstractShardingStrategy mainShardingStrategy;
    /**
     * Size of the incoming batch, set first in each doBatchInsert; queryShardValues uses it as its
     * row limit and the progress text reports it.
     */
    private int bufferSize;

    public PkReverseWriter(Configuration configuration, IProgress progress) {
        super(configuration, progress);

        if (this.configuration.isXdb()) {
            // 分库规则
            mainShardingConfig = XDBConfig.getShardingConfigProvider().getConfig(this.configuration.getMainTable());
            fields = mainShardingConfig.getShardingFields();
            // Every sharding field gets FilterType.eq, so fts has the same length and order as
            // fields and as the record columns.
            fts = new FilterType[fields.length];
            for (int i = 0; i < fields.length; i++) {
                fts[i] = FilterType.eq;
            }
            mainShardingStrategy = (AbstractShardingStrategy)mainShardingConfig.getShardingStrategy();

            // 缓存下分库信息
            try (XDBExternal xdbe = XDBExternal.notSupportedAlways(PkReverseWriter.class.getSimpleName());
                 Cache cc = CacheContext.get().createExecutorCache()) {
                // ensureTableInited runs once per writer, inside an XDB external context and
                // executor cache on the target route, before any batch is written.
                DB.__setupExtContextForUsingXdbTableManager(this.configuration.getToRoute(), false, () -> {
                    mainShardingStrategy.ensureTableInited();
                    return null;
                });
            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
        bufferSize = writerBuffer.size();

        // 如果启用了分库分表，先查询当前批次的分片字段值，并计算分片索引
        if (this.configuration.isXdb()) {
            List<Object> pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
            // The buffer is replaced by the query result: keys not found in the source table drop
            // out and the row order is the query's, so the batch can shrink or become empty.
            writerBuffer = queryShardValues(pks);

            try (
                    XDBExternal xdbe = XDBExternal.notSupportedAlways(PkReverseWriter.class.getSimpleName() + ".doBatchInsert");
                    Cache cc = CacheContext.get().createExecutorCache();
                    ShardingContext ctx = ShardingContext.create()
            ) {
                ctx.setStatementType(StatementType.insert);

                // Effectively final copy for the lambda, since writerBuffer has been reassigned.
                List<RowRecord> rowRecordList = writerBuffer;
                DB.__setupExtContextForUsingXdbTableManager(this.configuration.getToRoute(), false, () -> {
                    rowRecordList.forEach(it -> {
                        // Columns hold the sharding values in the order of fields; the first index
                        // the strategy returns becomes the row's findex.
                        it.setIndex(mainShardingStrategy.shardingIndex(fts, it.getColumns())[0]);
                    });
                    return null;
                });

            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }

        // Reached with an empty list when no key was found by the re-read; nothing is inserted and
        // progress is not updated.
        if (writerBuffer.isEmpty()) {
            return;
        }

        ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
        String mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());

        List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());

        // 插入之前，先根据表主键看看是否已经存在
        StringBuilder sql = new StringBuilder(128);
        sql.setLength(0);
        if (DBType.MySQL == dbType) {
            sql.append("replace into ").append(mainMvTable).append("(fid,findex) values(?,?)");
        } else {
            // Only the first key is probed, as in PkForwardWriter; a hit deletes the whole batch's
            // keys before inserting.
            if (existsPK(configuration.getFromRoute(), mainMvTable, "fid", paramsList.get(0)[0])) {
                // 说明是重复执行
                deleteDuplicate(mainMvTable, writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
            }
            sql.append("insert into ").append(mainMvTable).append("(fid,findex) values(?,?)");
        }
        DB.executeBatch(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);

        // 更新进度
        Object lastPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
        // The count shown is bufferSize, the incoming size, while the from and to keys come from
        // the re-read list, so the count can exceed the rows written.
        progress.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_2",
            "pk中间表数据生成:fromPK={0}, toPK={1}, pks={2}", new Object[] {writerBuffer.get(0).getPk(), lastPk, bufferSize}));
        progress.setToPk(lastPk);
        progress.store();
    }

    /**
     * Returns one RowRecord per key found, with the key as pk and the sharding values as columns;
     * bufferSize must already hold the batch size.
     */
    private List<RowRecord> queryShardValues(List<Object> pks) {
        // 查询该批次主键在主表中的分片字段值
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias();
        String fieldsAppend = ArchiveUtil.joinArray(fields, ",");

        String fromTable = configuration.getMainTable();
        // Any task type other than UNARCHIVE reads the physical table of the first
        // MainArchiveConfig, and UNARCHIVE reads its logical table; with no MainArchiveConfig the
        // main table name is kept.
        boolean isArchive = configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
        for (ArchiveConfig config : configuration.getConfigs()) {
            if (config instanceof MainArchiveConfig) {
                fromTable = isArchive ? config.getTable() : config.getLogicTable();
                break;
            }
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("/*XDB:NO_SHARDING*/");
        sqlBuilder.append("select top ").append(bufferSize+"").append(" ").append(pkField).append(",").append(fieldsAppend)
                .append(" from ").append(fromTable);
        sqlBuilder.append(" where ").appendIn(pkField, pks);

        // Example: two sharding fields give n = 3, so result column 1 is the key and columns 2 and
        // 3 go to record columns 0 and 1.
        int n = fields.length + 1;
        return DB.query(this.configuration.getFromRoute(), sqlBuilder, rs -> {
            List<RowRecord> rowRecordList = new ArrayList<>(bufferSize);
            while (rs.next()) {
                RowRecord rowRecord = new RowRecord(n - 1);
                Object pkValue = rs.getObject(1);
                rowRecord.setPk(pkValue);
                for (int i = 2; i <= n; i++) {
                    rowRecord.setColumn(i - 2, rs.getObject(i));
                }
                rowRecordList.add(rowRecord);
            }

            return rowRecordList;
        });
    }

}
