/*
 * Implements ArchiveManager as a singleton that passes pause notices and end checks to the task
 * runtime and repositories, and builds reverse tasks. For a reverse task, a new record id's
 * base-36 form becomes the batch number that links the reverse record to the task. One row per
 * bill id goes into t_cbs_archi_reverse_mvrcd under a new task id, and the task row itself is
 * written last. Bill ids come either from the caller or from paging through the entity's logical
 * archive table in ascending key order.
 */
package kd.bos.archive;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveReverseRecordRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KDResultSetUnwrapper;
import kd.bos.orm.impl.ORMConfiguration;

final class ArchiveManagerImpl implements ArchiveManager, ArchiveLogable {
  protected static final ArchiveManagerImpl INSTANCE = new ArchiveManagerImpl();
  
  private ArchiveManagerImpl() {}
  
  public void notifyTaskPaused(boolean pause, String tableName) {
    ArchiveTaskRuntime.get().fireTaskPaused(pause, tableName);
  }
  
  public boolean checkConfigEnd(long configId) {
    return ArchiveTaskRepository.get().checkLastConfigEnd(configId);
  }
  
  public boolean checkScheduleEnd(long scheduleId) {
    return ArchiveTaskRepository.get().checkLastScheduleEnd(scheduleId);
  }
  
  public List<ArchiveEntityEntity> loadArchiveEntityrcdList() {
    return ArchiveEntityRepository.get().loadArchiveEntityList(null, null);
  }
  
  /**
   * Writes the reverse record with billList.size() before any bill rows are inserted, then the
   * bill rows, then the task. billList must not be null.
   */
  public void addArchiveReverseTask(long entityId, List<Object> billList) {
    ArchiveEntityEntity entityrcdEntity = ArchiveEntityRepository.get().loadArchiveEntity(entityId);
    long recordId = ID.genLongId();
    String batchnum = ID.longTo36Radix(recordId);
    ArchiveReverseRecordRepository.get().insertReverseRecord(recordId, entityrcdEntity
        .getId(), batchnum, billList.size());
    long taskId = ID.genLongId();
    insertArchiveReverseMvrcd(taskId, billList);
    ArchiveTaskRepository.get().insertReverseTask(taskId, batchnum, entityrcdEntity
        .getId(), entityrcdEntity.getEntitynumber());
  }
  
  /**
   * Collects every primary key of the entity's logical archive table on the real archive route.
   * The total is only known once paging ends, so the reverse record is written after the bill rows
   * here.
   */
  public void addArchiveReverseTask(long entityId) throws Exception {
    ArchiveEntityEntity entityrcdEntity = ArchiveEntityRepository.get().loadArchiveEntity(entityId);
    long recordId = ID.genLongId();
    String batchnum = ID.longTo36Radix(recordId);
    LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(entityrcdEntity.getArchiveRoute());
    DBRoute archiveRoute = DBRoute.of(logicArchiveRoute.getRealArchiveKey());
    IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityrcdEntity.getEntitynumber(), null);
    String pkField = rootDT.getPrimaryKey().getAlias();
    String mainTable = rootDT.getAlias();
    // Physical table name is the entity's main-table alias followed by the logic route's suffix.
    String logicTable = mainTable + logicArchiveRoute.getLogicSuffix();
    
    long taskId = ID.genLongId();
    Object fromPK = null;
    long totalSize = 0L;
    // Keyset paging: each query asks only for keys greater than the previous page's last key. With
    // PAGE_SIZE 100000 and 250000 rows, pages of 100000, 100000 and 50000 are read, and the short
    // third page ends the loop. With exactly 200000 rows, a third query returns nothing and ends
    // it.
    while(true) {
      PageRange range = queryPageRange(logicTable, pkField, archiveRoute, fromPK);
      if (range.size == 0)
        break; 
      insertArchiveReverseMvrcd(taskId, range.pks);
      totalSize += range.size;
      if (range.size != ArchiveConstant.PAGE_SIZE)
        break; 
      fromPK = range.toPK;
    } 
    ArchiveReverseRecordRepository.get().insertReverseRecord(recordId, entityrcdEntity
        .getId(), batchnum, totalSize);
    ArchiveTaskRepository.get().insertReverseTask(taskId, batchnum, entityrcdEntity
        .getId(), entityrcdEntity.getEntitynumber());
  }
  
  /**
   * Inserts one row per bill id, each with its own generated id. A batch is flushed whenever the
   * buffer passes 1000 entries, that is at 1001 rows, and the remainder is flushed at the end. An
   * empty list writes nothing.
   */
  private void insertArchiveReverseMvrcd(long taskId, List<Object> billList) {
    StringBuilder sql = new StringBuilder();
    sql.append("insert into ")
      .append("t_cbs_archi_reverse_mvrcd")
      .append("(fid,ftaskid,fbillid) values(?,?,?)");
    List<Object[]> paramList = new ArrayList<>(billList.size());
    for (Object billid : billList) {
      Object[] param = { ID.genLongId(), taskId, billid };
      paramList.add(param);
      if (paramList.size() > 1000) {
        DB.executeBatch(DBRoute.base, 
            ArchiveUtil.wrapSQL(sql.toString(), true, true), paramList);
        paramList.clear();
      } 
    } 
    if (paramList.size() > 0) {
      DB.executeBatch(DBRoute.base, 
          ArchiveUtil.wrapSQL(sql.toString(), true, true), paramList);
      paramList.clear();
    } 
  }
  
  /**
   * Returns up to PAGE_SIZE keys in ascending order. They start after fromPK, or from the smallest
   * key when fromPK is null.
   */
  private PageRange queryPageRange(String mainTable, String pkField, DBRoute archiRoute, Object fromPK) throws Exception {
    StringBuilder sql = new StringBuilder(128);
    List<Object> paramList = new ArrayList<>(2);
    sql.append("select top ")
      .append(ArchiveConstant.PAGE_SIZE).append(" ")
      .append(pkField).append(" from ")
      .append(mainTable);
    if (fromPK != null) {
      sql.append(" where ")
        .append(pkField).append(">?");
      paramList.add(fromPK);
    } 
    sql.append(" order by ").append(pkField);
    return DB.query(archiRoute, ArchiveUtil.wrapSQL(sql
        .toString(), false, true), paramList
        .toArray(), rs -> {
          // Reads from the driver's own result set rather than the wrapper around it.
          rs = rs.unwrap(KDResultSetUnwrapper.class).get().getInternalResultSet();
          PageRange range = new PageRange();
          range.pks = new ArrayList<>(ArchiveConstant.PAGE_SIZE);
          int size = 0;
          // range.fromPK is still null at this point, so an empty result gives toPK null and size
          // 0.
          Object last = range.fromPK;
          while (rs.next()) {
            Object temp = rs.getObject(1);
            if (size == 0)
              range.fromPK = temp; 
            last = temp;
            range.pks.add(temp);
            size++;
          } 
          range.toPK = last;
          range.size = size;
          return range;
        });
  }

  static class PageRange {
    public Object fromPK;
    public List<Object> pks;
    public List<Object[]> fieldValuesList;
    public Object toPK;
    public int size;
  }
}
