package kd.bos.fileservice.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.ResolveUtils;

import org.apache.commons.io.IOUtils;

/**
 * The HTTP calls to the file server that the file services make outside httpclient: the upload (a
 * multipart/form-data POST of the arguments and the file) and a download that keeps the reply's
 * headers.
 */
public class HttpFileClient {

    private static final String CRLF = "\r\n";

    /**
     * Posts the arguments as form fields and the stream as the part "file" (named after the
     * argument fileName) to url. Returns the server's JSON reply as a map, a reply that is no JSON
     * as its description, or null when the server did not answer within timeout milliseconds.
     */
    public static Map<String, String> sendFile(String url, int timeout, InputStream in, Map<String, String> args)
            throws IOException {
        String boundary = "----kdfile" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(8192);
            conn.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
            try (OutputStream out = conn.getOutputStream()) {
                for (Map.Entry<String, String> arg : args.entrySet()) {
                    if (arg.getValue() != null) {
                        write(out, "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + arg.getKey() + "\""
                                + CRLF + CRLF + arg.getValue() + CRLF);
                    }
                }
                write(out, "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + args.get("fileName") + "\"" + CRLF + "Content-Type: application/octet-stream" + CRLF + CRLF);
                IOUtils.copy(in, out);
                write(out, CRLF + "--" + boundary + "--" + CRLF);
            }
            int status = conn.getResponseCode();
            InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reply = body == null ? "" : IOUtils.toString(body, StandardCharsets.UTF_8);
            Map<String, String> result = reply.trim().startsWith("{") ? ResolveUtils.resolveJson(reply) : null;
            if (result == null) {
                result = new HashMap<>();
                result.put("description", status + " " + reply);
            }
            return result;
        } catch (SocketTimeoutException e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GETs url with the given request headers. Returns {"header": the reply's headers (first value
     * of each), "INPUT_STREAM": its body}; the caller closes the stream.
     */
    public static Map<String, Object> getFileStreamAndHeader(String url, int connectTimeout, int readTimeout,
            Map<String, String> header) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        int status = conn.getResponseCode();
        HashMap<String, String> resHeader = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                resHeader.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("header", resHeader);
        result.put("INPUT_STREAM", status < 400 ? conn.getInputStream() : conn.getErrorStream());
        return result;
    }
}
