/*
 * Builds JDK dynamic proxies that turn each method call on a service interface into one remote
 * dispatch. The handler opens a consumer trace span and, when at least three arguments are passed,
 * tags it with the API service and method names. It then packs the interface, method, parameter
 * types, arguments, request context and trace context into a CommonRpcParam and sends it through
 * the Feign client from FeignDispatchClient. A Throwable reply is rethrown and a NullObject reply
 * becomes null; the request app id, span and trace context are cleared once the dispatch returns
 * or throws.
 */
package kd.bos.service.rpc.feign;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.mservice.common.NullObject;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.common.trace.CommonTraceContext;
import kd.bos.mservice.common.trace.ConsumerSpanUtil;
import kd.bos.service.rpc.feign.circuitbreaker.CircuitbreakerInjector;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.tracer.MemSpanTrace;

public class FeignProxyFactory {

    //服务断路器注册器
    private static CircuitbreakerInjector breakerInjector = new CircuitbreakerInjector();


    @SuppressWarnings("unchecked")
    public static <T> T createProxy(Class<T> clazz, String appId) {
        Handler<T> handler = new Handler<>(clazz, appId);
        // The proxy implements only clazz and is defined in the calling thread's context class
        // loader.
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{clazz}, handler);
    }

    private static class Handler<T> implements InvocationHandler {
        /**
         * Null when the proxy comes from lookupNotAppSplit; setRequestAppID then stores nothing.
         */
        private String appId;

        public Handler(Class<T> clazz, String appId) {
            this.appId = appId;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Null until Spring has constructed FeignDispatchClient.
            FeignDispatchService dispatchService = FeignDispatchClient.getDispatchService();
            String interfacesName = method.getDeclaringClass().getName();
            String methodName = method.getName();

            InnerTracer tracer = InnerFactory.getTracer();
            ConsumerSpanUtil.start(interfacesName, methodName, tracer);

            RequestContext context = RequestContext.get();

            // In the dispatch-style signature, the second and third arguments are the API service
            // and method names.
            if (null != args && args.length >= 3) {
                String apiServiceName = String.valueOf(args[1]);
                String apiMethodName = String.valueOf(args[2]);
                if ("batchInvokeAction".equals(apiMethodName)) {
                    apiMethodName = (String) ThreadTruck.get("batchInvokeAction");
                    //把服务断路器信息注入到全局上下文中
                    breakerInjector.inject(apiMethodName, CommonTraceContext.getContext());
                }
                APICallTagInject.setMserviceTag(tracer.getCurrentSpan(), null, null, "feign", apiServiceName,
                        apiMethodName, this.appId);
            }

            CommonRpcParam param = new CommonRpcParam();
            param.setAppId(appId);
            param.setParamsType(method.getParameterTypes());
            param.setParams(args);
            param.setKdContext(context);
            param.setInterfaceName(interfacesName);
            param.setMethodName(methodName);
            param.setTraceContext(CommonTraceContext.getContext());

            try {
                // Makes the upper-cased app id visible through
                // RegisterAppNameUtils.getRequestAppID while the call runs.
                RegisterAppNameUtils.setRequestAppID(appId);

                StringBuilder sb = new StringBuilder();
                // Builds the span description, e.g. args ("a","Svc","m",{1,2}) with appId "fi"
                // give "a:Svc#m [1, 2],request appid:fi".
                if (args != null && (args.length == 4)) {
                    sb.append(args[0]).append(":").append(args[1]).append("#").append(args[2]).append(" ");
                    if (args[3] instanceof Object[]) {
                        sb.append(Arrays.toString((Object[]) args[3])).append(",");
                    }
                }
                sb.append("request appid:").append(appId);

                // try-with-resources closes the span even when invoke or the rethrow below throws.
                try (@SuppressWarnings("unused") MemSpanTrace span = MemSpanTrace.create("FeignInvoke", sb.toString())) {
                    Object obj = dispatchService.invoke(param);
                    // The remote side returns exceptions as values; rethrowing hands the caller
                    // the remote exception, and the JDK proxy wraps an undeclared checked one in
                    // UndeclaredThrowableException.
                    if (obj instanceof Throwable) {
                        Throwable t = (Throwable) obj;
                        throw t;
                    } else if (obj instanceof NullObject) {
                        obj = null;
                    }

                    return obj;
                }
            } finally {
                // Runs after both a return and a throw, so the thread's ThreadTruck entry and
                // trace context do not leak into its next task.
                RegisterAppNameUtils.removeRequestAppID();
                ConsumerSpanUtil.end(tracer);
                CommonTraceContext.removeContext();
            }
        }
    }
}
