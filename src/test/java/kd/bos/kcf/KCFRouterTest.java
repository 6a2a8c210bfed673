/*
 * Tests KCFRouter. URL patterns with named regex groups are registered statically and matched
 * against the servlet path. The groups of the matching rule become the context's env vars, and the
 * chosen ServiceType is initialized from the servlet config and run. One test drives a full
 * request through MockServlet and reads the response text from a captured System.out. The others
 * build contexts from EasyMock nice mocks that stub only getServletPath. Registrations persist
 * across tests, so each test uses its own URL prefix.
 */
package kd.bos.kcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.router.KCFRouter;
import kd.bos.kcf.test.MockServlet;
import kd.bos.testsupport.TestZooKeeper;

import org.easymock.EasyMock;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KCFRouterTest {

    @BeforeAll
    static void logging() throws Exception {
        // Starts the shared test ZooKeeper once before any routing test runs.
        TestZooKeeper.start();
    }

    /** Echoes its greeting (an init parameter), the URL's name and the request body. */
    public static class EchoService implements ServiceType {
        /**
         * Set in init from the "greeting" init parameter; if the parameter is absent it is null
         * and is written out as "null".
         */
        private String greeting;

        @Override
        public void init(ServletConfig config) {
            greeting = config.getInitParameter("greeting");
        }

        @Override
        public void service(ServiceContext ctx) throws IOException {
            // Reads the whole request body and decodes it as UTF-8.
            String body = new String(ctx.getHttpRequest().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            HttpServletResponse response = ctx.getResponse();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            // Writes greeting, the "name" group and the body, separated by single spaces; for
            // example "hi abc {\"a\":1}".
            response.getOutputStream().write((greeting + " " + ctx.getEnvVar("name") + " " + body).getBytes(StandardCharsets.UTF_8));
            response.flushBuffer();
        }
    }

    @Test
    void mockServletRoutesAUrlToItsServiceWithTheUrlsVariables() throws Exception {
        // The name group captures the lowercase segment, so "/kcftest/abc/echo?x=1" yields name
        // "abc"; the test expects the query string not to affect the match.
        KCFRouter.register("/kcftest/(?<name>[a-z]+)/echo", EchoService.class);
        MockServlet servlet = new MockServlet() {
            @Override
            protected void executeTestCase(ServletContext servletContext, ServletConfig servletConfig,
                    HttpServletRequest request, HttpServletResponse response) throws IOException {
                ServiceContext ctx = new ServiceContext(request, response, servletConfig);
                KCFRouter.routeTo(ctx).service(ctx);
            }
        };
        servlet.setUrl("/kcftest/abc/echo?x=1");
        servlet.setInitParameter("greeting", "hi");
        // Keeps the real System.out and restores it in finally, so later output goes to the
        // console again even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            servlet.test("{\"a\":1}");
        } finally {
            System.setOut(out);
        }
        // other tests' background threads may log to the console meanwhile: the servlet's answer ends it
        assertTrue(captured.toString("UTF-8").endsWith("hi abc {\"a\":1}"));
    }

    private static ServiceContext request(String url) {
        // Nice mocks return default values for every unstubbed call; the response is null, so
        // contexts built here serve routing only, never service().
        HttpServletRequest request = EasyMock.createNiceMock(HttpServletRequest.class);
        EasyMock.expect(request.getServletPath()).andReturn(url).anyTimes();
        ServletConfig config = EasyMock.createNiceMock(ServletConfig.class);
        EasyMock.replay(request, config);
        return new ServiceContext(request, null, config);
    }

    @Test
    void firstMatchingRuleWinsAndOnlySingletonsAreShared() {
        // Both rules match "/kcfrule/42". The first registered rule wins and sets "id", and
        // because it is not a singleton each route builds a new instance.
        KCFRouter.register("/kcfrule/(?<id>\\d+)", EchoService.class, false);
        KCFRouter.register("/kcfrule/.*", EchoService.class, true);
        ServiceContext ctx = request("/kcfrule/42");
        ServiceType first = KCFRouter.routeTo(ctx);
        assertEquals("42", ctx.getEnvVar("id"));
        assertNotSame(first, KCFRouter.routeTo(request("/kcfrule/42")));
        // "x" and "y" fail the \d+ rule and fall through to the singleton rule, so both routes get
        // the same instance.
        assertSame(KCFRouter.routeTo(request("/kcfrule/x")), KCFRouter.routeTo(request("/kcfrule/y")));
    }

    @Test
    void unknownUrlOrNonServiceClassFails() {
        // With no matching rule the router throws, and the message names the path.
        KCFException e = assertThrows(KCFException.class, () -> KCFRouter.routeTo(request("/kcfnone/1")));
        assertTrue(e.getMessage().contains("/kcfnone/1"), e.getMessage());
        // Registering a class that is not a ServiceType is accepted; only routing to it fails.
        KCFRouter.register("/kcfbad", String.class);
        assertThrows(KCFException.class, () -> KCFRouter.routeTo(request("/kcfbad")));
    }
}
