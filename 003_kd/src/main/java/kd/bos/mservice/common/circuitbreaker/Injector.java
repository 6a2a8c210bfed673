package kd.bos.mservice.common.circuitbreaker;

/**
 * Puts circuit breaker information into a carrier that travels with an RPC call.
 */
public interface Injector<I, C> {

    void inject(I info, C carrier);
}
