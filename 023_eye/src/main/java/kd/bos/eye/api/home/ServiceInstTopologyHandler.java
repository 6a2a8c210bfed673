/*
 * Answers with the service-instance topology of the instance parameter between start and end, read
 * from the governance storage. That storage is chosen by apm.gov.invoke.report.storage.type, or
 * elasticsearch when unset. Times use yyyy-MM-dd HH:mm:ss, and a missing end means now. The result
 * goes back as JSON inside an ApiResponse, or as code -1 with the message.
 */
package kd.bos.eye.api.home;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.government.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;

/**
 * The topology of service instances (parameter instance: an app) from the governance storage (apm.gov.invoke.report.storage.type, elasticsearch), between
 * the query parameters start and end (yyyy-MM-dd HH:mm:ss; end defaults to now).
 */
public class ServiceInstTopologyHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = getParams(exchange, false);
            // A new formatter is made per request because SimpleDateFormat is not thread-safe.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A missing or malformed start throws here, and the catch answers with code -1 and the
            // message.
            Date start = dateFormat.parse(params.get("start"));
            Date end = params.get("end") != null ? dateFormat.parse(params.get("end")) : new Date();
            Storage storage = StorageFactory.getStorage(StorageType.getStorageType(
                    System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch")));
            // A missing instance parameter is passed to the storage as null.
            response.setData(storage.queryServiceInstTopology(start, end, params.get("instance")));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
