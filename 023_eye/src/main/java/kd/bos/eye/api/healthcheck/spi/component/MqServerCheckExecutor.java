/*
 * Checks each RabbitMQ server whose system property key starts with mq.server by opening a
 * connection for that key, publishing one small test message and grading the elapsed time.
 * getMQConfig collects the keys, and check() loops over them and reports either a timed result or
 * an error for each server. Results follow HashMap iteration order rather than property order.
 */
package kd.bos.eye.api.healthcheck.spi.component;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.eye.api.healthcheck.spi.CheckResult;
import kd.bos.eye.api.healthcheck.spi.HealthCheck;
import kd.bos.mq.support.QueueManager;
import kd.bos.rabbitmq.RabbitmqFactory;

public class MqServerCheckExecutor implements HealthCheck {

    @Override
    public List<CheckResult> check() {
        Map<String,Object> mqConfig = getMQConfig();
        List<CheckResult> results = new ArrayList<CheckResult>(mqConfig.size());
        Set<Map.Entry<String, Object>> entries = mqConfig.entrySet();
        for (Iterator<Map.Entry<String, Object>> iterator = entries.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            long start = System.currentTimeMillis();
            // The property key itself selects the server in RabbitmqFactory; the collected value
            // is not used. Timing covers connecting, opening a channel, publishing and closing
            // both resources, since try-with-resources closes them before the elapsed time is
            // taken.
            try (Connection connection = RabbitmqFactory.getConnection(key);
                 Channel channel = connection.createChannel()) {
                String queueName = QueueManager.getRealQueueName("demo","demo_queue");
                // Publishing to the default exchange with the queue name as routing key delivers
                // the message straight to that queue under AMQP rules; the body is encoded with
                // the platform default charset.
                channel.basicPublish("", queueName, null, "speed test".getBytes());
            } catch (Exception e) {
                results.add(ComponentCheckResult.error(key, "MQ", "send message to mq server exception, exception massage: " + e.getMessage()));
                continue;
            }
            long eclipseTime = System.currentTimeMillis() - start;
            CheckResult result = ComponentCheckResult.ofResult(key, "MQ", String.format("check cost time: %d ms", eclipseTime), HealthCheck.getLevel(eclipseTime));
            results.add(result);
        }
        return results;
    }

    /**
     * Scans all JVM system properties; when none match, check() returns an empty list.
     */
    private  Map<String,Object> getMQConfig(){
        Properties properties = System.getProperties();
        Map<String,Object> retMap = new HashMap<>(4);
        Set<Map.Entry<Object, Object>> entries = properties.entrySet();
        for (Iterator<Map.Entry<Object, Object>> iterator = entries.iterator(); iterator.hasNext(); ) {
            Map.Entry<Object, Object> next = iterator.next();
            String key = next.getKey().toString();
            if (key.startsWith("mq.server")) {
                retMap.put(key, next.getValue());
            }
        }
        return retMap;
    }
}
