package kd.bos.monitor.mq.rabbit.handler;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.rabbitmq.RabbitmqFactory;
import kd.bos.util.JSONUtils;

/**
 * RabbitMQ admin API (JSON): for a queue on the server of a server key (server, queue), its
 * messages and consumers (action=info, the default) or emptying it (action=purge).
 */
public class RabbitmqMgrHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery());
        String server = params.get("server");
        String queue = params.get("queue");
        String action = params.getOrDefault("action", "info");
        Map<String, Object> result = new LinkedHashMap<>();
        if (server == null || queue == null) {
            result.put("code", 1);
            result.put("msg", "server and queue are needed");
        } else {
            try (Channel channel = RabbitmqFactory.getConnection(server).createChannel()) {
                result.put("queue", queue);
                if ("purge".equals(action)) {
                    result.put("purged", channel.queuePurge(queue).getMessageCount());
                } else {
                    AMQP.Queue.DeclareOk ok = channel.queueDeclarePassive(queue);
                    result.put("messages", ok.getMessageCount());
                    result.put("consumers", ok.getConsumerCount());
                }
                result.put("code", 0);
            } catch (Exception e) {
                result.put("code", 1);
                result.put("msg", String.valueOf(e.getMessage() == null && e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            }
        }
        writeJson(JSONUtils.toString(result), exchange);
    }
}
