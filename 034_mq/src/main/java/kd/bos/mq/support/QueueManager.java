/*
 * Keeps process-wide registries of queue definitions and their consumers, keyed by
 * region-qualified queue names, and works out which MQ type each region uses. Registration first
 * looks up an optional gray app group for the queue. It then builds the real name from region,
 * definition name, group and an optional debug tag, stores the definition, and creates the first
 * configured consumer under that name, either at once or on a single background thread that waits
 * until consumer start-up is allowed. Lazy-init and sequential queues get a consumer that starts
 * only if a placeholder for the same name was already started. All state lives in static
 * concurrent maps shared by every caller.
 */
package kd.bos.mq.support;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.AppGroup;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.resource.Resources;

public class QueueManager {

	/**
	 * Used by getConcurrency when a consumer definition leaves concurrency at -1 and the
	 * configuration has no mq.consumer.concurrency value.
	 */
	public static final int DEFAULT_CONSUMER_CONCURRENCY = 1;

	/**
	 * Upper bound and fallback for the x-max-length argument in declareIfNeed.
	 */
	private static final int DEFAULT_QUEUE_MAXlENGTH = 1000000;

	private static final Log logger = LogFactory.getLog(QueueManager.class);

	/**
	 * Real queue name, as built by getRealQueueName or getRealQueueNameWithAppid, mapped to its
	 * definition.
	 */
	private static ConcurrentHashMap<String, QueueDef> queueDefs = new ConcurrentHashMap<>();
	// region + queueDefName -> gray app group
	private static ConcurrentHashMap<String, String> queueGroup = new ConcurrentHashMap<>();
	// 记录已声明的队列
	private static ConcurrentHashMap<String, Boolean> queueDeclared = new ConcurrentHashMap<>();

	/**
	 * Read once at class load; when set, it becomes the last segment of every standard queue name.
	 */
	private static String queueTag = System.getProperty("mq.debug.queue.tag");

	// [region + queueName, consumer]
	private static Map<String, Object> consumers = new ConcurrentHashMap<>();

	// [realQueueName, Consumer]
	private static Map<String, Consumer> deLayConsumers = new ConcurrentHashMap<>();

	// [realQueueName, NoneInitDelayConsumer]
	private static Map<String, NoneInitDelayConsumer> noneInitDeLayConsumers = new ConcurrentHashMap<>();

	// region -> mq type
	private static Map<String, String> mqTypeMap = new ConcurrentHashMap<>();

	/**
	 * Holds only the single-thread init-consumer pool, stored under this class's name.
	 */
	private static Map<String, ThreadPool> poolMap = new ConcurrentHashMap<>();

	// [realQueueName, standardQueueName]
	private static Map<String, String> queueNameMap = new ConcurrentHashMap<>(128);

	// [queueName, appid]
	private static Map<String, String> queueAppMap = new ConcurrentHashMap<>(128);

	/**
	 * 根据原始Queue名(可能包含隔离后缀)返回真实queue名，在真实的转换中，还需要考虑灰度及环境append的tag
	 * 
	 * @param region
	 * @param queueDefName
	 * @return
	 */
	public static String getRealQueueName(String region, String queueDefName) {

		// Region "r1" and definition "q" with no tag give "r1.q".
		String mainGroupName = getStandardQueueName(region, queueDefName);

		// 应用隔离后缀不在queueDef中声名，需通过queueGroup获取
		String group = queueGroup.get(region + queueDefName);
		// With stored group "g1" the name becomes "q.g1", the returned name is "r1.q.g1" (or
		// "r1.q.g1.t" with tag "t"), and queueNameMap records "r1.q.g1" -> "r1.q".
		if (group != null) {
			// 获取带有组的QueueDef
			queueDefName = getGroupQueueName(queueDefName, group);
			String grayName = getStandardQueueName(region, queueDefName);
			queueNameMap.putIfAbsent(grayName, mainGroupName);
			return grayName;
		} else {
			return mainGroupName;
		}
	}

	/**
	 * 获取指定应用隔离后缀的Queue名
	 * 
	 * @param queueDefName Queue 定义名，物理表意
	 * @param appGroup     应用隔离后缀
	 * @return
	 */
	public static String getGroupQueueName(String queueDefName, String appGroup) {
		return queueDefName + "." + appGroup;
	}

	/**
	 * 获取标准化Queue名
	 * 
	 * @param region       region
	 * @param queueDefName Queue 定义名（存在灰度后缀的）
	 * @return
	 */
	private static String getStandardQueueName(String region, String queueDefName) {
		// Example: region "r1", definition "q", tag "dbg" gives "r1.q.dbg".
		return region + "." + (queueTag == null ? queueDefName : queueDefName + "." + queueTag);
	}

