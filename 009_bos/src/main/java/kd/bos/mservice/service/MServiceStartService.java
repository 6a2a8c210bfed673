/*
 * Lifecycle service that boots the RPC framework and registers this node's providers and
 * consumers. start() picks the starter, register and lookup extensions by the mservice.rpctype
 * system property, with dubbo as the default. It marks ServiceLookup as starting so that early
 * lookups fail with the start time, then starts the framework and installs the lookup and register
 * implementations. Next it registers services from configuration and ends both start phases. Any
 * Exception or Error in this sequence is logged and the JVM exits.
 */
package kd.bos.mservice.service;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.extension.ExtensionFactory;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.mservice.spi.rpc.MServiceRegister;
import kd.bos.mservice.spi.rpc.MServiceStarter;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.register.ServiceRegister;
import kd.bos.util.ConfigurationChangeListener;

public class MServiceStartService implements Service {
	private static Log log = LogFactory.getLog(MServiceStartService.class);

	private static ExtensionFactory<MServiceLookup> lookupFactory = ExtensionFactory.getExtensionFacotry(MServiceLookup.class);
	private static ExtensionFactory<MServiceRegister> registerFactory = ExtensionFactory.getExtensionFacotry(MServiceRegister.class);
	private static ExtensionFactory<MServiceStarter> servicestarterFactory = ExtensionFactory.getExtensionFacotry(MServiceStarter.class);

	private final String ext_service = ".service";
	private final String ext_consumer = ".consumer";

	private boolean fIsStarted;

	public String getName() {
		return "MServiceStart";
	}

	public boolean isStarted() {
		return fIsStarted;
	}

	public void start() {
		long start = System.currentTimeMillis();
		try {
			ServiceLookup.beginStartRpcService(start);
			MServiceStarter starter = servicestarterFactory.getExtension(getServiceType());
			MServiceRegister register = registerFactory.getExtension(getServiceType());
			MServiceLookup loopup = lookupFactory.getExtension(getServiceType());
			
			// 启动rpc框架
			starter.start(start);

			// 设置服务查找与注册实现
			ServiceLookup.setImpl(loopup);
			ServiceRegister.setImpl(register);
			// This must run after ServiceRegister.setImpl, because each registration call goes
			// straight to the installed implementation.
			registerDefault();
			starter.endStart();
			ServiceLookup.endStartRpcService();
			
		} catch (Exception | Error e) {
			log.error("RPC service start exception, will shutdown now.", e);
			System.exit(-1);
		} finally {
			// Reached after a successful start; the logged cost is the wall time of the whole
			// sequence in milliseconds.
			fIsStarted = true;
			long end = System.currentTimeMillis();
			log.info("DubboService started, cost:"+(end-start)+"ms.");
		}
	}

	private void registerDefault() {
		// Config app names come from the instance unless dubbo.service.configAppName is set. If it
		// is, its comma list replaces them entirely, e.g. "a,b" gives the two names a and b.
		String[] configNames = Instance.getConfigAppName();
		String configDubboAppService = System.getProperty("dubbo.service.configAppName","");
		if( configDubboAppService.length() > 0 ){
			configNames = configDubboAppService.split(",");
		}
		// Holds the keys seen across all config apps, so the first app listing a key wins and
		// later duplicates are skipped.
		Set<String> hasRegister = new HashSet<String>();
		for (int i = 0; i < configNames.length; ++i) {
			String path = ConfigUtils.getAppServicePath(Instance.getClusterName(), configNames[i]);
			Configuration c = ConfigurationFactory.getConfigurationByPath(path);
			// Each app's service configuration gets a listener that forwards changes to
			// mserviceConfigChanged.
			c.addConfigurationChangeListener(new ConfigurationChangeListener() {
				public void onChange(Object key, Object value) {
					mserviceConfigChanged(key, value);
				}
			});

			Iterator<String> iter = c.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String text = c.getProperty(key);
				// 可能有重复的key，这里只取第一个
				if (hasRegister.add(key)) {
					// Keys ending in neither suffix are still marked as seen but register nothing;
					// the key is used as the name and its property text as the config.
					if (key.endsWith(ext_consumer)) {
						ServiceRegister.registerConsumer(key, text);
					} else if (key.endsWith(ext_service)) {
						ServiceRegister.registerService(key, text);
					}
				}
			}
		}
		// Every node serves the dispatch service of its apps unless the settings name it.
		if (hasRegister.add("dispatch.service")) {
			String[] appIds = Instance.getAppIds();
			// The config is newline-separated key=value text; with app ids a and b it ends in
			// appIds=a,b, and with null app ids that line is left out.
			ServiceRegister.registerService("dispatch.service", "interface=kd.bos.service.DispatchService\nclass=kd.bos.service.DispatchServiceImpl"
					+ (appIds == null ? "" : "\nappIds=" + String.join(",", appIds)));
		}
		if (hasRegister.add("DispatchService.consumer")) {
			ServiceRegister.registerConsumer("DispatchService.consumer", "interface=kd.bos.service.DispatchService");
		}
	}

	private static void mserviceConfigChanged(Object key,Object value) {
		
	}

	public void stop() {}
	
	/**
	 * All three factories are called with this one name, so the starter, register and lookup
	 * always come from the same RPC implementation.
	 */
	private String getServiceType() {
		// 默认使用Dubbo服务
		return System.getProperty("mservice.rpctype", "dubbo");
	}

}
