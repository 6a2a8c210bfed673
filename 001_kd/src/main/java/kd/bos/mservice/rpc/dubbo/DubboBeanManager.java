/*
 * Holds the process-wide Dubbo state: one set of shared application, registry, protocol, provider
 * and consumer configs, reference configs, service instances registered for in-process lookup, and
 * the exported service configs. A static initializer opens a Curator ZooKeeper client on the
 * registry address before any other member is used. _start builds the shared configs, and through
 * createRegistryConfig it creates this JVM's ephemeral node under the registry root's livingNodes
 * path. registerConfig parses config text, attaches the shared configs to each parsed service or
 * reference, and passes it to initServiceConfig or initReferenceConfig, so _start must have run
 * first. start also schedules a monitor that calls reExport when re-export is enabled and the
 * ephemeral node is gone.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.utils.ConcurrentHashSet;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.MethodConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.mservice.rpc.dubbo.config.KDReferenceConfig;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.config.KDServiceBean;
import kd.bos.mservice.rpc.dubbo.configparser.ConfigParser;
import kd.bos.util.AppUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class DubboBeanManager {

	public final static String OLD_CONFIGURATION_PATH_KEY = "mservice.config.path";
	private final static Log log = LogFactory.getLog(DubboBeanManager.class);
	private final static String CLUSTERINSTANCEID = "clusterInstanceId";
	private final static String DUBBO_PROTOCOL_THREADS = "dubbo.protocol.threads";
	private final static String DUBBO_REGISTRY_ADDRESS = "dubbo.registry.address";

	/**
	 * Reference configs by id, filled by initReferenceConfig only for configs whose id is
	 * non-null.
	 */
	private static ConcurrentHashMap<String, ReferenceConfig> id2referenceConfigMap = new ConcurrentHashMap<>();
	/**
	 * Holds two kinds of key: the bare interface name, put by initReferenceConfig, and
	 * "interface:appId:appGroup", put for per-app copies by getReferenceConfig(interfaze, appId).
	 */
	private static ConcurrentHashMap<String, ReferenceConfig> referenceConfigMap = new ConcurrentHashMap<>();
	/**
	 * Service ref objects for in-process calls, keyed by bare interface name or by
	 * "interface-appId-appgroup" (dashes, unlike the colon keys of the reference map).
	 */
	private static ConcurrentHashMap<String, Object> localServiceInstanceMap = new ConcurrentHashMap<>();
	/**
	 * Exported service configs, kept so unExport and reExport can unexport them; local-scope
	 * services are never added.
	 */
	private static Set<ServiceConfig> serviceSet = new ConcurrentHashSet<ServiceConfig>();

	/**
	 * One node name per JVM: "/" + appName system property + "_" + random UUID; an unset appName
	 * is concatenated as "null".
	 */
	private static String identifyPath = "/" + System.getProperty("appName") + "_" + UUID.randomUUID().toString();
	/**
	 * Set by createRegistryConfig to registry root + "/livingNodes"; null until _start has run,
	 * which the monitor checks before probing.
	 */
	private static String dubboIdentifyPath;

	private static CuratorFramework client;
	
	/**
	 * Counts reExport calls, used only in its log line.
	 */
	private static AtomicInteger reExportCount = new AtomicInteger(0);
	private static final String HEALTH_ACTIVE = "healthactive";
	public static CuratorFramework getDubboClient(){
		return client;
	}

	static {
		// getZkUrl throws Error when no address is configured, so class initialization fails and
		// the class cannot be used.
		String url = getZkUrl();
		CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
				.connectString(ZKFactory.getZkAddress(url)).retryPolicy(new RetryNTimes(3, 1000)) // 重试策略
				.connectionTimeoutMs(5000).sessionTimeoutMs(60000);
		// With this policy a failed operation is retried 3 times, 1 s apart. When the 60 s session
		// expires, ZooKeeper deletes the ephemeral identify node, and the monitor reacts to that.
		client = builder.build();
		// Started here, before any _start call, because createIdentifyPath uses the client.
		client.start();

		// Reads the system property on each sample, with the same 200 default that
		// createProtocolConfig uses.
		MetricSystem.registerGauge("kd.metrics.dubbo.maxThreads",
				() -> Integer.getInteger(DUBBO_PROTOCOL_THREADS, 200));

		MetricSystem.registerGauge("kd.metrics.zookeeper.connections", () -> ZKFactory.poolMap.size());
	}

	private static long startTimesnap = -1;
	/**
	 * True from start until endStart; exposed through isStarting.
	 */
	private static boolean isStarted = false;

	/**
	 * 初始化dubbo单个参考 用于配置中心动态初始化 <dubbo:service
	 * interface="kd.bos.mservice.dubbo.hello.HelloService" ref="helloServiceImpl" />
	 * <dubbo:reference id="rpcservicelookup"
	 * interface="kd.bos.mservice.spi.rpc.ServiceLookup" timeout="300" retries="0"
	 * scope="${dubboServiceScope}" />
	 *
	 * @param config
	 */
	public static void initConfig(AbstractConfig config) {
		// Service configs must be KDServiceBean, but any ReferenceConfig is accepted; other config
		// types are ignored.
		if (config instanceof KDServiceBean) {
			DubboBeanManager.initServiceConfig((KDServiceBean) config);
		} else if (config instanceof ReferenceConfig) {
			DubboBeanManager.initReferenceConfig((ReferenceConfig) config);
		}
	}

	/**
	 * 初始化dubbo参考类
	 */
	public static void initReferenceConfig(ReferenceConfig config) {
		// A later config for the same interface replaces the earlier entry in this map.
		referenceConfigMap.put(config.getInterface(), config);
		String id = config.getId();
		if (id != null) {
			id2referenceConfigMap.put(id, config);
		}
	}

	public static ReferenceConfig getReferenceConfigById(String id) {
		return id2referenceConfigMap.get(id);
	}

	/**
	 * Returns null when no config is registered for the interface. Otherwise it probes
	 * config.get(), which builds or returns the proxy. If that throws or yields null, a fresh copy
	 * replaces the entry in both maps and the old config is destroyed.
	 */
	public static ReferenceConfig getReferenceConfig(String interfaze) {
		ReferenceConfig config = referenceConfigMap.get(interfaze);
		if (config == null)
			return null;
		Object bean = null;
		try {
			// 检测referProxy是否可用
			bean = config.get();
		} catch (Exception | Error t) {
			log.warn("get referProxy error", t);
		}
		if (bean == null) {
			// 如果referProxy不上，重新初始化
			ReferenceConfig old = config;
			config = copyReferenceConfig(config);
			// The copy keeps the old id, so initReferenceConfig also points id2referenceConfigMap
			// at the replacement.
			config.setId(old.getId());
			initReferenceConfig(config);
			old.destroy();
		}
		return config;
	}

	/**
	 * Per-app reference. For example, interface "a.B", appId "bos" and gray group "g1" give the
	 * key "a.B:bos:g1". A cached config is reused while its proxy can be obtained. Otherwise a
	 * copy of the interface's base config is made with group clusterInstanceId + appId. The method
	 * returns null if no base config exists.
	 */
	public static ReferenceConfig getReferenceConfig(String interfaze, String appId) {
		String appGroup = GrayStrategy.getAppGroup(appId);
		String key = interfaze + ":" + appId + ":" + appGroup;
		ReferenceConfig config = referenceConfigMap.get(key);
		ReferenceConfig cached = config;
		if (config != null) {
			Object bean = null;
			try {
				// 检测referProxy是否可用
				bean = config.get();
			} catch (Exception | Error t) {
				log.warn("get referProxy error", t);
			}
			if (bean != null) {
				return config;
			}
		}

		config = referenceConfigMap.get(interfaze);
		if (config == null)
			return null;
		// ReferenceConfig实例同时只能有一个在用
		KDReferenceConfig copy = (KDReferenceConfig) copyReferenceConfig(config);
		String group = createGroupByAppId(appId);
		copy.setGroup(group);
		copy.setAppgroup(appGroup);
		// The copy is installed with putIfAbsent when nothing was cached, or with replace only if
		// the entry is still the same cached object. A thread that loses the race destroys its own
		// copy and returns the entry the winner stored.
		boolean swapped = cached == null ? referenceConfigMap.putIfAbsent(key, copy) == null
				: referenceConfigMap.replace(key, cached, copy);
		if (!swapped) {
			copy.destroy();
			return referenceConfigMap.get(key);
		}
		// The stale config is destroyed only by the thread that removed it from the map.
		if (cached != null)
			cached.destroy();
		return copy;
	}

	/**
	 * 因为ReferenceConfig实例只能有一个在用，所以不能所有的appid都用同一个实例，否则会互相覆盖。
	 */
	private static ReferenceConfig copyReferenceConfig(ReferenceConfig config) {
		// Copies the shared configs, interface, timeout, url, scope, methods, and retries (only
		// when non-null). Id, group and appgroup are not copied, so callers set them.
		KDReferenceConfig copy = new KDReferenceConfig();
		copy.setApplication(config.getApplication());
		copy.setConsumer(config.getConsumer());
		copy.setRegistry(config.getRegistry());

		copy.setInterface(config.getInterface());
		copy.setTimeout(config.getTimeout());
		copy.setUrl(config.getUrl());
		copy.setScope(config.getScope());
		Integer retries = config.getRetries();
		if (retries != null)
			copy.setRetries(retries);
		List<MethodConfig> methodConfigList = config.getMethods();
		if (methodConfigList != null) {
			copy.setMethods(methodConfigList);
		}
		return copy;
	}

	/************************************** 本地bean缓存 *********************************************/

	public static <T> T getLocalServiceInstance(Class<T> clazz) {
		// Unchecked cast: returns null when absent, and a wrong type fails at the caller's
		// assignment.
		return (T) localServiceInstanceMap.get(clazz.getName());
	}

	public static <T> T getLocalServiceInstance(Class<T> clazz, String appId) {
		return getLocalServiceInstance(clazz.getName(), appId);
	}

	public static <T> T getLocalServiceInstance(String interfaze) {
		return (T) localServiceInstanceMap.get(interfaze);
	}

	public static <T> T getLocalServiceInstance(String interfaze, String appId) {
		// The group here comes from GrayStrategy, while registration uses
		// AppGroup.getRegistyAppGroup, so a hit needs both to yield the same group for the appId.
		String appgroup = GrayStrategy.getAppGroup(appId);
		return (T) localServiceInstanceMap.get(interfaze + "-" + appId + "-" + appgroup);
	}

	private static void putLocalServiceInstance(String interfaze, String appId, Object bean) {
		String appgroup = AppGroup.getRegistyAppGroup(appId);
		localServiceInstanceMap.put(interfaze + "-" + appId + "-" + appgroup, bean);
	}

	private static void putLocalServiceInstance(String interfaze, Object bean) {
		localServiceInstanceMap.put(interfaze, bean);
	}

	/************************************** 本地bean缓存 end *********************************************/

	private static void createIdentifyPath() {
		try {
			// Creates the persistent livingNodes parent if missing, then this JVM's ephemeral
			// child. Failures are only logged, so startup continues without the node.
			Stat exists = client.checkExists().forPath(dubboIdentifyPath);
			if (exists == null) {
				client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(dubboIdentifyPath);
			}
			client.create().withMode(CreateMode.EPHEMERAL).forPath(dubboIdentifyPath + identifyPath);
		} catch (Exception e) {
			log.error("DubboBeanManager createIdentifyPath error:", e);
		}
	}

	/**
	 * unexport所有的服务
	 */
	public static void unExport() {
		log.info(" unexport all service.");
		serviceSet.forEach(service -> {
			service.unexport();
		});
		// Cleared so a later reExport finds nothing to re-export.
		serviceSet.clear();
	}

	/**
	 * unexport所有已export的服务并重新初始化dubbo配置
	 */
	public static void reExport() {
		// Unexports every exported service, then rebuilds the shared configs, which recreates the
		// ephemeral node, and exports a copy of each service on them: an unexported config cannot
		// be exported again.
		log.warn(" lost provider,dubbo reexport " + reExportCount.addAndGet(1));
		// Snapshot taken before clearing, so the copies below can still be built from the old
		// configs.
		List<ServiceConfig> services = new ArrayList<>(serviceSet);
		serviceSet.forEach(service -> {
			service.unexport();
		});
		serviceSet.clear();
		// Rebuilds the shared configs and, through createRegistryConfig, recreates the ephemeral
		// node, so the monitor's next check finds it.
		_start();
		for (ServiceConfig service : services) {
			// The cast holds because serviceSet only receives KDServiceBean instances, from
			// initServiceConfig and from this loop.
			KDServiceBean copy = copyServiceConfig((KDServiceBean) service);
			copy.export();
			serviceSet.add(copy);
		}
	}

	/**
	 * Attaches the freshly built shared configs from the static fields, not those of the original
	 * config. Unlike the per-app copies in initServiceConfig, it also carries scope, group, appIds
	 * and appgroup.
	 */
	private static KDServiceBean copyServiceConfig(KDServiceBean config) {
		KDServiceBean copy = new KDServiceBean();
		copy.setApplication(applicationConfig);
		copy.setProvider(providerConfig);
		copy.setRegistry(registryConfig);
		copy.setProtocol(protocolConfig);

		copy.setInterface(config.getInterface());
		copy.setRef(config.getRef());
		copy.setTimeout(config.getTimeout());
		if (config.getRetries() != null)
			copy.setRetries(config.getRetries());
		copy.setScope(config.getScope());
		copy.setGroup(config.getGroup());
		copy.setAppIds(config.getAppIds());
		copy.setAppgroup(config.getAppgroup());
		return copy;
	}

	/**
	 * 初始化dubbo服务 <dubbo:service interface="kd.bos.mservice.dubbo.hello.HelloService"
	 * ref="helloServiceImpl" />
	 */
	public static void initServiceConfig(KDServiceBean config) {

		// 将配置的服务暴露端口同步到SERVICE_PORT
		String value = System.getProperty("dubbo.protocol.port");
		// Copies the configured export port to SERVICE_PORT, which is left unchanged when no port
		// is configured.
		if (value != null) {
			System.setProperty("SERVICE_PORT", value);
		}

		String[] appIds = config.getAppIds();
		// Counts as deploy-alone only with exactly one appId.
		boolean isCurrentDeployAlone = appIds != null && appIds.length == 1 && AppUtils.isDeployAloneApp(appIds[0]);
		boolean local = "local".equals(config.getScope());
		// Parsed as (isAppSplit && appIds != null) || isCurrentDeployAlone; appIds is non-null in
		// both cases, so the loop cannot hit null.
		if (Instance.isAppSplit() && appIds != null || isCurrentDeployAlone) {
			// 如果当前提供者需要分应用发布，或者当前提供者是独立部署应用则 分应用安装。
			// scope为local时不export，只登记本地实例
			Set<String> set = new HashSet<>();
			for (String appId : appIds) {
				// Each appId gets its own service whose group is clusterInstanceId + appId. That
				// is the same formula getReferenceConfig(interfaze, appId) uses, so per-app
				// consumers match it.
				KDServiceBean service = new KDServiceBean();

				service.setApplication(config.getApplication());
				service.setProvider(config.getProvider());
				service.setRegistry(config.getRegistry());
				service.setProtocol(config.getProtocol());

				service.setInterface(config.getInterface());
				service.setRef(config.getRef());
				service.setTimeout(config.getTimeout());
				if (config.getRetries() != null)
					service.setRetries(config.getRetries());

				String group = createGroupByAppId(appId);
				service.setGroup(group);
				service.setAppgroup(AppGroup.getRegistyAppGroup(appId));

				// With local scope nothing is exported, but the ref is still registered for
				// in-process lookup below.
				if (!local) {
					service.export();
					serviceSet.add(service);
				}
				set.add(appId);
			}
			// Inner app ids get only a local entry pointing at the same ref; nothing is exported
			// for them.
			String[] innerAppIds = Instance.getInnerAppIds();
			if (innerAppIds != null)
				for (String appId : innerAppIds) {
					set.add(appId);
				}

			// The set removes duplicates between configured and inner app ids.
			for (String appId : set) {
				putLocalServiceInstance(config.getInterface(), appId, config.getRef());
			}

		} else {

			// Not split: the parsed config itself is exported, with its own group and settings.
			if (!local) {
				config.export();
				serviceSet.add(config);
			}
			putLocalServiceInstance(config.getInterface(), config.getRef());
		}
	}

	private static String createGroupByAppId(String appId) {
		// With clusterInstanceId "c1" and appId "bos" the group is "c1bos"; when the property is
		// unset the group is just "bos".
		return System.getProperty(CLUSTERINSTANCEID, "") + appId;
	}

	public static void start(long start) {
		startTimesnap = start;
		isStarted = true;
		_start();

		_startDubboMonitor();
	}

	private static void _startDubboMonitor() {
		try {
			Timer timer = new Timer("DubboRegisterMonitor");
			// The first run is after 10 s, then runs follow 3 s apart. Exceptions are caught
			// inside run because an uncaught one would end the Timer thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						// 开启重新export时，若zookeeper上本实例的临时节点丢失，则重新export所有服务
						if ("true".equals(System.getProperty("dubbo.provider.reexport.enable"))
								&& dubboIdentifyPath != null) {
							Stat exists = client.checkExists().forPath(dubboIdentifyPath + identifyPath);
							if (exists == null) {
								log.info(dubboIdentifyPath + identifyPath
										+ " dubbo registry zookeeper has lost EPHEMERAL Node,will re export providers");
								reExport();
							}
						}
					} catch (Exception e) {
						log.error(DUBBO_REGISTRY_ADDRESS + ":" + System.getProperty(DUBBO_REGISTRY_ADDRESS), e);
					}
				}
			}, 10000, 3000);
		} catch (Exception e) {
			log.warn(e);
		}
	}

	/**
	 * Each call creates fresh config objects; services and references already built keep their
	 * links to the earlier ones. The registry comes first because creating it also sets
	 * dubboIdentifyPath and creates the ephemeral node. The Configuration argument is passed on,
	 * but the create methods shown read only system properties.
	 */
	public static void _start() {
		/*
		 * 启动期（可配置） dubbo.registry.address dubbo.application.name
		 * dubbo.protocol.name dubbo.protocol.port dubbo.protocol.host
		 * dubbo.protocol.dispatcher dubbo.protocol.threadpool dubbo.protocol.threads
		 * dubbo.protocol.payload dubbo.consumer.retries dubbo.consumer.timeout
		 * dubbo.consumer.loadbalance dubbo.protocol.transporter
		 */
		Configuration global = ConfigurationFactory.getGlobalConfiguration();

		// 创建注册中心
		registryConfig = createRegistryConfig(global);

		applicationConfig = createApplicationConfig(global);

		protocolConfig = createProtocolConfig(global);

		providerConfig = createProviderConfig(global);
		consumerConfig = createConsumerConfig(global);

		applicationConfig.setRegistry(registryConfig);
		providerConfig.setProtocol(protocolConfig);
		providerConfig.setApplication(applicationConfig);
		providerConfig.setRegistry(registryConfig);
		consumerConfig.setApplication(applicationConfig);
		consumerConfig.setRegistry(registryConfig);
	}

	private static ApplicationConfig applicationConfig;
	private static RegistryConfig registryConfig;
	private static ProtocolConfig protocolConfig;
	private static ProviderConfig providerConfig;
	private static ConsumerConfig consumerConfig;

	public static void registerConfig(String key, String text) {
		// A null parse result registers nothing. Parsed services and references get the shared
		// configs, replacing whatever the text set.
		AbstractConfig[] configs = ConfigParser.getInstance().parse(key, text);
		if (configs != null) {
			for (AbstractConfig config : configs) {
				if (config instanceof KDServiceBean) {
					KDServiceBean serviceConfig = ((KDServiceBean) config);
					serviceConfig.setApplication(applicationConfig);
					serviceConfig.setProvider(providerConfig);
					serviceConfig.setRegistry(registryConfig);
					serviceConfig.setProtocol(protocolConfig);

					initServiceConfig((KDServiceBean) config);
				} else if (config instanceof ReferenceConfig) {
					ReferenceConfig referenceConfig = (ReferenceConfig) config;
					referenceConfig.setApplication(applicationConfig);
					referenceConfig.setConsumer(consumerConfig);
					referenceConfig.setRegistry(registryConfig);

					// 不允许本地查找时强制远程调用
					if (!DubboServiceLookup.getCanlooluplocal()) {
						((ReferenceConfig) config).setScope("remote");
					}
					// When local lookup is disallowed the scope is forced to "remote", so the
					// proxy does not resolve to services exported in this JVM.
					initReferenceConfig((ReferenceConfig) config);
				}
			}
		}
	}

	private static ConsumerConfig createConsumerConfig(Configuration config) {
		ConsumerConfig consumer = new ConsumerConfig();

		// Defaults: 1000 ms timeout, 0 retries, healthactive load balancing. Non-numeric values
		// throw NumberFormatException.
		String timeout = System.getProperty("dubbo.consumer.timeout", "1000");
		consumer.setTimeout(Integer.parseInt(timeout));

		String retries = System.getProperty("dubbo.consumer.retries", "0");
		consumer.setRetries(Integer.parseInt(retries));

		String loadbalance = System.getProperty("dubbo.consumer.loadbalance", HEALTH_ACTIVE);
		consumer.setLoadbalance(loadbalance);
		
		// The activelimit filter is added only for the leastactive and healthactive balancers.
		if("leastactive".equals(loadbalance) || HEALTH_ACTIVE.equals(loadbalance)) {
			consumer.setFilter("activelimit");	
		}
		
		// The same property sets the provider's server transport.
		String transporter = System.getProperty("dubbo.protocol.transporter", "netty4");
		consumer.setClient(transporter);

		return consumer;
	}

	private static ProviderConfig createProviderConfig(Configuration config) {
		ProviderConfig provider = new ProviderConfig();

		// Timeout and retries are not trimmed, unlike threads below, so surrounding spaces make
		// parsing fail.
		String timeout = System.getProperty("dubbo.provider.timeout", "1000");
		provider.setTimeout(Integer.parseInt(timeout));

		String retries = System.getProperty("dubbo.provider.retries", "0");
		provider.setRetries(Integer.parseInt(retries));

		String loadbalance = System.getProperty("dubbo.provider.loadbalance", HEALTH_ACTIVE);
		provider.setLoadbalance(loadbalance);

		// Dispatcher, threadpool and threads are set only when present, whereas the protocol
		// config applies defaults for them.
		String dispatcher = System.getProperty("dubbo.protocol.dispatcher");
		if (dispatcher != null) {
			provider.setDispatcher(dispatcher);
		}

		String threadpool = System.getProperty("dubbo.protocol.threadpool");
		if (threadpool != null) {
			provider.setThreadpool(threadpool.trim());
		}

		String threads = System.getProperty(DUBBO_PROTOCOL_THREADS);
		if (threads != null) {
			provider.setThreads(Integer.parseInt(threads.trim()));
		}

		// The instance id is attached unless dubbo.provider.withinstance is set to something other
		// than "true" (case-insensitive).
		if (Boolean.parseBoolean(System.getProperty("dubbo.provider.withinstance", "true"))) {

			String instanceId = Instance.getInstanceId();
			provider.setInstanceId(instanceId);
		}

		String transporter = System.getProperty("dubbo.protocol.transporter", "netty4");
		provider.setServer(transporter);

		return provider;
	}

	private static ApplicationConfig createApplicationConfig(Configuration config) {

		String name = System.getProperty("dubbo.application.name", "ierp");
		return new ApplicationConfig(name);
	}

	private static ProtocolConfig createProtocolConfig(Configuration config) {

		ProtocolConfig protocol = new ProtocolConfig();

		String name = System.getProperty("dubbo.protocol.name", "dubbo");
		protocol.setName(name);

		String dispatcher = System.getProperty("dubbo.protocol.dispatcher", "all");
		protocol.setDispatcher(dispatcher);

		String threadpool = System.getProperty("dubbo.protocol.threadpool", "cached");
		protocol.setThreadpool(threadpool);

		String threads = System.getProperty(DUBBO_PROTOCOL_THREADS, "200");
		protocol.setThreads(Integer.parseInt(threads.trim()));

		// Default port 20880. The default-taking getProperty never returns null here, so trim is
		// always safe.
		String port = System.getProperty("dubbo.protocol.port", "20880").trim();
		protocol.setPort(Integer.parseInt(port));

		// Default payload 52428800 bytes, which is 50 × 1024 × 1024.
		String payload = System.getProperty("dubbo.protocol.payload", "52428800");
		protocol.setPayload(Integer.parseInt(payload.trim()));

		String host = System.getProperty("dubbo.protocol.host");
		if (host != null) {
			protocol.setHost(host);
		}
		return protocol;
	}

	/**
	 * Falls back to configUrl when dubbo.registry.address is unset. A missing or blank value
	 * throws Error, both in the static initializer and on every _start.
	 */
	private static String getZkUrl() {

		String address = System.getProperty(DUBBO_REGISTRY_ADDRESS);
		if (address == null) {
			address = System.getProperty("configUrl");
		}
		if (address == null || address.trim().length() == 0)
			throw new Error(String.format("Dubbo starting failed, %s is not configured.", DUBBO_REGISTRY_ADDRESS));

		return address;
	}

	private static RegistryConfig createRegistryConfig(Configuration config) {
		KDRegistryConfig registry = new KDRegistryConfig();

		String protocol = System.getProperty("dubbo.registry.protocol", "zookeeper");
		String address = getZkUrl();
		registry.setAddress(ZKFactory.getZkAddress(address));
		registry.setProtocol(protocol);
		
		// Registration is turned off only for the exact value "false".
		if("false".equals(System.getProperty("dubbo.registry.register"))) {
			registry.setRegister(false);
		}

		String dubboRPath = ZKFactory.getZkRootPath(address);
		String split = System.getProperty("dubbo.registry.clusterSplit");
		// Any clusterSplit value other than "true" gives root path + "dubbo". When it is unset or
		// "true" and a cluster name "c" exists, the root is root path + "kdubbo/c"; without a
		// cluster name it falls back to root path + "dubbo".
		if (split != null && !"true".equals(split)) {
			// ignore clusterName
			registry.setRoot(dubboRPath + "dubbo");
		} else if (Instance.getClusterName() != null) {
			registry.setRoot(dubboRPath + "kdubbo/" + Instance.getClusterName());
		} else {
			registry.setRoot(dubboRPath + "dubbo");
		}
		// Side effect: sets the identify path and creates this JVM's ephemeral node on every
		// registry build.
		dubboIdentifyPath = registry.getRoot() + "/livingNodes";
		createIdentifyPath();

		return registry;
	}

	public static void endStart() {
		isStarted = false;
	}

	public static boolean isStarting() {
		return isStarted;
	}

}
