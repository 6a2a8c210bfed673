/*
 * Maps service names to implementation class names and returns the singleton that TypesContainer
 * holds for the mapped class. A name with no entry throws a RuntimeException whose localized
 * message names the service and the current app. putService adds or replaces entries.
 */
package kd.bos.kdtx.common.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class DtxServiceFactory {
	private static Map<String, String> serviceMap = new HashMap<String, String>();

	static {
		serviceMap.put(
				"TransCoordinatorService",
				"kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl");
	}

	public static <T> T getService(Class<T> clazz) {
		// Looks up by simple class name, so any class named TransCoordinatorService resolves to
		// the preset entry.
		return (T) getService(clazz.getSimpleName());
	}

	public static void putService(String serviceName, String serviceImpl) {
		serviceMap.put(serviceName, serviceImpl);
	}

	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		if (className == null) {
			String appName = Instance.getAppName();
			throw new RuntimeException(String.format(ResManager
					.loadKDString(
							"%s对应的服务实现在%s未找到",
							"ServiceFactory_0", "bos-entity-core", new Object[0]),
					new Object[] { serviceName, appName }));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
