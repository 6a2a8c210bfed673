/*
 * Lets a locker expose a restart flag and its current working client.
 */
package kd.bos.lock;

public interface DLockRestarting {

    void restarting(boolean restarting);

    boolean isRestarting();

    <T>T getWorkClient();
}
