/*
 * Caches one started RocketMQ producer per queue name and supplies the naming helpers shared by
 * consumers and broadcasts: the region-to-server-key lookup, the ACL hook built from credentials,
 * and the vhost-plus-queue name. getProducer reuses a cached producer while its service state is
 * RUNNING. Otherwise it builds, starts and stores a new one, using the vhost and queue name as
 * producer group.
 */
package kd.bos.mq.rocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.rocketmq.RocketInfo;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.remoting.RPCHook;

public class ProducerFactory {
	private static final String PRODUCER_TRACE_NAME = "RocketProducerFactory";
	/**
	 * Keyed by queue name alone, so a later call for the same queue with different RocketInfo gets
	 * the cached producer as long as it is still running.
	 */
	private static Map<String, MQProducer> appProducers = new ConcurrentHashMap<>(8);

	public static MQProducer getProducer(String queueName, RocketInfo rocketInfo) {
		DefaultMQProducer producer = (DefaultMQProducer) appProducers.get(queueName);
		try {
			try (TraceSpan span = Tracer.create(PRODUCER_TRACE_NAME, "getProducer", true)) {
				span.addTag("queueName", queueName);
				span.addTag("host", rocketInfo.getHost());
				// 如果取不到或者producer的服务已经不是 RUNNING 状态的话
				if (null == producer || producer.getDefaultMQProducerImpl().getServiceState() != ServiceState.RUNNING) {
					// The state is checked again under the map lock, so concurrent callers that
					// all found a missing or stopped producer start just one replacement here.
					synchronized (appProducers) {
						producer = (DefaultMQProducer) appProducers.get(queueName);
						if (null == producer
								|| producer.getDefaultMQProducerImpl().getServiceState() != ServiceState.RUNNING) {
							producer = new DefaultMQProducer(getTopicAndGroupName(rocketInfo.getVhost(), queueName),
									getAclRPCHook(rocketInfo.getUsername(), rocketInfo.getPassword()));
							producer.setNamesrvAddr(rocketInfo.getHost());
							producer.start();
							// The producer is stored only after start succeeds, so a start failure
							// leaves the old entry and the next call tries again.
							appProducers.put(queueName, producer);
						}
					}
				}
			}
		} catch (MQClientException e) {
			throw new KDException(e, BosErrorCode.rocketmqException ,"ProducerFactory.getProducer can't get producer" + e.getMessage());
		}
		return producer;
	}

	public static String getRegionServerKey(String region) {
		// For example, region "broadcast" gives "mq.server.broadcast" when that system property is
		// set; otherwise the shared key "mq.server" is used.
		String serverKey = "mq.server." + region;
		String server = System.getProperty(serverKey);
		if (server != null) {
			return serverKey;
		}
		return "mq.server";
	}

	public static RPCHook getAclRPCHook(String accessKey, String secretKey) {
		return new AclClientRPCHook(new SessionCredentials(accessKey, secretKey));
	}

	public static String getTopicAndGroupName(String vhost, String queueName) {
		// For example, vhost "v1" and queue "a.b" give "v1_a-b"; dots anywhere, including in the
		// vhost, become dashes.
		return (vhost + '_' + queueName).replace('.', '-');
	}
}
