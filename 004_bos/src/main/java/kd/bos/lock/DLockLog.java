/*
 * Sends lock diagnostics at debug level to one shared SLF4J logger.
 */
package kd.bos.lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLockLog {
    private static final Logger LOG = LoggerFactory.getLogger("kd.bos.lock.DLock");

    public static void debug(String msg){
        LOG.debug(msg);
    }
}
