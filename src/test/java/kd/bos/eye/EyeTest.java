package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestElasticsearch;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The eye console's APIs on the monitor's HTTP server: login with verify code and RSA-encrypted
 * password, then a page and the cluster health check with the login's token.
 */
class EyeTest {
    private static final HttpClient client = HttpClient.newHttpClient();
    private static String base;
    /** Users of this run (failed logins are counted in Redis for 30 minutes). */
    private static final String admin = "eyeadmin" + System.nanoTime();

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
        System.setProperty("monitor.password", "s3cret");
        // the eye's topology and trace pages load 027's Elasticsearch storage, which reads its
        // settings once: the same as GovernmentTest's
        System.setProperty("monitor.es.url", "http://" + TestElasticsearch.httpHost());
        System.setProperty("apm.gov.invoke.report.storage.async", "false");
        MonitorHttpServer server = new MonitorHttpServer(Http.freePort());
        EyeInstaller.install(server);
        server.start();
        base = "http://127.0.0.1:" + server.getPort() + "/monitor";
    }

    @AfterAll
    static void stop() {
        System.clearProperty("monitor.es.url");
    }

    static JSONObject call(String path, String body, String cookie, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        b = body == null ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) {
            b.header("Cookie", cookie);
        }
        if (token != null) {
            b.header("Auth_Token", token);
        }
        return JSON.parseObject(client.send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    /** Fetches a verify code (its text read where the eye keeps it) and tries to log in. */
    private static JSONObject login(String user, String password, boolean rightCode) throws Exception {
        String loginId = call("/eye/verifyCode", null, null, null).getJSONObject("data").getString("loginId");
        String code = (String) SessionStore.get().getCache().get("monitor_login_verifyCode" + loginId);
        String key = call("/eye/getPublicKey?userName=" + user, null, null, null).getJSONObject("data").getString("publicKey");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        JSONObject form = new JSONObject();
        form.put("username", user);
        form.put("password", encrypted);
        form.put("loginId", loginId);
        return call("/eye/login", form.toJSONString(), "verifyCode=" + (rightCode ? code : "zzzz"), null);
    }

    @Test
    void loginNeedsTheVerifyCodeAndThePasswordThenItsTokenOpensThePages() throws Exception {
        System.setProperty("monitor.user", admin);
        assertEquals(401, call("/eye/user/info", null, null, null).getIntValue("code"));
        JSONObject wrongCode = login(admin, "s3cret", false);
        assertEquals(1, wrongCode.getIntValue("code"), wrongCode.toJSONString());
        JSONObject wrongPassword = login(admin, "guess", true);
        assertEquals(1, wrongPassword.getIntValue("code"), wrongPassword.toJSONString());
        assertEquals(1, wrongPassword.getIntValue("data"), "the failure is counted");

        JSONObject ok = login(admin, "s3cret", true);
        assertEquals(0, ok.getIntValue("code"), ok.toJSONString());
        String token = ok.getJSONObject("data").getString("auth_token");
        JSONObject info = call("/eye/user/info", null, null, token);
        assertEquals(admin, info.getJSONObject("data").getString("username"));
        assertTrue(info.getJSONObject("data").getString("userPermission").contains("config-userList"));

        call("/eye/loginout", null, null, token);
        assertEquals(401, call("/eye/user/info", null, null, token).getIntValue("code"));
    }

    @Test
    void tooManyWrongPasswordsLockTheUserEvenForTheRightOne() throws Exception {
        String user = "eyelock" + System.nanoTime();
        System.setProperty("monitor.user", user);
        System.setProperty("monitor.login.maxErrorTimes", "2");
        try {
            login(user, "guess", true);
            JSONObject second = login(user, "guess", true);
            assertEquals(2, second.getIntValue("data"));
            assertTrue(second.getString("msg").contains(user), "the lock is told: " + second.getString("msg"));
            assertEquals(1, login(user, "s3cret", true).getIntValue("code"));
        } finally {
            System.clearProperty("monitor.login.maxErrorTimes");
        }
    }

    @Test
    void healthCheckProbesTheDatabaseAndTheMessageQueue() throws Exception {
        String token = kd.bos.eye.auth.EyeAuther.newToken(admin, "s3cret");
        System.setProperty("mc.tenant.ids", "[{\"tenantnumber\":\"eyet\"}]");
        System.setProperty("mc.tenant.eyet.data", "[{\"instancelist\":[{\"dbip\":\"127.0.0.1\",\"dbport\":\"5432\","
                + "\"dbtype\":\"1\",\"dbinsatnce\":\"test\",\"dbuser\":\"postgres\",\"dbpassword\":\"x\"}]}]");
        System.setProperty("mq.server.eyetest", "host=127.0.0.1\nport=5672\nuser=guest\npassword=guest\nvhost=/");
        try {
            JSONObject health = call("/healthcheck/v1", null, null, token);
            String results = health.getJSONArray("data").toJSONString();
            assertTrue(results.contains("\"name\":\"127.0.0.1:5432/test$postgres\""), results);
            assertTrue(results.contains("\"name\":\"mq.server.eyetest\""), results);
            for (Object o : health.getJSONArray("data")) {
                JSONObject r = (JSONObject) o;
                if (r.getString("name").contains("eyet") || r.getString("name").contains("5432/test")) {
                    assertTrue(r.getIntValue("level") < 2, r.toJSONString());
                }
            }
        } finally {
            System.clearProperty("mc.tenant.ids");
            System.clearProperty("mc.tenant.eyet.data");
            System.clearProperty("mq.server.eyetest");
        }
    }
}
