package kd.bos.lock.zk;

import org.apache.zookeeper.KeeperException;

/**
 * One ZooKeeper operation, run again by ZKLockMutexBase.retryOperation when the connection is
 * lost.
 */
interface ZKOperation<T> {

    T execute() throws KeeperException, InterruptedException;
}
