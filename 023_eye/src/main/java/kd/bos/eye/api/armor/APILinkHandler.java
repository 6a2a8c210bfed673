/*
 * Passes every request parameter to the governance storage's armor link query. The result comes
 * back as JSON inside an ApiResponse, or as code -1 with the message if the query fails.
 */
package kd.bos.eye.api.armor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.government.StorageType;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;

/**
 * The flow-control link data (the armor's track graph) from the governance storage, for the
 * request's parameters.
 */
public class APILinkHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // The string parameters are copied into a new Map<String, Object>, which is handed to
            // the storage unfiltered as the query.
            Map<String, Object> params = new HashMap<>(getParams(exchange, false));
            // The storage is chosen by apm.gov.invoke.report.storage.type, with elasticsearch as
            // the default.
            response.setData(StorageFactory.getStorage(StorageType.getStorageType(
                    System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"))).queryArmorLinkData(params));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
