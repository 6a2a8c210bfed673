/*
 * Serves a log query over HTTP. It reads a LogQueryRequest from the JSON POST body and limits the
 * end time to a maximum span after the start. It then passes every request field to the LogQuery
 * from LogQueryFactory and writes a JSON reply holding code, and either data or msg. A missing
 * time gives code -1 with a localized message, and any exception gives code -1 with the exception
 * text.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.resource.Resources;

public class SlowQueryHandler extends AbstractHttpHandler {

    /**
     * The literal 'Z' is not read as a zone; the parsed LocalDateTime is later taken as
     * system-default local time.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Read once at class load from the same property QueryUrlBuilder reads, but here it counts
     * weeks.
     */
    private static final int MAX_RANGE = Integer.getInteger("monitor.log.maxSearchRange", 5);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(8);
        try {
            getQueryResult(exchange, response);
        } catch (Exception e) {
            response.put("code", -1);
            response.put("msg", "query log exception. message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void getQueryResult(HttpExchange exchange, Map<String, Object> response) throws IllegalAccessException, IOException, InstantiationException {
        LogQueryRequest req = ExchangeVueUtils.parsePostJson(exchange, LogQueryRequest.class);
        // A body that parses to null is treated the same as one with no time.
        List<String> time = req != null ? req.getTime() : null;
        if (time != null) {
            LocalDateTime begin = LocalDateTime.parse(time.get(0), formatter);
            LocalDateTime end = LocalDateTime.parse(time.get(1), formatter);

            // the searched period is capped at MAX_RANGE weeks after begin
            LocalDateTime latestEnd = begin.plusWeeks(MAX_RANGE);
            // For example, with the default of 5, a begin on a Monday and an end ten weeks later
            // is cut back to the Monday five weeks after begin.
            end = end.isAfter(latestEnd) ? latestEnd : end;
            LogQuery query = LogQueryFactory.getLogQuery();
            QueryResult result = query.query(req.getAppName(), req.getAppId(), req.getOpKey(), req.getOpMethod(),
                    req.getFormId(), req.getFormName(), req.getClassName(),
                    req.getMethodName(), req.getInstanceId(), req.getTraceId(), req.getUserID(),
                    req.getUserName(), req.getTenantId(), req.getAccountId(), req.getLevel(),
                    req.getSize(), Date.from(begin.atZone(ZoneId.systemDefault()).toInstant()),
                    Date.from(end.atZone(ZoneId.systemDefault()).toInstant()),
                    req.getKeyword(), req.isSlowQuery(), req.getSlowQueryType(), req.getIp(), req.getCost());
            // Code 0 means success; any other code from the query is passed on along with its
            // message.
            if (result.getCode() == 0) {
                response.put("data", result.getData());
                response.put("code", 0);
            } else {
                response.put("code", result.getCode());
                response.put("msg", "query log failed. message: " + result.getMsg());
            }

        } else {
            response.put("code", -1);
            // Localized text looked up by key, with the Chinese string as the default.
            response.put("msg", Resources.getString("查询时间不能为空","LogQueryHandler_70","bos-eye"));
        }
    }

}
