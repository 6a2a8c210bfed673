/*
 * Checks that a consumer span's identity travels in a call's attachment map and that a provider
 * span started from that map joins the same trace. The test opens a request span, starts and ends
 * a consumer span inside it, and copies the attachments. It then hands them to provide(), which
 * runs the provider start and end pair on a pool thread and returns the finished span. The
 * trace.enable property is set for the whole class and cleared afterwards. A sampled flag of "0"
 * makes the provider span unexportable, whether or not a trace id came with it.
 */
package kd.bos.mservice.common.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.util.TraceIdUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A call's trace crossing to the provider: the consumer's span travels in the call's attachments
 * and the provider's span joins it.
 */
class RpcTraceTest {
    /**
     * One tracer for the whole class; both the test thread and the pool thread in provide() read
     * their current span through it.
     */
    static final InnerTracer tracer = InnerFactory.getTracer();

    @BeforeAll
    static void traceOn() {
        // Tracing stays on for every test in the class; traceOff clears the property so later
        // classes see it unset.
        System.setProperty("trace.enable", "true");
    }

    @AfterAll
    static void traceOff() {
        System.clearProperty("trace.enable");
    }

    /** What the provider's span is, seen on another thread as on another node. */
    static InnerSpan provide(Map<String, String> sent) throws Exception {
        // supplyAsync runs on the common pool, so the provider side starts without the test
        // thread's context; get() rethrows a failed assertion wrapped in an ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            CommonTraceContext context = CommonTraceContext.getContext();
            // The copied map takes the place of what the consumer sent over the wire.
            context.setAttachments(sent);
            ProviderSpanUtil.start(context, "kd.bos.demo.IOrderService", "save");
            InnerSpan span = tracer.getCurrentSpan();
            assertEquals(InnerSpan.idToHex(span.getTraceId()), TraceIdUtil.getCurrentTraceIdString());
            // After end, isTracing must be false, so no span stays open on a pool thread that
            // later calls reuse.
            ProviderSpanUtil.end();
            assertFalse(tracer.isTracing());
            // Removed so the reused pool thread does not carry these attachments into the next
            // provide() call.
            CommonTraceContext.removeContext();
            return span;
        }).get();
    }

    @Test
    void providerSpanJoinsTheConsumersTrace() throws Exception {
        InnerSpan request = tracer.createSpan("request", false);
        ConsumerSpanUtil.start("kd.bos.demo.IOrderService", "save", tracer);
        // Copied before the context is removed at the end, so the sent values outlive it.
        Map<String, String> sent = new HashMap<>(CommonTraceContext.getContext().getAttachments());
        ConsumerSpanUtil.end(tracer);
        tracer.close(request);
        CommonTraceContext.removeContext();
        assertFalse(tracer.isTracing());
        // The service attachment holds the simple interface name: "kd.bos.demo.IOrderService" is
        // sent as "IOrderService".
        assertEquals("IOrderService", sent.get("service"));
        // The consumer span's parent is the request span, so its id in hex is sent as the parent
        // id.
        assertEquals(InnerSpan.idToHex(request.getSpanId()), sent.get("X-B3-ParentSpanId"));

        InnerSpan provider = provide(sent);
        assertEquals(request.getTraceId(), provider.getTraceId());
        // The provider's first parent is the consumer span whose id was sent as X-B3-SpanId.
        assertEquals(sent.get("X-B3-SpanId"), InnerSpan.idToHex(provider.getParents().get(0)));
        assertTrue(provider.getName().startsWith("provider(") && provider.getName().endsWith(")save"));
        assertEquals("IOrderService", provider.tags().get("service"));
        assertTrue(provider.isExportable());

        // a caller that samples nothing: its spans stay unexported, with or without its trace id
        sent.put("X-B3-Sampled", "0");
        assertFalse(provide(sent).isExportable());
        Map<String, String> unsampled = new HashMap<>();
        unsampled.put("X-B3-Sampled", "0");
        // With no trace id sent, the provider starts a root span: no parents and, being unsampled,
        // not exportable.
        InnerSpan root = provide(unsampled);
        assertFalse(root.isExportable());
        assertTrue(root.getParents().isEmpty());
        // The test thread's context was removed earlier, so a fresh context has nothing to join
        // and joinTrace returns null.
        assertNull(new CommonSpanExtractor().joinTrace(CommonTraceContext.getContext()));
    }
}
