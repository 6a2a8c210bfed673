package kd.bos.archive;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.xdb.util.ConcurrentHashSet;

/**
 * The archive work running on this node by main table: a pause of a table's task reaches the
 * listeners (the parallel move pools) registered for that table.
 */
public final class ArchiveTaskRuntime {
    private static final ArchiveTaskRuntime INSTANCE = new ArchiveTaskRuntime();

    private final Map<String, Set<Consumer<Boolean>>> pauseListeners = new ConcurrentHashMap<>();

    public static ArchiveTaskRuntime get() {
        return INSTANCE;
    }

    private ArchiveTaskRuntime() {
    }

    public void addPauseListener(String table, Consumer<Boolean> listener) {
        pauseListeners.computeIfAbsent(table.toLowerCase(), k -> new ConcurrentHashSet<>()).add(listener);
    }

    public void removePauseListener(String table, Consumer<Boolean> listener) {
        Set<Consumer<Boolean>> set = pauseListeners.get(table.toLowerCase());
        if (set != null) {
            set.remove(listener);
        }
    }

    public void fireTaskPaused(boolean paused, String table) {
        Set<Consumer<Boolean>> set = pauseListeners.get(table.toLowerCase());
        if (set != null) {
            for (Consumer<Boolean> listener : set) {
                listener.accept(paused);
            }
        }
    }
}
