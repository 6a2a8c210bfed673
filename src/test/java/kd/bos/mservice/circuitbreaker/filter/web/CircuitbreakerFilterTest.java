/*
 * Boots the web app under Jetty on a free port, with circuitbreaker.type set to refusing, and
 * sends HTTP requests through it. The Refusing breaker records each resource name in guarded. For
 * two paths it throws ArmorException carrying a flow or degrade rule. The test reads the JSON
 * answer as a list of actions and checks that the first is showMessage with the rule in its
 * detail. System properties are copied before boot and put back after all tests.
 */
package kd.bos.mservice.circuitbreaker.filter.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.service.bootstrap.Booter;
import kd.bos.testsupport.Http;
import kd.bos.testsupport.TestZooKeeper;
import kd.bos.thread.ThreadTruck;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every request of the web app (web.xml) passes the circuit breaker of circuitbreaker.type, here
 * "refusing" (META-INF/kd-extensions): a refused request gets the showMessage answer.
 */
class CircuitbreakerFilterTest {
    /**
     * The breaker writes here on server threads and the test reads it, hence a copy-on-write list.
     */
    static final List<String> guarded = new CopyOnWriteArrayList<>();
    static Properties saved;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        TestZooKeeper.start();
        saved = (Properties) System.getProperties().clone();
        int port = Http.freePort();
        System.setProperty("JETTY_WEB_PORT", String.valueOf(port));
        // The path is relative, so the test must run from the directory that holds 043_service.
        System.setProperty("JETTY_WEBAPP_PATH", "043_service/src/main/webapp");
        System.setProperty("circuitbreaker.type", "refusing");
        // Starts the server from the properties set above.
        Booter.main(null);
        base = "http://127.0.0.1:" + port + "/ierp";
    }

    @AfterAll
    static void restore() {
        System.setProperties(saved);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> message(HttpResponse<String> response) throws Exception {
        // The body is a JSON array of actions, each with a name a and parameters p. The first
        // parameter of the first action is returned.
        List<Map<String, Object>> acts = new ObjectMapper().readValue(response.body(), List.class);
        assertEquals("showMessage", acts.get(0).get("a"));
        return ((List<Map<String, Object>>) acts.get(0).get("p")).get(0);
    }

    @Test
    void refusedRequestsGetTheRuleInAShowMessage() throws Exception {
        // A path the breaker lets through gets 200, because call runs the callable.
        assertEquals(200, Http.call("GET", base + "/").statusCode());
        Map<String, Object> flow = message(Http.call("GET", base + "/flow"));
        assertTrue(((String) flow.get("detail")).startsWith("/ierp/flow"));
        // The detail starts with the resource and carries text with the flow rule's count of 10.
        assertTrue(((String) flow.get("detail")).contains("达到10次每秒被流量控制"));
        Map<String, Object> degrade = message(Http.call("GET", base + "/degrade"));
        // The degrade detail carries text with the rule's time window of 30 seconds.
        assertTrue(((String) degrade.get("detail")).contains("服务被限制30秒"));
        // a form action is guarded under its app, form and action
        Http.call("GET", base + "/form/batchInvokeAction.do?appId=fi&f=bd&ac=save");
        // The entry is the resource name, then a space, then the value ThreadTruck holds under
        // batchInvokeAction, here fi.bd.save.
        assertTrue(guarded.contains("/ierp/form/fi/bd/save fi.bd.save"));
    }

    /** Refuses the resources /ierp/flow and /ierp/degrade. */
    public static class Refusing implements Circuitbreaker {
        private String name;

        @Override
        public Circuitbreaker init(String type, String appId) {
            // The type and appId are ignored, and the same instance is returned.
            return this;
        }

        @Override
        public Circuitbreaker withName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Circuitbreaker begin() {
            // Records the resource name and the thread's batchInvokeAction value as one string.
            guarded.add(name + " " + ThreadTruck.get("batchInvokeAction"));
            return this;
        }

        @Override
        public <T> T call(Callable<T> callable) {
            // Resources are matched by the suffix of the name given to withName, so withName must
            // be called before call.
            if (name.endsWith("/flow")) {
                FlowRule rule = new FlowRule();
                rule.setResource(name);
                rule.setCount(10);
                throw new ArmorException("flow", rule);
            }
            if (name.endsWith("/degrade")) {
                DegradeRule rule = new DegradeRule();
                rule.setResource(name);
                rule.setTimeWindow(30);
                throw new ArmorException("degrade", rule);
            }
            try {
                return callable.call();
            } catch (Exception e) {
                // Checked exceptions from the callable are wrapped in an unchecked one, because
                // call declares none.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void close() {
        }
    }
}
