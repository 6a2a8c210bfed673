/*
 * Sends a GET or a JSON POST over HttpURLConnection; both go through call. call sets method,
 * timeouts and headers, writes the body when there is one, checks the status and reads the whole
 * response as UTF-8. A status of 400 or more throws before any body is read, and the connection is
 * disconnected in every case.
 */
package kd.bos.monitor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP calls between monitor nodes: GET, or POST of a JSON text, with extra headers and
 * timeouts in milliseconds; the answer's body as text. An error status throws an IOException.
 */
public class HttpClients {

    public static String get(String url, Map<String, String> headers, int connectTimeout, int readTimeout)
            throws IOException {
        return call("GET", url, headers, null, connectTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout,
            int readTimeout) throws IOException {
        return call("POST", url, headers, json, connectTimeout, readTimeout);
    }

    private static String call(String method, String url, Map<String, String> headers, String body,
            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod(method);
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            if (headers != null) {
                // Caller headers are set first, so for a POST the Content-Type below replaces any
                // Content-Type the caller gave.
                headers.forEach(con::setRequestProperty);
            }
            if (body != null) {
                // setDoOutput must be set before getOutputStream, or the connection refuses to
                // write a body.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream os = con.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // This sends the request and waits for the status line, bounded by the timeouts.
            int code = con.getResponseCode();
            if (code >= 400) {
                // The error body is not read; the message holds only the status and the URL.
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Reads in 8 KB chunks until end of stream, with no limit on the total size.
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs even when the status check or a read throws.
            con.disconnect();
        }
    }
}
