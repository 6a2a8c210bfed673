/*
 * Sends a JSON search body to an Elasticsearch search URL and turns the hits into a JSONArray of
 * log records. Callers set url and params through the fluent setters and then call builder(). Each
 * request builds a new HTTP client from JVM system properties (optional basic credentials,
 * optional SSL with a certificate trust store) and closes it afterwards. The response is
 * decompressed when gzip-encoded and then parsed. Each hit's _source is reshaped: a missing
 * logtags becomes an empty string, a highlighted message replaces the raw one, and the UTC time is
 * rewritten in the JVM's local zone. The static trustStore is shared by all instances and is
 * reloaded under a lock.
 */
package kd.bos.eye.api.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import kd.bos.encrypt.Encrypters;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.Asserts;
import org.apache.http.util.EntityUtils;

public class QueryResultBuilder {
    /**
     * Keys of JVM system properties; they are read on every request rather than cached, so changed
     * values apply to the next query.
     */
    private static final String ES_USERNAME = "monitor.es.user";
    private static final String ES_PD = "monitor.es.password";
    private static final String ES_SSL_ENABLE = "monitor.es.ssl.enable";
    private static final String ES_CERTIFICATE_PATH = "monitor.es.certificate.path";
    private static final String ES_CERTIFICATE_PD = "monitor.es.certificate.password";
    /**
     * Both timeouts are in milliseconds and default to 300000 (five minutes); a value that is not
     * an integer makes the request fail with NumberFormatException.
     */
    private static final String ES_HTTP_CONNECTION_TIMEOUT = "monitor.es.connection.timeout";
    private static final String ES_HTTP_SOCKET_CONNECTION_TIMEOUT = "monitor.es.socket.connection.timeout";
    private static final String HTTPS_SCHEMA = "https";
    private static final String HTTP_SCHEMA = "http";

    /**
     * One JKS key store shared by every instance; it stays null if the JKS type is unavailable,
     * and then only the SSL path fails, at its Asserts.notNull check.
     */
    private static KeyStore trustStore;

    static {
        try {
            trustStore = KeyStore.getInstance("jks");
        } catch (KeyStoreException e) {
            trustStore = null;
        }
    }

    /**
     * Both fields must be non-empty before builder() runs; the Asserts calls reject null or empty
     * values.
     */
    private String url;
    private String params;

    private QueryResultBuilder() {
    }

    public static QueryResultBuilder build() {
        return new QueryResultBuilder();
    }

    public QueryResultBuilder url(String url) {
        this.url = url;
        return this;
    }

    public QueryResultBuilder params(String params) {
        this.params = params;
        return this;
    }

    /**
     * The SimpleDateFormat objects are created per call because that class is not thread-safe.
     */
    public JSONArray builder() throws IOException {
        Asserts.notEmpty(url, "elasticsearch url");
        Asserts.notEmpty(params, "params");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The literal 'Z' in the pattern is not parsed as a zone, so the zone is set to UTC
        // explicitly; dateFormat then prints in the JVM default zone, e.g. 08:30 UTC becomes 16:30
        // on a UTC+8 JVM.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject searchResult = httpClientPost(url, params);

        JSONArray ret = new JSONArray();
        // Expects the standard search response shape hits.hits; if it is missing, the
        // NullPointerException escapes, because this line is outside the per-hit try.
        JSONArray hits = searchResult.getJSONObject("hits").getJSONArray("hits");
        int size = hits.size();
        for (int i = 0; i < size; i++) {
            // Each hit is handled in its own try, so a hit with no _source or an unparseable time
            // is dropped and the others are still returned.
            try {
                JSONObject hit = hits.getJSONObject(i);
                JSONObject source = hit.getJSONObject("_source");
                JSONObject logtags = source.getJSONObject("logtags");
                // Consumers always see a logtags key, even for documents logged without tags.
                if (logtags == null) {
                    source.put("logtags", "");
                }
                JSONObject highlight = hit.getJSONObject("highlight");
                if (highlight != null) {
                    // When a highlight is present, its first message fragment replaces the stored
                    // message.
                    source.put("message", highlight.getJSONArray("message").get(0));
                }
                String time = source.getString("time");
                time = dateFormat.format(utcFormat.parse(time));
                source.put("time", time);
                ret.add(source);
            } catch (Exception e) {
                // malformed hits are skipped
            }
        }
        return ret;
    }

