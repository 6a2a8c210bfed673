/*
 * Hook that rebuilds a lock client after its connection drops.
 */
package kd.bos.lock;

import java.util.function.Function;

import kd.bos.exception.KDException;

public interface DLockListener {

    <T> T retryOnDisconnected(Function<DLock, T> retryFunction) throws KDException;

}
