package kd.bos.mservice.rpc.dubbo.debug;

import kd.bos.service.rpc.feign.debug.FeignLocalDebugProxy;

/**
 * Wraps a looked-up service so that its calls run on the script debugger's thread when the request
 * is in a debug session (as for Feign lookups); null stays null.
 */
public class LocalDebugProxy {

    private LocalDebugProxy() {
    }

    public static <T> T debugProxy(Class<T> clazz, T obj) {
        return obj == null ? null : FeignLocalDebugProxy.debugProxy(clazz, obj);
    }
}
