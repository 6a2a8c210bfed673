/*
 * Contract for registering providers and consumers of named services, each tied to an application
 * id.
 */
package kd.bos.mservice.spi.rpc;

public interface MServiceRegister {
    void registerService(String appId, String serviceName);

    void registerConsumer(String appId, String serviceName);
}
