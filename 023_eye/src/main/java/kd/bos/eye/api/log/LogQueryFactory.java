/*
 * Supplies a LogQuery that copies every filter into a LogQueryRequest and formats begin and end as
 * UTC timestamps. It then builds the search URL and parameters from that request and runs them
 * through the result builder. Errors inside the search come back in the QueryResult as code -1 and
 * the message rather than being thrown.
 */
package kd.bos.eye.api.log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * The log query on the Elasticsearch at monitor.es.url (its indices per day, see QueryUrlBuilder).
 */
public class LogQueryFactory {

    public static LogQuery getLogQuery() {
        // This method reference keeps no state; every returned LogQuery delegates to the static
        // query.
        return LogQueryFactory::query;
    }

    private static QueryResult query(String appName, String appId, String opKey, String opMethod, String formId, String formName, String className, String methodName, String instanceId, String traceId, String userID, String userName, String tenantId, String accountId, String level, int size, Date begin, Date end, String keyword, boolean slowQuery, String slowQueryType, String ip, String cost) {
        LogQueryRequest req = new LogQueryRequest();
        req.setAppName(appName);
        req.setAppId(appId);
        req.setOpKey(opKey);
        req.setOpMethod(opMethod);
        req.setFormId(formId);
        req.setFormName(formName);
        req.setClassName(className);
        req.setMethodName(methodName);
        req.setInstanceId(instanceId);
        req.setTraceId(traceId);
        req.setUserID(userID);
        req.setUserName(userName);
        req.setTenantId(tenantId);
        req.setAccountId(accountId);
        req.setLevel(level);
        req.setSize(size);
        req.setKeyword(keyword);
        req.setSlowQuery(slowQuery);
        req.setSlowQueryType(slowQueryType);
        req.setIp(ip);
        req.setCost(cost);
        // The literal Z in the pattern only matches the output because the time zone is set to UTC
        // on the next line.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The time list holds two elements, begin then end. A null begin or end makes format throw
        // before the try, so that error propagates instead of becoming code -1.
        req.setTime(Arrays.asList(utc.format(begin), utc.format(end)));
        QueryResult result = new QueryResult();
        try {
            // The URL builder and the parameter builder both read the same request, and the result
            // builder combines their outputs into the data.
            result.setData(QueryResultBuilder.build().url(QueryUrlBuilder.build(req).builder())
                    .params(QueryParamBuilder.build(req).builder()).builder());
            result.setCode(0);
        } catch (Exception e) {
            result.setCode(-1);
            result.setMsg(e.getMessage());
        }
        return result;
    }
}
