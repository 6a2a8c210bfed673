package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;

/**
 * The DispatchService every node serves (MServiceStartService registers it unless the app's
 * service settings name one): the factory class named gives the service by its static
 * getService(serviceName), and the service's public method of that name taking as many parameters
 * as given runs with them. A KDException of the service reaches the caller as it is; any other
 * failure as a KDException naming the app, the service and the method.
 */
public class DispatchServiceImpl implements DispatchService {

    @Override
    public Object invoke(String factoryName, String serviceName, String methodName, Object... params) {
        int count = params == null ? 0 : params.length;
        Object service;
        try {
            service = TypesContainer.getOrRegister(factoryName).getMethod("getService", String.class).invoke(null, serviceName);
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                    return method.invoke(service, params);
                }
            }
        } catch (InvocationTargetException e) {
            throw error(serviceName, methodName, e.getTargetException());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw error(serviceName, methodName, e);
        }
        throw new KDException(new ErrorCode("###", ResManager.loadKDString("未发现类%s的方法%s", "DispatchServiceImpl_1",
                "bos-mservice-form")), service.getClass().getName(), methodName);
    }

    private static KDException error(String serviceName, String methodName, Throwable cause) {
        if (cause instanceof KDException) {
            return (KDException) cause;
        }
        String message = String.format(ResManager.loadKDString("调用服务%s.%s的方法%s失败:%s", "DispatchServiceImpl_0",
                "bos-mservice-form"), Instance.getAppName(), serviceName, methodName, cause.getMessage());
        return new KDException(cause, BosErrorCode.bOS, message);
    }
}
