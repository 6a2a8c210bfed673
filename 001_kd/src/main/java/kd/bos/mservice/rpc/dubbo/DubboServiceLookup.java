/*
 * Resolves an implementation for an interface, optionally per app. It uses an in-JVM instance
 * registered by DubboBeanManager when local lookup is allowed, and otherwise a remote proxy cached
 * per interface or per interface and appId. The static initializer fixes canlooluplocal: true for
 * a debug instance, else the dubbo.service.lookup.local property, else false when the JVM was
 * started with a jdwp agent. In debug mode the appId becomes "debug", and with local lookup the
 * result is wrapped by LocalDebugProxy.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.dubbo.debug.LocalDebugProxy;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.util.AppUtils;

public class DubboServiceLookup implements MServiceLookup {
	private static final Log log = LogFactory.getLog(DubboServiceLookup.class);
	private static ErrorCode errorCode = new ErrorCode("DubboServiceLookup", "%s");
	/**
	 * Keys are "interface_" or "interface:appId"; each proxy is created once per key and never
	 * replaced.
	 */
	private static ConcurrentHashMap<String, Object> appIdInstanceMap = new ConcurrentHashMap<>();
	/**
	 * debugInstance为true时canlooluplocal一定为true，走本地优先机制
	 */
	private static boolean debugInstance = false;// 默认非本地debug
	private static boolean canlooluplocal = true;
	static {
		debugInstance = Instance.isDebugInstance();
		if (debugInstance) {
			canlooluplocal = true;
		} else {
			try {

				String str = System.getProperty("dubbo.service.lookup.local");
				if (str == null) {
					// 以jdwp调试方式启动时不走本地查找
					RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
					List<String> arguments = runtimeMxBean.getInputArguments();
					for (String arg : arguments) {
						if (arg.startsWith("-agentlib:jdwp")) {
							canlooluplocal = false;
							break;
						}
					}
				} else
					canlooluplocal = Boolean.parseBoolean(str);

			} catch (Exception | Error e) {
				// On any failure canlooluplocal keeps its default of true.
				log.warn(e);
			}
		}
	}

	public static boolean getCanlooluplocal() {
		return canlooluplocal;
	}

	public static ErrorCode getErrorCode() {
		return errorCode;
	}

	private <T> T lookupNotAppSplit(Class<T> clazz) {
		if (canlooluplocal) {

			T bean = DubboBeanManager.getLocalServiceInstance(clazz);
			if (bean != null) {
				return bean;
			}
		}

		// The reference lookup only gates proxy creation and repairs a config whose proxy is
		// unavailable; when no reference is registered the result is null.
		ReferenceConfig config = DubboBeanManager.getReferenceConfig(clazz.getName());
		if (config == null)
			return null;
		String key = clazz.getName() + "_";
		// For interface "a.B" the key is "a.B_".
		return (T) appIdInstanceMap.computeIfAbsent(key, k -> ProxyFactory.createProxyNoAppId(clazz));
	}

	@Override
	public <T> T lookup(Class<T> clazz, String appId) {
		// 调试模式或debug实例统一使用debug作为appId
		boolean debugMode = DebugUtil.isDebugMode();
		if (debugMode || debugInstance) {
			appId = "debug";
		}

		T obj = doLookupImpl(clazz, appId);
		if (canlooluplocal)
			obj = LocalDebugProxy.debugProxy(clazz, obj);
		return obj;
	}

	private <T> T doLookupImpl(Class<T> clazz, String appId) {
		// Neither app-split nor deploy-alone: the lookup ignores appId.
		if (!Instance.isAppSplit() && !AppUtils.isDeployAloneApp(appId)) {
			return lookupNotAppSplit(clazz);
		}
		if (canlooluplocal) {

			Object bean = DubboBeanManager.getLocalServiceInstance(clazz, appId);
			if (bean != null)
				return (T) bean;
		}

		String key = clazz.getName() + ":" + appId;
		// For "a.B" and appId "bos" the proxy is cached under "a.B:bos".
		return (T) appIdInstanceMap.computeIfAbsent(key, k -> ProxyFactory.createProxy(clazz, appId));
	}
}
