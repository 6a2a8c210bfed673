/*
 * Streams one TempFileCache entry to the client as an attachment. The id query parameter picks the
 * entry and the name parameter sets the offered file name; a missing or unknown id gets a 404 with
 * no body.
 */
package kd.bos.monitor.tempfile;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;

/**
 * Downloads a temp file (TempFileCache) by its id (the id parameter), named by the name
 * parameter; 404 when there is none.
 */
public class DownloadHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        String id = params.get("id");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (id == null || !cache.exists(id)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Backslash, slash, double quote, CR and LF become _, so the name stays inside the quoted
        // header value; for example, a/b"c becomes a_b_c.
        String name = params.getOrDefault("name", "download").replaceAll("[\\\\/\"\\r\\n]", "_");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        // Length 0 sends the body chunked because the file size is never read; the headers above
        // must be set before this call.
        exchange.sendResponseHeaders(200, 0);
        try (InputStream in = cache.getInputStream(id); OutputStream os = exchange.getResponseBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        }
        exchange.close();
    }
}
