/*
 * Provider side of the Feign RPC. It receives a CommonRpcParam by POST and invokes the named
 * method, by reflection, on the service instance registered for the interface name. The call runs
 * inside a circuit breaker and the debug wrapper, with the caller's request context bound to the
 * thread. KDException and ArmorException from the service are rethrown. Other failures are
 * returned as a KDException value.
 */
package kd.bos.service.rpc.feign.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.armor.core.ArmorException;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.common.NullObject;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.common.trace.ProviderSpanUtil;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.service.rpc.feign.FeignDispatchService;
import kd.bos.service.rpc.feign.FeignServiceRegister;
import kd.bos.service.rpc.feign.debug.FeignDebugUtil;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.thread.ThreadLocalUtils;
import kd.bos.trace.util.TraceIdUtil;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FeignDispatchServiceController implements FeignDispatchService{

    @Override
    @RequestMapping(value = "/dispathservicefeign", method = RequestMethod.POST)
    public Object invoke(CommonRpcParam params) {
        Class<?>[] paramTypsClass = params.getParamsType();
        // Saves and clears this thread's thread-local map so the call starts with no leftover
        // values; the finally block puts the saved map back.
        Object threadMap = ThreadLocalUtils.getThreadLocalMap(Thread.currentThread());
        ThreadLocalUtils.setThreadLocalMap(Thread.currentThread(),null);
        try {
            ThreadLifeCycleManager.start();
            RequestContext rc = params.getKdContext();
            String interfaceName = params.getInterfaceName();
            String methodName = params.getMethodName();
            ProviderSpanUtil.start(params.getTraceContext(), interfaceName, methodName);
            String[] serviceMethodArr = getServiceAndMethod(params);
            // The breaker is named service:method. For example, arguments (x, svcA, save) give
            // svcA:save; with fewer than three arguments the name is null:null.
            try (Circuitbreaker breaker = CircuitbreakerFactory
                    .get("RpcService", params.getAppId())
                    .withName(serviceMethodArr[0] + ":" + serviceMethodArr[1]).begin()) {
                return breaker.call(() -> FeignDebugUtil.invoke(rc, () -> {
                    // Context setup happens inside the callable, so it applies on whichever thread
                    // the debug wrapper executes it.
                    setupProviderSideContext(rc);
                    Method method = Class.forName(FeignServiceRegister.getServiceClassName(interfaceName))
                            .getMethod(methodName, paramTypsClass);
                    Object service = FeignServiceRegister.getServiceInstance(interfaceName);
                    Object result = method.invoke(service, params.getParams());
                    // A null result, as from a void method, is replaced by NullObject.instance.
                    return result == null ? NullObject.instance : result;
                }, () -> interfaceName + "." + methodName + "(" + DebugUtil.argumentsInfo(params.getParams()) + ")"));
            } catch (Throwable e) {
                Throwable cause = e;
                // Reflection wraps a service's own exception in InvocationTargetException, so it
                // is unwrapped before it is checked.
                if (cause instanceof InvocationTargetException) {
                    cause = ((InvocationTargetException) cause).getTargetException();
                }
                if (cause instanceof KDException) {
                    throw (KDException) cause;
                }
                if (cause instanceof ArmorException) {
                    throw (ArmorException) cause;
                }
                // Returned rather than thrown, so it becomes the method's response value.
                return new KDException(cause, BosErrorCode.bOS,
                        "invoke service error:" + interfaceName + "#" + methodName);
            }
        } finally {
            // Runs even when an exception is rethrown.
            ProviderSpanUtil.end();
            ThreadLifeCycleManager.end();
            ThreadLocalUtils.setThreadLocalMap(Thread.currentThread(), threadMap);
        }
    }

    /**
     * Takes the service name from the second argument and the method from the third. When the
     * method is batchInvokeAction, the real name comes from the trace attachment under that key,
     * which is null if absent.
     */
    private String[] getServiceAndMethod(CommonRpcParam params) {
        String[] serviceAndMethod = new String[2];
        Object[] args = params.getParams();
        if (null != args && args.length >= 3) {
            serviceAndMethod[0] = String.valueOf(args[1]);
            serviceAndMethod[1] = String.valueOf(args[2]);
            if ("batchInvokeAction".equals(serviceAndMethod[1])) {
                Map<String, String> attachments = params.getTraceContext().getAttachments();

                serviceAndMethod[1] = attachments.get("batchInvokeAction");
            }
        }
        return serviceAndMethod;
    }

    /**
     * Binds the caller's context, debug info and trace id to the current thread for the service
     * code to see.
     */
    private void setupProviderSideContext(RequestContext rc) {
        RequestContext.set(rc);
        DebugInfo.setupThreadDebug(rc.getDebugInfo());
        RequestContextThreadBinder.bind(rc);
        TraceIdUtil.setCurrentTraceId(rc.getTraceId());
    }

}
