/*
 * Caches one Elector per name; computeIfAbsent on the concurrent map makes racing callers share
 * the same one, and the elector it returns is not started.
 */
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The node's elector of each election name.
 */
public class ElectFactory {
    private static final Map<String, Elector> electors = new ConcurrentHashMap<>();

    private ElectFactory() {
    }

    public static Elector getElector(String name) {
        return electors.computeIfAbsent(name, Elector::new);
    }
}
