/*
 * Work run while a lock is held; lock returns its result.
 */
package kd.bos.lock;

import kd.bos.exception.KDException;

public interface DLockHandler<T> {

    T handle() throws KDException;

}