    /**
     * Posts the JSON body and parses the reply into a JSONObject; any non-200 status becomes an
     * IOException carrying the status line.
     */
    private JSONObject httpClientPost(String url, String json) throws IOException {
        HttpClient client = createHttpClient();
        HttpPost post = new HttpPost(url);
        try {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(Integer.parseInt(System.getProperty(ES_HTTP_CONNECTION_TIMEOUT, "300000")))
                    .setSocketTimeout(Integer.parseInt(System.getProperty(ES_HTTP_SOCKET_CONNECTION_TIMEOUT, "300000"))).build();

            post.setConfig(requestConfig);

            StringEntity se = new StringEntity(json, ContentType.APPLICATION_JSON);

            post.setEntity(se);
            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != 200) {
                StringBuilder sb = new StringBuilder("Can't access elastic, status:");
                sb.append(response.getStatusLine()).append(", detail:").append(response);
                throw new IOException(sb.toString());
            }

            HttpEntity resEntity = response.getEntity();
            return JSONObject.parseObject(asJson(resEntity));
        } finally {
            // Runs on success and on failure alike; the client is closed because a new one is
            // built for every request.
            post.releaseConnection();
            if (client instanceof CloseableHttpClient)
                ((CloseableHttpClient) client).close();
        }
    }

    /**
     * Credentials are used only when both the user and password properties are set, and SSL is
     * considered only in that case; without credentials a default client is used even if SSL is
     * enabled. The configured password is stored encoded and is decoded before use.
     */
    private HttpClient createHttpClient() {
        String username = System.getProperty(ES_USERNAME);
        String password = System.getProperty(ES_PD);
        // An absent property parses as false.
        Boolean isSslEnable = Boolean.parseBoolean(System.getProperty(ES_SSL_ENABLE));
        HttpClient client;
        if (username != null && password != null) {
            password = Encrypters.decode(password);
            if (isSslEnable) {
                client = createHttpsClient(username, password);
            } else {
                client = HttpClients.custom().setDefaultCredentialsProvider(initCreadentials(username, password))
                        .build();
            }
        } else {
            client = HttpClients.createDefault();
        }
        return client;
    }

    /**
     * Both the certificate path and its password are required; without either one a KDException is
     * thrown before any file is opened.
     */
    private CloseableHttpClient createHttpsClient(String username, String password) {
        Asserts.notNull(trustStore, "trustStore");
        String path = System.getProperty(ES_CERTIFICATE_PATH);
        if (path == null) {
            throw new KDException("Certificate cann't be null when use SSL/TLS, please config: " + ES_CERTIFICATE_PATH);
        }
        String certificatePwd = System.getProperty(ES_CERTIFICATE_PD);
        if (certificatePwd == null) {
            throw new KDException("Certificate password cann't be null when use SSL/TLS, please config: "
                    + ES_CERTIFICATE_PD);
        }
        try (InputStream is = new FileInputStream(FilenameUtils.normalize(path))) {
            SSLContext sslContext;
            // The key store is static and load() replaces its contents, so the lock keeps
            // concurrent requests from mixing certificates; the SSLContext is built inside the
            // lock so it captures the store that was just loaded.
            synchronized (trustStore) {
                trustStore.load(is, certificatePwd.toCharArray());
                // A null trust strategy means only certificates present in the loaded store are
                // trusted.
                sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
            }
            SSLConnectionSocketFactory sslsf =
                    new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);

            // Registering both schemes lets the same client serve http and https URLs.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                    .register(HTTPS_SCHEMA, sslsf).register(HTTP_SCHEMA, new PlainConnectionSocketFactory()).build();
            // A basic connection manager keeps a single connection, which is enough for a client
            // that sends one request.
            BasicHttpClientConnectionManager connectionManager =
                    new BasicHttpClientConnectionManager(socketFactoryRegistry);
            return HttpClients.custom().setSSLSocketFactory(sslsf)
                    .setDefaultCredentialsProvider(initCreadentials(username, password))
                    .setConnectionManager(connectionManager).build();
        } catch (Exception e) {
            // Any failure here, such as a missing file, a wrong store password or a bad
            // certificate, is rethrown wrapped in a KDException.
            throw new KDException(e);
        }
    }

    /**
     * gzip and x-gzip bodies are decompressed by hand and read line by line. Dropping the line
     * breaks does not change the JSON, since a raw newline can only be whitespace there. The
     * reader uses the platform default charset.
     */
    private String asJson(HttpEntity resEntity) throws IOException {
        Header respHeader = resEntity.getContentEncoding();
        if (respHeader != null
                && ("gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
            GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
            StringBuilder sb = new StringBuilder();
            try (InputStream in = gzipEntity.getContent(); InputStreamReader its = new InputStreamReader(in);
                 BufferedReader br = new BufferedReader(its)) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } else {
            // Uncompressed bodies use the entity's declared charset, or ISO-8859-1 when none is
            // given.
            return EntityUtils.toString(resEntity);
        }
    }

    private CredentialsProvider initCreadentials(String username, String password) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm that asks.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        return credentialsProvider;
    }

}
