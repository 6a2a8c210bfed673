/*
 * Entry point for archive operations: get returns the single ArchiveManagerImpl instance, which
 * handles pause notices, end checks, entity listing and creation of reverse tasks.
 */
package kd.bos.archive;

import java.util.List;

import kd.bos.archive.entity.ArchiveEntityEntity;

public interface ArchiveManager {
  static ArchiveManager get() {
    return ArchiveManagerImpl.INSTANCE;
  }
  
  void notifyTaskPaused(boolean paused, String tableName);
  
  boolean checkConfigEnd(long configId);
  
  boolean checkScheduleEnd(long scheduleId);
  
  List<ArchiveEntityEntity> loadArchiveEntityrcdList();
  
  void addArchiveReverseTask(long entityId, List<Object> billList);
  
  void addArchiveReverseTask(long entityId) throws Exception;
}
