/*
 * Contract for a distributed lock service: runs a handler while holding a named lock, and reads,
 * writes, lists and deletes string values stored at paths.
 */
package kd.bos.lock;

import java.util.List;

import kd.bos.exception.KDException;

public interface DLock extends AutoCloseable {

    <T> T lock(String lockName, DLockHandler<T> h) throws KDException;

    <T> void lockAsync(String lockName, DLockHandler<T> h) throws KDException;

    String get(String path) throws KDException;

    List<String> getChildren(String path) throws KDException;

    void set(String path, String value) throws KDException;

    void setEphemeral(String path, String value) throws KDException;

    void del(String path) throws KDException;

}
