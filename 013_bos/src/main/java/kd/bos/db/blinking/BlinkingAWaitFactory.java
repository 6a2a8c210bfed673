package kd.bos.db.blinking;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * The replication watcher: the first BlinkingAWait listed in
 * META-INF/services/kd.bos.db.blinking.BlinkingAWait, else one that takes every copy as current.
 */
public final class BlinkingAWaitFactory {
    private static volatile BlinkingAWait waitor;

    private BlinkingAWaitFactory() {
    }

    public static BlinkingAWait getBlinkingAWaitor() {
        if (waitor == null) {
            synchronized (BlinkingAWaitFactory.class) {
                if (waitor == null) {
                    Iterator<BlinkingAWait> it = ServiceLoader.load(BlinkingAWait.class).iterator();
                    waitor = it.hasNext() ? it.next() : (config, tables) -> true;
                }
            }
        }
        return waitor;
    }
}