	/**
	 * 获取Queue的真实名称
	 * 
	 * @param region       region
	 * @param queueDefName Queue定义名称
	 * @param appid        appid
	 * @return
	 */
	public static String getRealQueueNameWithAppid(String region, String queueDefName, String appid) {
		// The appid goes in front of the region, e.g. "app1.r1.q".
		return appid + "." + getRealQueueName(region, queueDefName);
	}

	/**
	 * @param queueDef
	 */
	public static void _$defineQueue(String region, QueueDef queueDef, String appid) {
		String queueName = getRealQueueNameWithAppid(region, queueDef.getName(), appid);
		// putIfAbsent keeps the first definition registered under a name, unlike add, which
		// replaces it.
		queueDefs.putIfAbsent(queueName, queueDef);
	}

	public static void add(String region, QueueDef queueDef) {
		add(region, queueDef, true);
	}

	/**
	 * 注册队列定义，并按需初始化消费者
	 * 
	 * @param region
	 * @param queueDef
	 * @param initConsumer
	 */
	public static void add(String region, QueueDef queueDef, boolean initConsumer) {

		// 根据队列和生产组的appId关联，计算获得队列Group编号
		queueGroup.computeIfAbsent(region + queueDef.getName(), k -> {

			String appid = queueDef.getAppid();
			if (appid == null) {
				// A null result stores nothing, so the group is looked up again on the next add
				// for the same region and definition.
				return null;
			}
			// Once a group is stored, nothing in this class removes it, so every later name for
			// this region and definition includes that group.
			return AppGroup.getCurrentGrayAppGroup(queueDef.getAppid());
		});

		// 获取Queue真实名称
		String queueName = getRealQueueName(region, queueDef.getName());

		queueDefs.put(queueName, queueDef);

		if (initConsumer) {
			// 初始化具体的消费者
			initQueueConsumers(region, queueName, queueDef);
		}
	}

	public static void addWithAppidTags(String region, QueueDef queueDef) {
		String[] appids = Instance.getAppIds();
		// Fails when no app ids are configured, before anything is registered.
		if (appids == null) {
			throw new KDException(BosErrorCode.configNotFound, Resources.getString(
					"\u6ca1\u6709\u914d\u7f6eappIds,", "QueueManager_0",
					"bos-mq", new Object[0]) + System.getProperty("appName"));
		}
		for (String appid : appids) {

			// This path does not fill queueGroup, so a group segment appears only if an earlier
			// add already stored one.
			String _queueName = getRealQueueNameWithAppid(region, queueDef.getName(), appid);
			queueDefs.put(_queueName, queueDef);
			
			initQueueConsumers(region, _queueName, queueDef);
		}
	}

	public static QueueDef getQueueDefWithQueueDefNameAndAppid(String region, String queueDefName, String appid) {
		return queueDefs.get(getRealQueueNameWithAppid(region, queueDefName, appid));
	}

	/**
	 * 
	 * @param region
	 * @param queueDefName Queue定义名称
	 * @return
	 * @see #getQueueDefWithRealQueueName(String, String)
	 */
	public static QueueDef get(String region, String queueDefName) {
		// Goes through getRealQueueName, so a lookup of a grouped queue also records its entry in
		// queueNameMap.
		return queueDefs.get(getRealQueueName(region, queueDefName));
	}

	/**
	 * 获取标准化队列定义
	 * 
	 * @param region
	 * @param queueRealName 队列的真实名称(真实名称为标准名称)
	 * @return
	 */
	public static QueueDef getQueueDefWithRealQueueName(String region, String queueRealName) {
		return queueDefs.get(queueRealName);
	}

	/**
	 * 
	 * 声明队列
	 * 
	 * @param region
	 * @param queueRealName  队列名 注意：队列名不允许重复，否则声明会报错
	 * @param maxQueueLength 允许最大队的队列数量
	 */
	public static void declareIfNeed(Channel channel, String region, String queueRealName, int maxQueueLength) {

		Map<String, Object> args = new HashMap<String, Object>();
		// Non-positive or oversized lengths become 1,000,000; e.g. 0 becomes 1000000 and 5000
		// stays 5000.
		if (maxQueueLength <= 0 || maxQueueLength > DEFAULT_QUEUE_MAXlENGTH) {
			maxQueueLength = DEFAULT_QUEUE_MAXlENGTH;
		}
		args.put("x-max-length", maxQueueLength);
		// Names already recorded in queueDeclared are not declared again.
		if (Boolean.TRUE.equals(queueDeclared.get(queueRealName))) {
			return;
		}
		// The definition must be registered under exactly this real name, because its durability
		// flag is read.
		QueueDef def = queueDefs.get(queueRealName);
		QueueDeclare queueDeclarer = QueueDeclare.get(getMQType(region));
		queueDeclarer.queueDeclare(region, queueRealName, def.isDuration(), args);
		queueDeclared.putIfAbsent(queueRealName, true);
	}

