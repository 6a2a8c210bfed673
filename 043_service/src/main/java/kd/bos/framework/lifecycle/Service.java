package kd.bos.framework.lifecycle;

/**
 * A service that runs for the life of the node; LifecycleManager starts and stops it.
 */
public interface Service {
    String getName();

    boolean isStarted();

    void start();

    void stop();
}
