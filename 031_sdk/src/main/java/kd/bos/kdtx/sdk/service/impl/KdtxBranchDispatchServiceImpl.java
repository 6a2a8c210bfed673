/*
 * Runs TCC branch phases and manual compensation on this node when called through
 * DtxBranchDispatchService. prepare, commit and rollback all go through invoke with the TRY,
 * CONFIRM or CANCEL method name. invoke deserializes the JSON parameter into its declared class
 * and gets the service object from the factory's static getService(String), caching it by resource
 * name. It then finds a public method by name and arity through findServiceMethod, which also
 * caches, and calls it. Reflection failures are written to the response header and rethrown as
 * KdtxException. manualCompensate instead instantiates a named ManualCompensate plugin and passes
 * it the deserialized parameter.
 */
package kd.bos.kdtx.sdk.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.constant.TCCMethod;
import kd.bos.kdtx.common.entity.McpResult;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.factory.ManualCompensate;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.response.ResponseHeader;
import kd.bos.util.StringUtils;

public class KdtxBranchDispatchServiceImpl implements DtxBranchDispatchService {

    private final static String audit_name = "tcc_mservice_cost";

    /**
     * Keyed by resourceName only, so whichever factory first resolves a name supplies the object
     * for every later call with that name.
     */
    private Map<String, Object> serviceObjectMap = new ConcurrentHashMap<>();

    /**
     * Filled lazily by findServiceMethod and never evicted; only found methods are stored.
     */
    private Map<String, Method> serviceMethodMap = new ConcurrentHashMap<>();

    public void prepare(String appServiceFactory, String resourceName, Object ... paras) throws Exception {
        invoke(appServiceFactory, resourceName, TCCMethod.TRY.getName(), paras);
    }

    /**
     * Only commit returns the target's result, because invoke yields a value only when a third
     * element, the try-phase return, is passed.
     */
    public Object commit( String appServiceFactory, String resourceName, Object ... paras) throws Exception {
        return invoke(appServiceFactory, resourceName, TCCMethod.CONFIRM.getName(), paras);
    }

    public void rollback( String appServiceFactory, String resourceName, Object ... paras) throws Exception {
        invoke(appServiceFactory, resourceName, TCCMethod.CANCEL.getName(), paras);
    }

