package kd.bos.thread;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Lets per-thread buffers drop the entries of ended threads: every thread.end.clear.interval
 * seconds (default 60) each listener gets the ids of the threads still alive. The daemon that does
 * it starts with the first listener.
 */
public class ThreadEndClear {
    private static final List<Consumer<Set<Long>>> listeners = new CopyOnWriteArrayList<>();
    private static ScheduledExecutorService timer;

    private ThreadEndClear() {
    }

    public static synchronized void addListener(Consumer<Set<Long>> listener) {
        listeners.add(listener);
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ThreadEndClear");
                t.setDaemon(true);
                return t;
            });
            long interval = Long.getLong("thread.end.clear.interval", 60L);
            timer.scheduleWithFixedDelay(ThreadEndClear::clear, interval, interval, TimeUnit.SECONDS);
        }
    }

    static void clear() {
        Set<Long> alive = Thread.getAllStackTraces().keySet().stream().map(Thread::getId).collect(Collectors.toSet());
        for (Consumer<Set<Long>> listener : listeners) {
            try {
                listener.accept(alive);
            } catch (RuntimeException e) {
                // one failing listener must not keep the others from clearing
            }
        }
    }
}