	private static void initQueueConsumers(String region, final String queueName, QueueDef queueDef) {

		
		// For a region that is not enabled for consumers, nothing is created and nothing is
		// logged.
		if(!ConfigForInitConsumer.isConsumerRegionEnable(region)) {
			return;
		}
		List<ConsumerDef> consumers = queueDef.getConsumers();

		if (consumers == null || consumers.isEmpty()) {
			logger.error("mq.usage config consumers is empty for " + region + "/" + queueDef.getName());
			return;
		}
		// 消费者
		final ConsumerDef consumer = consumers.get(0);

		// 配置为不初始化消费者时直接返回
		if (ConfigForInitConsumer.isNotInitConsumer()) {
			return;
		}

		// The waiting path polls once per second (1,000,000,000 ns). Failures there are logged,
		// while the direct path lets the KDException reach the caller.
		if (ConfigForInitConsumer.needWaitingInitConsumer()) {
			ThreadPool pool = poolMap.computeIfAbsent(QueueManager.class.getName(),
					k -> ThreadPools.newFixedThreadPool("Mq-InitConsumer", 1));
			pool.execute(() -> {
				// 每秒检查一次，直到不再需要等待
				while (ConfigForInitConsumer.needWaitingInitConsumer()) {
					LockSupport.parkNanos(1000 * 1000 * 1000L);
				}
				// 初始化消费者
				try {
					initConsumer(region, queueName, queueDef, consumer);
				} catch (Exception e) {
					logger.warn("Not deploy mq for  queue " + region + "/" + queueName + " ," + e.getMessage(), e);
				}
			});
		} else {
			// 无需等待，直接初始化
			initConsumer(region, queueName, queueDef, consumer);
		}

		// 其他消费者配置不处理
		for (int i = 1, len = consumers.size(); i < len; i++) {
			// Only the first consumer definition is used; the rest are just logged.
			logger.warn("mq.usage consumer " + consumers.get(i).getClassName() + " ignored. only one cunsumer allowed.");
		}
	}

