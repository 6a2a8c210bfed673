/*
 * Serves static files for the trace UI from the classpath under the configured path, taking the
 * request path relative to the context segment. Paths with a parent-directory segment get 404, the
 * root maps to index.html, and the Content-Type is set from the file extension. Each file is read
 * fully into memory; for index.html the {baseUrl} placeholder is replaced with the path part of
 * the home URL before the body is sent.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;

import kd.bos.eye.api.metric.MetricApiHandler;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;

public class TraceResourceHandler extends AbstractHttpHandler {

    private static final String HEADER = "Content-Type";

    /**
     * Classpath prefix; the resource loaded is path + reqPath, resolved through
     * MetricApiHandler.class.
     */
    private final String path;
    private String context;

    public TraceResourceHandler(String path, String context, Map<String, String> variables) {
        this.path = path;
        this.context = context;

    }

    @Override
    protected void handle0(HttpExchange hx) throws IOException {
        URI uri = hx.getRequestURI();
        Map<String, String> params = UriQuery.toMap(hx.getRequestURI().getQuery());
        String reqPath = uri.getPath();
        // Everything up to and including the first occurrence of context is cut off, so context
        // '/trace' and '/app/trace/js/a.js' leave '/js/a.js'.
        int pos = reqPath.indexOf(context);
        reqPath = reqPath.substring(pos + context.length());
        if (!reqPath.startsWith("/")) {
            reqPath = "/" + reqPath;
        }
        // Parent-directory segments could leave the resource folder.
        if ((reqPath + "/").contains("/../")) {
            hx.sendResponseHeaders(404, 0);
            hx.close();
            return;
        }
        if ("/".equals(reqPath)) {
            reqPath = "/index.html";
        }

        InputStream in = MetricApiHandler.class.getResourceAsStream(path + reqPath);
        try (OutputStream os = hx.getResponseBody()) {
            if (in == null) {
                hx.sendResponseHeaders(404, 0);
                hx.close();
                return;
            }

            // Other extensions get no Content-Type; .properties files are sent as text/html.
            if (reqPath.endsWith(".js")) {
                hx.getResponseHeaders().set(HEADER, "text/javascript; charset=UTF-8");
            } else if (reqPath.endsWith(".css")) {
                hx.getResponseHeaders().set(HEADER, "text/css; charset=UTF-8");
            } else if (reqPath.endsWith(".html")) {
                hx.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
            } else if (reqPath.endsWith(".json")) {
                hx.getResponseHeaders().set(HEADER, "application/json; charset=UTF-8");
            } else if (reqPath.endsWith(".properties")) {
                hx.getResponseHeaders().set(HEADER, "text/html; charset=UTF-8");
            }
            // A full URL is reduced to its path: scheme, host and port are stripped, leaving the
            // part from the first '/' after the host. A value without a scheme is used unchanged.
            String baseUrl = UrlUtils.getHomeUrl(hx, "tc");
            if (baseUrl.toLowerCase().startsWith("http")) {
                baseUrl = baseUrl.substring(baseUrl.indexOf("//") + 2);
                baseUrl = baseUrl.substring(baseUrl.indexOf('/'));
            }
            byte[] response = readBytes(in);
            if (reqPath.endsWith("/index.html")) {
                response = replaceIndex(response, params, baseUrl);
            }
            // The content length is the byte count after any substitution.
            hx.sendResponseHeaders(200, response.length);
            os.write(response);
            hx.close();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Only {baseUrl} is substituted; the text is decoded and re-encoded as UTF-8, and params is
     * not read.
     */
    private byte[] replaceIndex(byte[] response, Map<String, String> params, String baseUrl) throws UnsupportedEncodingException {
        String text = new String(response, "UTF-8");
        text = text.replace("{baseUrl}", baseUrl);
        return text.getBytes("UTF-8");
    }

    /**
     * Copies the stream one byte at a time until end of stream; the caller closes the input
     * stream.
     */
    private byte[] readBytes(InputStream stream) throws IOException {
        int value;
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            while ((value = stream.read()) != -1) {
                bos.write(value);
            }
            bos.flush();
            return bos.toByteArray();
        }
    }
}
