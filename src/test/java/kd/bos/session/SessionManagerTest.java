package kd.bos.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.testsupport.Await;
import kd.bos.testsupport.TestZooKeeper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionManagerTest {
    /**
     * Random account id with the dashes removed.
     */
    private final String account = "acc" + UUID.randomUUID().toString().replace("-", "");
    /**
     * Every addCookie call, in order: a login's cookie first, then for example the removal cookie.
     */
    private final List<Cookie> cookies = new ArrayList<>();

    @BeforeAll
    static void config() throws Exception {
        TestZooKeeper.start();
        System.setProperty("redis.serversForSession", "127.0.0.1:6379");
        System.setProperty("redis.serversForCache", "127.0.0.1:6379");
    }

    /**
     * A request whose getHeader returns tenantCode for any header name and whose other methods all
     * return null.
     */
    private static HttpServletRequest request(String tenantCode) {
        return (HttpServletRequest) Proxy.newProxyInstance(SessionManagerTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getHeader".equals(method.getName()) ? tenantCode : null);
    }

    /**
     * A response that records cookies and returns null from every method.
     */
    private HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(SessionManagerTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    if ("addCookie".equals(method.getName())) {
                        cookies.add((Cookie) args[0]);
                    }
                    return null;
                });
    }

    /**
     * Login map; loginIP holds two addresses, of which the cached user string keeps only the
     * first.
     */
    private Map<String, String> login(String user) {
        Map<String, String> info = new HashMap<>();
        info.put("tenantId", "t1");
        info.put("accountId", account);
        info.put("userId", user);
        info.put("orgId", "o1");
        info.put("client", "web");
        info.put("loginIP", "10.0.0.1,10.0.0.2");
        return info;
    }

    @Test
    void loginSessionLivesUntilRemoved() {
        // A null tenant header gives the plain cookie name with no tenant prefix.
        String id = SessionManager.newSession(request(null), response(), login("u1"));
        Cookie cookie = cookies.get(0);
        assertEquals("KDSESSIONID", cookie.getName());
        assertEquals(id, cookie.getValue());
        assertTrue(cookie.isHttpOnly());
        assertFalse(cookie.getSecure());
        assertEquals("/", cookie.getPath());
        assertTrue(id.startsWith(account + "_"));
        assertEquals(32, SessionManager.getCSRFTokenValue(id).length());
        // Cached order: user, org, client, account, tenant, first IP.
        assertEquals("u1,o1,web," + account + ",t1,10.0.0.1", SessionManager.getUserIdFromCach(id));
        // Looking up "U1" finds u1's session, so the user match ignores case.
        assertEquals(Collections.singletonList(id), SessionQuery.getUserSessions(account, "U1"));
        SessionManager.touchSession(id);
        SessionManager.removeSession(request(null), response(), id);
        // Removal writes a second cookie with max age 0.
        assertEquals(0, cookies.get(1).getMaxAge());
        assertTrue(SessionQuery.getUserSessions(account).isEmpty());
        assertNull(SessionManager.getUserIdFromCach(id));
        // After removal the token lookup gives an empty string, not null.
        assertEquals("", SessionManager.getCSRFTokenValue(id));
    }

    @Test
    void tenantCookieRules() {
        // Settings keyed by the tenant code t9: the https contextUrl makes the cookie Secure,
        // "FALSE" turns HttpOnly off, and " app " is trimmed and prefixed to give /app.
        System.setProperty("t9domain.contextUrl", "https://t9.example.com/ierp");
        System.setProperty("t9config_httponly", "FALSE");
        System.setProperty("t9cookie_domain_path", " app ");
        try {
            SessionManager.copySession(request("t9"), response(), "some-id");
            Cookie cookie = cookies.get(0);
            assertEquals("t9_KDSESSIONID", cookie.getName());
            assertTrue(cookie.getSecure());
            assertFalse(cookie.isHttpOnly());
            assertEquals("/app", cookie.getPath());
        } finally {
            System.clearProperty("t9domain.contextUrl");
            System.clearProperty("t9config_httponly");
            System.clearProperty("t9cookie_domain_path");
        }
    }

    @Test
    void copiesEditsAndOnlineListsByAccountAndUser() {
        // Two sessions for u1 and one for u2; the account-plus-9 session is left out, so the
        // counts are 2 and 3.
        String first = SessionManager.newSession(login("u1"));
        String second = SessionManager.newSession(login("u1"));
        String other = SessionManager.newSession(login("u2"));
        // an account whose id starts with this one's is not this account
        Map<String, String> longer = login("u1");
        longer.put("accountId", account + "9");
        String longerId = SessionManager.newSession(longer);
        assertEquals(2, SessionQuery.getUserSessions(account, "u1").size());
        assertEquals(3, SessionQuery.getUserSessions(account).size());

        // Sets org o2 on both of u1's sessions at once.
        SessionManager.editOrgSessionByUserId(account, "u1", "o2");
        Map<String, String> orgs = SessionManager.getSessionOrgByUserId(account, "u1");
        assertEquals("o2", orgs.get(first));
        assertEquals("o2", orgs.get(second));
        // Makes other the current session, which is the one editOrgSession changes; it is reset to
        // null at the end.
        SessionDAOFactory.setCurrent(other);
        SessionManager.editOrgSession("o3");
        assertEquals("o3", SessionQuery.getUserSessions(account).stream()
                .filter(s -> s.getGloableSessionId().equals(other)).findFirst().get().getOrgId());

        SessionInfo info = new SessionInfo();
        info.setTenantId("t1");
        info.setAccountId(account);
        info.setUserId("u3");
        // The copy gets a new id and carries u3 from the given SessionInfo.
        String copy = SessionManager.copySession(info, 60);
        assertNotEquals(copy, first);
        assertEquals("u3", SessionDAOFactory.getSessionDAO(copy).getAttributesAsMap(new String[] {"userId"}).get("userId"));
        // Removes every session this test made, so the account's lists are left empty.
        for (String id : new String[] {first, second, other, longerId, copy}) {
            SessionManager.removeSession(id);
        }
        SessionDAOFactory.setCurrent(null);
    }

    @Test
    void expiredSessionLeavesTheOnlineListAndTakesNoEdits() throws Exception {
        // A session with a lifetime of 1, expected gone within the 3000 ms poll.
        String id = SessionManager.newSession("t1", account, "u1", 1);
        assertEquals(1, SessionQuery.getUserSessions(account).size());
        SessionDAO dao = SessionDAOFactory.getSessionDAO(id);
        // Await checks every 50 ms until both the online list and the stored attributes are empty.
        assertTrue(Await.until(() -> SessionQuery.getUserSessions(account).isEmpty()
                && dao.getAttributesAsMap(new String[] {"userId"}).isEmpty(), 3000));
        // Editing an expired session does not bring its attributes back.
        SessionManager.editSessionValue(id, "orgId", "o9");
        assertTrue(dao.getAttributesAsMap(new String[] {"orgId"}).isEmpty());
    }
}
