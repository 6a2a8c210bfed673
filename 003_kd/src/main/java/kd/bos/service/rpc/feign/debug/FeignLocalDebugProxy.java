/*
 * Wraps an object in a JDK dynamic proxy for interface clazz, so every interface call goes through
 * FeignDebugUtil. Each call captures the caller's RequestContext and reinstalls it, with its debug
 * info, inside the callable. Failures are converted into KDException.
 */
package kd.bos.service.rpc.feign.debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.debug.DebugUtil;

public class FeignLocalDebugProxy {
    public static <T> T debugProxy(Class<T> clazz, T obj) {
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { clazz },
                new InvocationHandler() {

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Read on the calling thread before the wrapper runs, so the same context
                        // can be set again wherever the callable executes.
                        RequestContext rc = RequestContext.get();
                        try {
                            return FeignDebugUtil.invoke(rc, () -> {
                                RequestContext.set(rc);
                                DebugInfo.setupThreadDebug(rc.getDebugInfo());
                                return method.invoke(obj, args);
                            }, () -> method.getDeclaringClass().getName() + "." + method.getName() + "("
                                    + DebugUtil.argumentsInfo(args) + ")");
                        } catch (Throwable e) {
                            Throwable cause = e;
                            if (cause instanceof InvocationTargetException) {
                                cause = ((InvocationTargetException) cause).getTargetException();
                            }
                            // Unlike the controller, this rethrows only KDException; an
                            // ArmorException or any other cause gets wrapped.
                            if (cause instanceof KDException) {
                                throw (KDException) cause;
                            }
                            // The message uses Method.toString, so it holds the full signature
                            // followed by #.
                            throw new KDException(cause, BosErrorCode.bOS,
                                    "invoke service error:" + method + "#");
                        }
                    }
                });
    }

}
