package kd.bos.service;

/**
 * An app's RPC entry that runs a named service's method: the factory (class) that makes the
 * service, the service's name, the method and its arguments.
 */
public interface DispatchService {

    Object invoke(String factoryName, String serviceName, String methodName, Object... params);
}
