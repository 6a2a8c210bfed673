/*
 * Answers DTS sync queries as JSON. With a non-empty number it returns that entity's sync log for
 * the given businesstype. Otherwise it returns the per-account counts for account between
 * beginTime and endTime, both parsed by DateUtil.utcDateToDate. On failure the exception is logged
 * and the answer carries code -1 and errorMsg.
 */
package kd.bos.eye.api.dts.handle;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.util.UriQuery;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * The DTS sync records: of an entity (number, businesstype), or else the counts of an account
 * between beginTime and endTime (UTC).
 */
public class SyncDetailHandel extends AbstractHttpHandler {
    private static final Log LOGGER = LogFactory.getLog(SyncDetailHandel.class);

    @Override
    protected void handle0(final HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(2);
        try {
            // Parameters are parsed from the raw query string with UriQuery rather than with
            // getParams.
            Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
            String number = params.get("number");
            // An empty number counts as absent, so a query of number= falls through to the count
            // query.
            if (StringUtils.isNotEmpty(number)) {
                response.put("data", DtsStatusQuery.get().querySyncLog(number, params.get("businesstype")));
            } else {
                Date begin = DateUtil.utcDateToDate(params.get("beginTime"));
                Date end = DateUtil.utcDateToDate(params.get("endTime"));
                response.put("data", DtsStatusQuery.get().queryCountsGroupByAccount(params.get("account"), begin, end));
            }
            response.put("code", 0);
        } catch (Exception e) {
            LOGGER.error("query dts sync detail error: ", e);
            response.put("code", -1);
            // The key here is errorMsg, not the msg that ApiResponse-based handlers return.
            response.put("errorMsg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
