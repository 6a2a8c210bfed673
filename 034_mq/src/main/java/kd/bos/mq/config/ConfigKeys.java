/*
 * Holds the key names of message-queue settings as string constants.
 */
package kd.bos.mq.config;

public class ConfigKeys {

	public final static String MQ_QUEUE_CONFIG_KEY = "mq.queue.config";
	public final static String MQ_SERVER_KEY = "mq.server";
	/**
	 * System property that lists extra queue-config XML resources, one per line;
	 * UsageConfig.loadMqConfigFiles reads it.
	 */
	public final static String MQ_CONFIGFILES_KEY = "mqConfigFiles.config";
	
	public final static String MQ_CONSUMER_CONCURRENCY_KEY = "mq.consumer.concurrency";
	
	public static final String CONFIG_DEBUG_QUEUETAG = "mq.debug.queue.tag";
	
	//mq 队列使用统计
	public static final String MQ_QUEUE_STAT_ENABLE = "mq.consumer.stat.enable";
	
	//部署改变的appidkey
	public final static String DEPLOY_APPID_CHANGE="mq.consumer.deployAppIds.config";
	
	public final static String QUEUE_STAT_EXPIRATION_TIME="mq.queue.stat.expiration.time";

}
