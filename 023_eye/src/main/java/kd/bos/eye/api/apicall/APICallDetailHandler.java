/*
 * Answers with a JSON ApiResponse holding the storage's call details of one API over a time range,
 * or code -1 with the exception's message.
 */
package kd.bos.eye.api.apicall;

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
 * The calls of one API (parameter rowKey) from the governance storage (apm.gov.invoke.report.storage.type, elasticsearch), between
 * the query parameters start and end (yyyy-MM-dd HH:mm:ss; end defaults to now).
 */
public class APICallDetailHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> p = getParams(exchange, false);
            // A new format is made for each request, as SimpleDateFormat is not thread-safe. A
            // missing or unparsable start throws here, and the reply gets code -1.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date start = f.parse(p.get("start"));
            Date end = p.get("end") != null ? f.parse(p.get("end")) : new Date();
            // The storage type is read on each request from the system property, with
            // elasticsearch when the property is unset.
            Storage storage = StorageFactory.getStorage(StorageType.getStorageType(
                    System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch")));
            response.setData(storage.apiCallDetail(start, end, p.get("rowKey")));
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        // Sent whether the query worked or failed.
        writeJson(JSONUtils.toString(response), exchange);
    }
}
