/*
 * Creates JDK dynamic proxies for service interfaces that forward each call to a Dubbo reference.
 * On every invocation the handler looks up a ReferenceConfig from DubboBeanManager, by interface
 * name alone or together with an appId. It gets the remote bean from that config and calls the
 * method inside a MemSpanTrace span. Every failure surfaces as a KDException carrying the lookup
 * error code, and RPC failures get a message built by DubboErrorCode from the API name, the app
 * name and group, and a new trace id.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.RpcException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import kd.bos.exception.DubboErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.PropertiesUtil;
import kd.bos.util.StringUtils;

public class ProxyFactory {
    /**
     * The proxy is defined in the calling thread's context class loader. It caches no bean, so
     * configs registered after it is created are still found on each call.
     */
    public static <T> T createProxy( Class<T> model,String appId)  {
        ProxyFactory.Handler handler = new ProxyFactory.Handler(model.getName(),appId);
       return (T) Proxy
                .newProxyInstance(Thread.currentThread().getContextClassLoader(),new Class[]{model},handler);
    }

    /**
     * Variant with a null appId, which makes the handler use the single-argument config lookup.
     */
    protected static  <T> T createProxyNoAppId( Class<T> model)  {
        ProxyFactory.Handler handler = new ProxyFactory.Handler(model.getName(),null);
        return (T) Proxy
                .newProxyInstance(Thread.currentThread().getContextClassLoader(),new Class[]{model},handler);
    }

    private static class Handler implements InvocationHandler{

        private String interfaze;
        private String appId;
        public Handler( String interfaze,String appId){
            this.interfaze = interfaze;
            this.appId = appId;
        }
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object bean = null;
            ReferenceConfig config = null;
            Throwable error = null;
            if(appId==null){
                config = DubboBeanManager.getReferenceConfig(interfaze);
            }else {
                config = DubboBeanManager.getReferenceConfig(interfaze,appId);
            }
            error = null;
            if(config!=null){
                try{
                    bean = config.get();
                }catch(Exception|Error t){
                    error= t;
                }
            }
            // A KDException from get() is rethrown as is and any other error is wrapped with a
            // lookup message. A missing config, or a get() that returned null without throwing,
            // yields the "no consumer configured" message.
            if(bean==null){
                if(error!=null){
                    if(error instanceof KDException){
                        throw error;
                    }
                    throw new KDException(error, DubboServiceLookup.getErrorCode(),
                            "Can't lookup mservice:" +interfaze+(appId == null ? "" : " by appId " + appId));
                }else{
                    throw new KDException(error, DubboServiceLookup.getErrorCode(),
                            "Can't lookup mservice:" +interfaze+(appId== null ? "" : " by appId " + appId)+", no consumer configured.");
                }
            }
            try{
                // The span is named after the declaring class and the method name plus the
                // rendered arguments, and try-with-resources closes it even when the call throws.
                MemSpanTrace span = MemSpanTrace.create(method.getDeclaringClass().getName(),method.getName()+toArrayString(args));
                try(MemSpanTrace ac=span){
                    if(appId !=null) {
                        span.addTag("appid", appId);
                    }
                    return method.invoke(bean,args);
                }
            }catch (Throwable e) {
                // Method.invoke wraps the callee's exception, so it is unwrapped first. For an
                // RpcException the message is built before any cause substitution, so it always
                // uses the RpcException's own error code. A RemotingException cause then becomes
                // the wrapped exception.
                if(e instanceof InvocationTargetException){
                    e = ((InvocationTargetException)e).getTargetException();
                    if(e instanceof RpcException){
                        String errorMsg = getDubboErrorMessage(appId,method,args,e);
                        if (e.getCause() != null && e.getCause() instanceof RemotingException) {
                            e = e.getCause();
                        }
                        if (e instanceof KDException) {
                            throw (KDException)e;
                        } else {
                            String msg =
                                    StringUtils.isNotEmpty(errorMsg) ? errorMsg : "Exception in invoke " + interfaze + "(appId=" + (appId == null ? "" : appId) + "), error is: " + e.getMessage();
                            throw new KDException(e, DubboServiceLookup.getErrorCode(), msg);
                        }
                    }
                }
                // Anything else, including reflection failures, is rethrown unchanged when it is
                // already a KDException and wrapped otherwise.
                if(e instanceof KDException){
                    throw e;
                }
                throw new KDException(e, DubboServiceLookup.getErrorCode(),
                        "Exception in invoke " + interfaze+"(appId="+(appId== null ? "" : appId)+"), error is: "+e.getMessage());
            }
        }
        private String toArrayString(Object[] args){
            try{
                StringBuilder sb = new StringBuilder("[");
                // Null arguments are skipped, and each other argument is followed by " , ". For
                // args {"a", 1} this gives "[a , 1 , ", trimmed to "[a , 1 " and closed as "[a , 1
                // ]".
                for(Object o:args){
                    if(o!=null) {
                        if (o instanceof Object[]) {
                            sb.append(Arrays.toString((Object[]) o));
                        } else {
                            sb.append(o);
                        }
                        sb.append(" , ");
                    }
                }
                // When nothing was appended, or args is null, an exception is thrown here or in
                // the loop. The catch then falls back to Arrays.toString, which yields "null" for
                // a null array.
                sb.setLength(sb.length() - 2);
                sb.append("]");
                // Output is capped at 3000 characters, and "......." is appended to show that it
                // was cut.
                if(sb.length()>3000) {
                    sb.setLength(3000);
                    sb.append(".......");
                }
                return sb.toString();
            }catch(Exception| Error e){
                return Arrays.toString(args);
            }
        }
        private String getDubboErrorMessage(String appId,Method method,Object[] args,Throwable e)
        {
            String logId = TraceIdUtil.idToHex(TraceIdUtil.createId());
            String fullApiName = getApiName(method.getDeclaringClass().getName() + "." + method.getName(), args, appId);
            String appIdName = PropertiesUtil.getAppIdName(appId);
            String appgroup = GrayStrategy.getAppGroup(appId);
            // The group "defaultGroup" adds no prefix, while any other group g becomes "g.". With
            // name "X", group "g1" and appId "app1" the result is "X(g1.app1)"; with the default
            // group it is "X(app1)".
            if("defaultGroup".equals(appgroup)){
                appgroup="";
            }else {
                appgroup = appgroup+".";
            }
            appIdName = (appIdName == null ? "" : appIdName)+(appId == null ? "" : "("+appgroup+appId+")");
            int errorCode = ((RpcException)e).getCode();
            return DubboErrorCode.getMsgByCode(errorCode,fullApiName,appIdName,logId,e);
        }
        private String getApiName(String classMethodName ,Object[] args,String appId){
            // DispatchService.invoke calls are named by the service and method arguments, as
            // "S:m". For batchInvokeAction the method part is taken from ThreadTruck with every
            // "appId." removed and put in parentheses, so "app1.foo" with appId "app1" gives
            // "S:(foo)".
            if("kd.bos.service.DispatchService.invoke".equals(classMethodName) && args.length > 2){
                StringBuilder apiNameBuild = new StringBuilder();
                String serviceName = String.valueOf(args[1]);
                String methodName = String.valueOf(args[2]);
                if("batchInvokeAction".equals(methodName)){
                    String urlMethodName = (String) ThreadTruck.get("batchInvokeAction");
                    if(StringUtils.isNotEmpty(urlMethodName)) {
                        methodName = "(" + urlMethodName.replace(appId+".", "") + ")";
                    }
                }
                return apiNameBuild.append(serviceName).append(":").append(methodName).toString();
            }
            return classMethodName;
        }
    }
}
