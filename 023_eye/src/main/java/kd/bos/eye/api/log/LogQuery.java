/*
 * Single-method interface for querying logs by many optional filters, a result size and a
 * begin-to-end time range, returning a QueryResult.
 */
package kd.bos.eye.api.log;

import java.util.Date;

/**
 * Queries the cluster's logs.
 */
public interface LogQuery {

    QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName, String className, String methodName, String instanceId, String traceId, String userID, String userName, String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword, boolean slowQuery, String slowQueryType, String ip, String cost);
}
