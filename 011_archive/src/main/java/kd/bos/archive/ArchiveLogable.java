package kd.bos.archive;

import kd.bos.archive.repository.ArchiveLogRepository;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Gives a class the archive log as the field {@code log}, and task log lines written straight to
 * the archive log table (ArchiveLogPublish sends them through MQ instead).
 */
public interface ArchiveLogable {
    Log log = LogFactory.getLog("bos-archive");

    default void publishLog(long taskId, String entityName, String logContent, String progresstype) {
        ArchiveLogRepository.get().insertLog(taskId, entityName, logContent, progresstype);
    }
}
