/*
 * Contract for obtaining an instance of the requested type for a named service.
 */
package kd.bos.mservice.spi.rpc;

public interface MServiceLookup {
    <T> T lookup(Class<T> serviceType, String serviceName);
}
