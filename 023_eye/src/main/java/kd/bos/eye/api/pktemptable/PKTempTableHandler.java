/*
 * Reads four settings from PKTempTableConfig on each request and returns them as the data of a
 * JSON ApiResponse with code 0. If any read throws, setData is never reached, so the reply carries
 * code -1 with the message and no data.
 */
package kd.bos.eye.api.pktemptable;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.temptable.pk.config.PKTempTableConfig;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The PK temp tables' settings: pooled or not, with index, the registry and the clear interval.
 */
public class PKTempTableHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, Object> data = new HashMap<>(4);
            data.put("noPool", PKTempTableConfig.isNoPool());
            data.put("tempWithIndex", PKTempTableConfig.isTempWithIndex());
            // String.valueOf turns the registry type into text; should it be null, the map gets
            // the string null instead of failing.
            data.put("registryType", String.valueOf(PKTempTableConfig.getRegistryType()));
            data.put("clearIntervalMinute", PKTempTableConfig.getClearIntervalMinute());
            response.setData(data);
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
