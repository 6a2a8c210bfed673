package kd.bos.monitor.objmem;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;

/**
 * This node's memory: the page (index.html of the classpath folder path) at context, and at
 * context/data.json the heap, non-heap, each memory pool (used, committed, max in bytes) and the
 * collectors' counts and times.
 */
public class ObjMeminfoHandler extends AbstractHttpHandler {
    private final String path;
    private final String context;

    public ObjMeminfoHandler(String path, String context) {
        this.path = path;
        this.context = context;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/data.json")) {
            writeResource(exchange, path, context, null);
            return;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("heap", usage(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage()));
        info.put("nonHeap", usage(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage()));
        Map<String, Object> pools = new LinkedHashMap<>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            pools.put(pool.getName(), usage(pool.getUsage()));
        }
        info.put("pools", pools);
        Map<String, Object> gcs = new LinkedHashMap<>();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("count", gc.getCollectionCount());
            m.put("timeMs", gc.getCollectionTime());
            gcs.put(gc.getName(), m);
        }
        info.put("gc", gcs);
        writeJson(JSONUtils.toString(info), exchange);
    }

    private static Map<String, Object> usage(MemoryUsage u) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (u != null) {
            m.put("used", u.getUsed());
            m.put("committed", u.getCommitted());
            m.put("max", u.getMax());
        }
        return m;
    }
}
