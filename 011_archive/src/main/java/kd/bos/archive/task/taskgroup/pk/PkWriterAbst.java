/*
 * Base for pk writers: it collects RowRecords from a RecordReceiver into a buffer and hands each
 * full batch, and a final partial one, to the subclass's doBatchInsert. The database type is read
 * once from the source route when the writer is constructed. It also provides helpers: existsPK
 * checks for a single id, and deleteDuplicate removes ids in one or more IN deletes, with the
 * chunks produced by splitList.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.Configuration;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.transport.exchanger.RecordReceiver;
import kd.bos.archive.transport.record.Record;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.MCArchive;

/**
 * @descriptions: pk主表任务单条执行策略
 */
public abstract class PkWriterAbst implements Writer {

    protected Configuration configuration;
    protected IProgress progress;
    protected DBType dbType;
    protected int bufferSize;

    public PkWriterAbst(Configuration configuration, IProgress progress) {
        this.configuration = configuration;
        this.progress = progress;
        this.dbType = DB.getDBType(this.configuration.getFromRoute());
        // This is the default batch size; setBufferSize can change it before startWrite runs.
        this.bufferSize = ArchiveConstant.INSERT_PAGE_SIZE;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public void startWrite(RecordReceiver recordReceiver) throws SQLException {
        Record record;
        List<RowRecord> writerBuffer = new ArrayList<RowRecord>(this.bufferSize);

        while ((record = recordReceiver.getFromReader()) != null) {
            writerBuffer.add((RowRecord) record);
            // The same list is cleared right after each doBatchInsert call, so implementations
            // must not keep a reference to it.
            if (writerBuffer.size() >= this.bufferSize) {
                doBatchInsert(writerBuffer);
                writerBuffer.clear();
            }
        }
        // 可能会存在需要执行，但是上一次执行了批量执行，所以需要判空
        if (!writerBuffer.isEmpty()) {
            doBatchInsert(writerBuffer);
            writerBuffer.clear();
        }
    }

    /**
     * @descriptions: 执行批量插入
     * @param: writerBuffer 批量对象
     */
    protected abstract void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException;

    /**
     * 判断主键是否存在
     */
    protected boolean existsPK(DBRoute route, String tableName, String pkField, Object pkValue) {
        String sql = "select 1 from " + tableName + " where " + pkField + "=?";
        // SQL is wrapped only when the route is an archive route; otherwise the plain query runs
        // unchanged.
        if (MCArchive.isArchiveRoute(route.getRouteKey())) {
            sql = ArchiveUtil.wrapSQL(sql, true, true);
        }
        // ResultSet::next is true when at least one row matches, which is all existsPK needs to
        // know.
        return DB.query(route, sql, new Object[]{pkValue}, ResultSet::next);
    }

    /**
     * 删除pk中间表中的重复的数据
     */
    protected void deleteDuplicate(String tableName, List<Object> pks) {
        // One delete statement is executed per chunk, each built as an IN list over that chunk's
        // ids.
        List<List> splitList = splitList(pks);
        for (List range : splitList) {
            SqlBuilder delSqlBuilder = new SqlBuilder();
            delSqlBuilder.append("/*dialect*/");
            delSqlBuilder.append("/*XDB:NO_SHARDING*/");
            delSqlBuilder.append("delete from ").append(tableName);
            delSqlBuilder.append(" where ").appendIn(" fid ", range);
            ArchiveUtil.wrapSqlBuilderExecute(this.configuration.getFromRoute(), delSqlBuilder);
        }
    }

    protected List<List> splitList(List<Object> pks) {
        List<List> ranges = new ArrayList<>(10);
        int pageSize = ArchiveConstant.DELETE_PAGE_SIZE;
        // Splitting happens only when the config flag is enabled and the list exceeds
        // DELETE_PAGE_SIZE; otherwise the whole list goes into a single range.
        if (ArchiveServiceConfig.isArchiveSplitDelEnable() && pks.size() > pageSize) {
            int total = pks.size();
            int i = 0;
            int toIndex;
            do {
                int fromIndex = i;
                i += pageSize;
                // Example with a page size of 2 and 5 ids: toIndex becomes 1, 3 and then 4, giving
                // ranges [0,2), [2,4) and [4,5), and the loop ends when toIndex reaches 4.
                toIndex = Math.min(i, total) - 1;
                // subList returns views backed by pks, so pks must stay unchanged while the ranges
                // are in use.
                List<Object> range = pks.subList(fromIndex, toIndex + 1);
                ranges.add(range);
            } while (toIndex != total - 1);
        } else {
            ranges.add(pks);
        }
        return ranges;
    }

}
