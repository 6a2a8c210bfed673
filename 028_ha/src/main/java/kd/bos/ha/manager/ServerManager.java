package kd.bos.ha.manager;

/**
 * Takes this node out of service and back: pause (no more RPC or monitor registration, marked
 * paused), reuse (marked serving again) and stop (pause, wait for running requests, end the process).
 */
public interface ServerManager {

    void pauseServer() throws Exception;

    void reuseServer();

    /**
     * Pauses, waits up to timeoutMillis for the node's running requests to end, stops its lifecycle
     * services and ends the process.
     */
    void stopServer(long timeoutMillis) throws Exception;
}