	private static void initConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef) {
		String clazz = consumerDef.getClassName();

		// queueName already starts with the region, so the key repeats it, e.g. "r1" + "r1.q"
		// gives "r1r1.q".
		String key = region + queueName;

		// This unlocked check is a fast path; the recheck under the class lock ensures that one
		// consumer at most is created per key.
		if (consumers.containsKey(key)) {
			return;
		}
		synchronized (QueueManager.class) {
			if (consumers.containsKey(key)) {
				return;
			}
			try {
				String appId = queueDef.getAppid();
				if (appId != null) {
					// The first appid seen for a queue name is kept.
					queueAppMap.putIfAbsent(queueName, appId);
				}
				// The consumer class needs an accessible no-argument constructor.
				MessageConsumer mc = (MessageConsumer) (Class.forName(clazz)).newInstance();
				// In lightweight deployments a fake consumer is built by reflection, stored as a
				// plain Object and not started here.
				if (Instance.isLightWeightDeploy()) {
					// 轻量级部署， 使用fake consumer
					Constructor<?> constructor = Class.forName("kd.bos.fake.mq.RabbitConsumerFake")
							.getConstructor(String.class, String.class, boolean.class, int.class, MessageConsumer.class,
									int.class);
					Object consumer = constructor.newInstance(region, queueName, consumerDef.isAutoAck(), getConcurrency(consumerDef), mc,
							queueDef.getMaxQueueLength());
					consumers.put(key, consumer);
				} else {
					QueueDeclare queueDeclarer = QueueDeclare.get(getMQType(region));
					Consumer consumer = queueDeclarer.getConsumer(region, queueName, queueDef, consumerDef, mc);
					consumers.put(key, consumer);

					// 判断consumer 是否需要延迟初始化
					if (queueDef.isLazyInit() || queueDef.isSequential()) {

						// 获取realName
						String realQueueName = QueueManager.getRealQueueName(region, queueDef.getName());
						// The real name is rebuilt from the definition name, so for
						// addWithAppidTags it has no appid prefix and differs from queueName.
						deLayConsumers.put(realQueueName, consumer);

						NoneInitDelayConsumer noneInitDeLayConsumer = noneInitDeLayConsumers.get(realQueueName);
						// Starts now only if a placeholder was already started; otherwise the
						// consumer stays unstarted here.
						if (noneInitDeLayConsumer != null && noneInitDeLayConsumer.isStarted()) {
							// 已经启动，现在初始化
							consumer.start();
						}
					} else {
						// 启动consumer
						consumer.start();
					}
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException
					| SecurityException | IllegalArgumentException | InvocationTargetException | Error e) {
				// Reflection failures and Errors are wrapped, so callers see a single KDException
				// type.
				throw new KDException(e, BosErrorCode.mqException, "Can't init consumer by class " + clazz);
			}
		}
	}

	/**
	 * Read-only views backed by the live maps, so later registrations show through.
	 */
	public static Map<String, Object> getConsumers() {
		return Collections.unmodifiableMap(consumers);
	}

	public static Map<String, String> getQueueNameMap() {
		return Collections.unmodifiableMap(queueNameMap);
	}

	public static Map<String, String> getQueueAppMap() {
		return Collections.unmodifiableMap(queueAppMap);
	}

	/**
	 * 获取延迟初始化消费者
	 * 
	 * @param region region
	 * @param queueName 队列名称 （队列定义名称）
	 * @return
	 */
	public static Consumer getLazyInitConsumer(String region, String queueName) {

		String realQueueName = QueueManager.getRealQueueName(region, queueName);

		// When consumers are enabled, this returns the deferred consumer, or null if initConsumer
		// made none. Otherwise it creates one placeholder per real name, which initConsumer checks
		// before starting a deferred consumer.
		if (ConfigForInitConsumer.isConsumerEnable()) {
			return deLayConsumers.get(realQueueName);
		} else {

			return noneInitDeLayConsumers.computeIfAbsent(realQueueName, k -> {

				return new NoneInitDelayConsumer(realQueueName);
			});
		}
	}

	public static int getConcurrency(ConsumerDef consumerDef) {
		int concurrency = consumerDef.getConcurrency();
		// -1 means "not configured", so the global setting or the default of 1 applies.
		if (concurrency == -1) {
			concurrency = ConfigurationUtil.getInteger("mq.consumer.concurrency", DEFAULT_CONSUMER_CONCURRENCY);
		}
		return concurrency;
	}

	public static void resetConsumer(String k) {
		// -1 leaves concurrency unchanged and only restarts a running consumer.
		updateConsumer(k, -1);
	}

	protected static void updateConsumer(String k, Integer concurrency) {
		Object o = consumers.get(k);
		// Fake consumers and unknown keys fall through without any change.
		if (o instanceof Consumer) {
			Consumer consumer = (Consumer) o;
			// Only positive values are applied.
			if (concurrency > 0) {
				consumer.setConcurrency(concurrency);
			}
			// A stopped consumer keeps the new value but is not started.
			if (!consumer.isStarted()) {
				return;
			}
			try {
				consumer.$$stop();
				if (o instanceof RabbitConsumer) {
					RabbitConsumer rc = (RabbitConsumer) consumer;
					// A Rabbit consumer gets a fresh channel for its region before it restarts.
					rc.setChannel(ChannelFactory.getChannel(rc.getRegion()));
				}
			} finally {
				// The finally block restarts the consumer even if the stop or the channel lookup
				// throws.
				consumer.start();
			}
		}
	}

	public static void putConsumerForGray(String queueName, Consumer consumer) {
		// Existing entries are kept.
		consumers.putIfAbsent(queueName, consumer);
	}

	public static void putQueueDefForGray(String queueName, QueueDef queueDef) {
		queueDefs.putIfAbsent(queueName, queueDef);
	}

	public static String getMQType(String region) {
		// Results are cached per region; a region-specific property "mq.server.<region>" takes
		// priority over the global "mq.server".
		String type = mqTypeMap.get(region);
		if (type != null) {
			return type;
		}
		// mq.server.region config item?
		String serverKey = "mq.server." + region;
		String server = System.getProperty(serverKey);
		try {
			if (server != null) {
				// 如果存在单独域的配置
				Properties prop = new Properties();
				StringReader reader = new StringReader(server);
				prop.load(reader);
				// The property value is parsed as Properties text and must contain a "type" key.
				type = Objects.requireNonNull(prop.getProperty("type"), "type can't be empty.");
			} else {
				type = mqTypeMap.get("mq.server");
				if (type != null) {
					return type;
				}
				server = System.getProperty("mq.server");
				if (server == null) {
					throw new KDException(BosErrorCode.mqServerConfiguration,
							"mq server not config for " + server);
				}
				Properties prop = new Properties();
				StringReader reader = new StringReader(server);
				prop.load(reader);
				type = Objects.requireNonNull(prop.getProperty("type"), "QueueManager.getMQType() type can't be empty.");
				// The global result is cached under "mq.server", not under the region. Regions
				// without their own config therefore reach the cached global type at the mq.server
				// lookup on later calls.
				region = "mq.server";
			}
		} catch (IOException e) {
			// Only logged; type stays null and that null is still cached.
			logger.error("get mq type exception", e);
		}
		// Surrounding whitespace is trimmed before caching, e.g. " rabbit " is cached as "rabbit".
		type = type == null ? null : type.trim();
		mqTypeMap.put(region, type);
		return type;
	}

	public static Map<String, String> getMqTypeMap() {
		return Collections.unmodifiableMap(mqTypeMap);
	}
}
