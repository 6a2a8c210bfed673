package kd.bos.db.tx;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Gives the distributed transaction handler of the current thread. The factory is the first one
 * listed in META-INF/services/kd.bos.db.tx.DtxHandlerFactory; without one there is none.
 */
public abstract class DtxHandlerFactory {
    private static volatile DtxHandlerFactory instance;
    private static volatile boolean loaded;

    public static DtxHandlerFactory get() {
        if (!loaded) {
            synchronized (DtxHandlerFactory.class) {
                if (!loaded) {
                    Iterator<DtxHandlerFactory> it = ServiceLoader.load(DtxHandlerFactory.class).iterator();
                    instance = it.hasNext() ? it.next() : null;
                    loaded = true;
                }
            }
        }
        return instance;
    }

    /**
     * Null when the thread takes part in no distributed transaction.
     */
    public abstract DtxHandler getDtxHandler();
}