    /**
     * The plugin class needs a no-arg constructor reachable by newInstance. A null paramType or an
     * empty param passes null to doCompensate. Class-loading, instantiation and access failures
     * become McpResult code 1 with a message. Any other failure, including JSON parse errors and
     * exceptions thrown by doCompensate, is rethrown as KdtxException.
     */
    public McpResult manualCompensate( String pluginAddress,String paramType,String param) throws Exception {
        McpResult mcpResult;
        try {
            ManualCompensate plugin = (ManualCompensate) Class.forName(pluginAddress).newInstance();
            Object paramObject = null;
            if(paramType != null) {
                Class paramClz = Class.forName(paramType);
                if(!StringUtils.isEmpty(param)) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    paramObject = objectMapper.readValue(param, paramClz);
                }
            }
            mcpResult = plugin.doCompensate(paramObject);
        } catch (ClassNotFoundException e) {
            mcpResult = McpResult.getInstance(1,"class not found:"+pluginAddress);
        } catch (InstantiationException e) {
            mcpResult = McpResult.getInstance(1,"cannot instantiation "+ pluginAddress);
        } catch (IllegalAccessException e) {
            mcpResult = McpResult.getInstance(1,"cannot access " + pluginAddress + " 's doCompensate(Object param) method");
        }catch (Exception e) {
            throw new KdtxException("doCompensate fail",e);
        }
        return mcpResult;
    }

    private Object invoke(String appServiceFactory, String resourceName, String methodName, Object ... paras) {
        Class<?> factory = TypesContainer.getOrRegister(appServiceFactory);
        Object result = null;
        try {
            // paras must be [paramType, paramJson] or [paramType, paramJson, tryReturn]. Fewer
            // than two elements, or a non-String in the first two slots, throws a runtime
            // exception that none of the catches below handle.
            String paramType = (String) paras[0];
            String param = (String) paras[1];
            Object paramObject = null;
            if(paramType != null) {
                Class paramClz = Class.forName(paramType);
                if(!StringUtils.isEmpty(param)) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    paramObject = objectMapper.readValue(param, paramClz);
                }
            }
            Object lastReturn = null;
            boolean hasLastReturnParam = false;
            // A third element, even a null one, selects the two-argument call below, matching the
            // doConfirm(param, doTryReturn) shape.
            if (paras.length == 3) {
                lastReturn = paras[2];
                hasLastReturnParam = true;
            }
            Object serviceObject = serviceObjectMap.get(resourceName);
            // Double-checked lookup: the unlocked first read relies on ConcurrentHashMap, and the
            // re-read under the lock stops two threads from both calling getService for the same
            // name.
            if (serviceObject == null) {
                synchronized (serviceObjectMap) {
                    serviceObject = serviceObjectMap.get(resourceName);
                    if (serviceObject == null) {

                        // getService is invoked as a static method, with a null target, taking the
                        // resource name; ConcurrentHashMap rejects null values, so it must return
                        // an object here.
                        serviceObject = factory.getMethod("getService", String.class).invoke(null, resourceName);
                        serviceObjectMap.put(resourceName, serviceObject);
                    }
                }
            }
            // The arity is paras.length - 1: two elements look up a one-parameter method (param),
            // and three look up a two-parameter method (param, tryReturn).
            Method serviceMethod = findServiceMethod(serviceObject.getClass(), methodName, paras == null ? 0 : paras.length - 1);
            if (hasLastReturnParam) {
                result = serviceMethod.invoke(serviceObject, paramObject, lastReturn);
            }else {
                // The return value of a one-argument call is dropped, so invoke returns null for
                // TRY and CANCEL.
                serviceMethod.invoke(serviceObject, paramObject);
            }
        } catch (NoSuchMethodException e) {
            setResponseError(e);
            String msg =
                    String.format(ResManager.loadKDString("调用服务%s.%s的方法%s失败:%s", "DispatchServiceImpl_0",
                    "bos-mservice-form", new Object[0]),
                    Instance.getAppName(), resourceName, methodName, e.getMessage());
            throw new KdtxException(msg, e);
        } catch (SecurityException e) {
            setResponseError(e);
            String msg =
                    String.format(ResManager.loadKDString("调用服务%s.%s的方法%s失败:%s", "DispatchServiceImpl_0", "bos-mservice-form",
                            new Object[0]),
                    Instance.getAppName(), resourceName, methodName, e.getMessage());
            throw new KdtxException(msg, e);
        } catch (IllegalAccessException e) {

            setResponseError(e);
            String msg =
                    String.format(ResManager.loadKDString("调用服务%s.%s的方法%s失败:%s", "DispatchServiceImpl_0",
                            "bos-mservice-form", new Object[0]),
                    Instance.getAppName(), resourceName, methodName, e.getMessage());
            throw new KdtxException(msg, e);

        } catch (IllegalArgumentException e) {

            setResponseError(e);
            String msg =
                    String.format(ResManager.loadKDString("调用服务%s.%s的方法%s失败:%s", "DispatchServiceImpl_0",
                            "bos-mservice-form", new Object[0]),
                    Instance.getAppName(), resourceName, methodName, e.getMessage());
            throw new KdtxException(msg, e);

        } catch (InvocationTargetException e) {
            // Unlike the other reflection branches, the message uses the target exception's
            // message, and the cause of the thrown KdtxException is the unwrapped target rather
            // than the InvocationTargetException.
            String msg =
                    String.format(ResManager.loadKDString("调用服务%s.%s的方法%s失败:%s", "DispatchServiceImpl_0",
                            "bos-mservice-form", new Object[0]),
                    Instance.getAppName(), resourceName, methodName, e.getTargetException().getMessage());
            setResponseError(e );
            throw new KdtxException(msg, e.getTargetException());

        } catch (JsonMappingException e) {
            // JsonMappingException extends JsonProcessingException, so its catch must come first.
            // These JSON failures and the class-not-found case are logged but never written to the
            // response header.
            ExceptionLogger.error(KdtxBranchDispatchServiceImpl.class,"kdtx json mapping error",e);
            throw new KdtxException("kdtx json mapping error", e);
        } catch (JsonProcessingException e) {
            ExceptionLogger.error(KdtxBranchDispatchServiceImpl.class,"kdtx json process error",e);
            throw new KdtxException("kdtx json process error", e);
        } catch (ClassNotFoundException e) {
            ExceptionLogger.warn(KdtxBranchDispatchServiceImpl.class, "kdtx class not found error", e);
            throw new KdtxException("kdtx class not found error", e);
        }
        return result;
    }

    private void setResponseError( Exception e) {
        // For a failed reflective call, walks the cause chain from the target exception and puts
        // the first KDException found on the header unchanged, keeping its own error code.
        if (e instanceof InvocationTargetException) {
            Throwable sube;
            for (sube = ((InvocationTargetException) e).getTargetException();

                 sube != null; sube = sube.getCause()) {
                if (sube instanceof KDException) {
                    ResponseHeader.get().error(((KDException) sube));

                    return;
                }
            }
        }

        // Otherwise the header gets a generic code built from the exception's simple class name,
        // for example mserviceInvoke/NoSuchMethodException.
        ResponseHeader.get().error(new ErrorCode("mserviceInvoke/" + e.getClass().getSimpleName(), e.getMessage()));
    }


    private Method findServiceMethod(Class<?> clazz, String method, int paramterLength) {
        // The key is the class name, the method name and the arity joined by '#', for example
        // SomeService#confirm#2 for a two-parameter confirm method.
        String key = clazz.getName() + '#' + method + '#' + paramterLength;
        Method serviceMethod = serviceMethodMap.get(key);
        if (serviceMethod == null) {
            synchronized (serviceMethodMap) {
                serviceMethod = serviceMethodMap.get(key);
                if (serviceMethod == null) {
                    for (Method m : clazz.getMethods()) {
                        // Matching ignores case and takes the first public method, inherited ones
                        // included, with that name and parameter count. Overloads that differ only
                        // in parameter types are not told apart, and getMethods returns methods in
                        // no fixed order.
                        if (m.getName().equalsIgnoreCase(method) && m.getParameterCount() == paramterLength) {
                            serviceMethod = m;
                            serviceMethodMap.put(key, serviceMethod);
                            break;
                        }
                    }
                }
            }
            // This check sits outside the lock. When nothing matches, nothing is cached, so every
            // such call rescans the class and throws a KDException naming the class and the
            // method.
            if(serviceMethod == null) {
                throw new KDException(new ErrorCode("###", ResManager.loadKDString("未发现类%s的方法%s",
                        "DispatchServiceImpl_1",
                        "bos-mservice-form", new Object[0])),
                        new Object[] { clazz.getName(),method});
            }
        }
        return serviceMethod;
    }

}
