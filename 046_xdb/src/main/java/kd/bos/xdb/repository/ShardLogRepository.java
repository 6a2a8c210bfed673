/*
 * Stores sharding task operation logs, built either from separate fields or from an
 * OperationLogBody like the one ShardLogPublish serializes.
 */
package kd.bos.xdb.repository;

import kd.bos.xdb.mq.OperationLogBody;
import kd.bos.xdb.repository.impl.ShardLogRepositoryImpl;

/**
 * sharding log repository
 */
public interface ShardLogRepository {

    /**
     * Returns the shared ShardLogRepositoryImpl instance.
     */
    static ShardLogRepository get() {
        return ShardLogRepositoryImpl.instance;
    }

    /**
     * 记录操作日志
     *
     * @param taskId
     */
    void insertOperationLog(long taskId, String entityNumber, String log, String progresstype);
    
    /**
     * 写入操作日志
     * @param log
     */
    void insertOperationLog(OperationLogBody log);
}
