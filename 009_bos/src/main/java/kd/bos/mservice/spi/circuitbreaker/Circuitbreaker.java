package kd.bos.mservice.spi.circuitbreaker;

import java.util.concurrent.Callable;

/**
 * Guards calls to a resource, refusing them (ArmorException) while its rules say so. One is made
 * per call by CircuitbreakerFactory: init with the kind of call (WebRequest, RpcService) and its
 * app, withName the resource, begin, call, close.
 */
public interface Circuitbreaker extends AutoCloseable {
    Circuitbreaker init(String type, String appId);

    Circuitbreaker withName(String name);

    Circuitbreaker begin();

    /**
     * Runs the callable unless refused; what the callable throws reaches the caller as it is,
     * checked exceptions too.
     */
    <T> T call(Callable<T> callable);

    @Override
    void close();
}
