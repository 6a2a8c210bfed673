/*
 * Keeps a call count and a total of milliseconds for each operation name, in a concurrent map of
 * two-counter arrays. add updates them from any thread. getStatString lists them sorted by name,
 * and dumpStat writes that text to the info log.
 */
package kd.bos.orm.impl;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Counts and times of the ORM's operations (save, load, query...), dumped to the log.
 */
public class ORMCostStat {

    private static final Log log = LogFactory.getLog(ORMCostStat.class);
    private static final ORMCostStat instance = new ORMCostStat();

    private final Map<String, AtomicLong[]> stat = new ConcurrentHashMap<>();

    public static ORMCostStat get() {
        return instance;
    }

    public void add(String name, long costMillis) {
        // computeIfAbsent creates the pair once per name, so threads adding under the same name
        // share it; index 0 counts calls and index 1 sums milliseconds.
        AtomicLong[] s = stat.computeIfAbsent(name, k -> new AtomicLong[] { new AtomicLong(), new AtomicLong() });
        s[0].incrementAndGet();
        s[1].addAndGet(costMillis);
    }

    public String getStatString() {
        StringBuilder s = new StringBuilder("ORM cost:");
        // Copying into a TreeMap sorts the names for output; e.g. two "save" calls of 30 ms and 20
        // ms show as "save: count=2, ms=50".
        for (Map.Entry<String, AtomicLong[]> e : new TreeMap<>(stat).entrySet()) {
            s.append("\n  ").append(e.getKey()).append(": count=").append(e.getValue()[0]).append(", ms=").append(e.getValue()[1]);
        }
        return s.toString();
    }

    public void dumpStat() {
        log.info(getStatString());
    }
}
