/*
 * Sends HTTP POSTs whose body is either a URL-encoded form or JSON, and returns the answer's body
 * as UTF-8 text. Both entry points build the entity and then call execute, which sets the headers
 * and timeouts and sends the request with a client made for that call alone. post uses fixed
 * timeouts of 5 s to connect and 60 s to read; postAppJson takes the caller's values in
 * milliseconds.
 */
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP POSTs of the platform's clients: a form of the data, or the data as a JSON body; the
 * answer's body as text (UTF-8).
 */
public final class HttpClientUtils {
    /**
     * These are milliseconds, the unit RequestConfig expects.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    private HttpClientUtils() {
    }

    public static String post(String url, Map<String, String> header, Map<String, Object> data) throws IOException {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> form = new ArrayList<>();
        if (data != null) {
            for (Map.Entry<String, Object> e : data.entrySet()) {
                // A null value becomes a pair with a null value; any other value goes through
                // String.valueOf, so Integer 5 is sent as "5". Null data sends an empty form.
                form.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue())));
            }
        }
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return execute(post, header, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> data,
            int connectTimeout, int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        // Null data sends the JSON text {}.
        post.setEntity(new StringEntity(data == null ? "{}" : JSONUtils.toString(data), ContentType.APPLICATION_JSON));
        return execute(post, header, connectTimeout, readTimeout);
    }

    private static String execute(HttpPost post, Map<String, String> header, int connectTimeout, int readTimeout)
            throws IOException {
        if (header != null) {
            // setHeader replaces an earlier header of the same name.
            header.forEach(post::setHeader);
        }
        // The socket timeout limits how long the client waits between data packets, not the whole
        // exchange.
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        // The client is made and closed on every call, together with its response, so no
        // connection is reused between calls.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse resp = client.execute(post)) {
            // An answer with no entity gives an empty string. The status code is not checked, so
            // the body of an error status is returned as text too.
            return resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
