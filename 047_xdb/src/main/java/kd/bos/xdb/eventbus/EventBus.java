package kd.bos.xdb.eventbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cross-node event bus: events are stored in Redis under a sequence, the highest sequence is
 * announced through the config centre (ZooKeeper), and each node's dispatcher of a started channel
 * hands new events to the handlers subscribed on it.
 */
public final class EventBus {
	private static final String default_channel = "default";
	private static final Map<String, EventBusDispatcher> started = new ConcurrentHashMap<>();

	private EventBus() {
	}

	public static void publish(Event event) {
		publish(default_channel, event);
	}

	public static void publish(String channel, Event event) {
		EventBusImpl.publish(channel, event);
	}

	public static <T extends Event> void subscribe(Class<T> event, EventHandler<T> handler) {
		subscribe(default_channel, event, handler);
	}

	public static <T extends Event> void subscribe(String channel, Class<T> event, EventHandler<T> handler) {
		EventBusImpl.subscribe(channel, event, handler);
	}

	public static <T extends Event> void unSubscribe(Class<T> event, EventHandler<T> handler) {
		unSubscribe(default_channel, event, handler);
	}

	public static <T extends Event> void unSubscribe(String channel, Class<T> event, EventHandler<T> handler) {
		EventBusImpl.unSubscribe(channel, event, handler);
	}

	public static void startService() {
		startService(default_channel);
	}

	/**
	 * Starts receiving the channel's events on this node; a second start does nothing.
	 */
	public static void startService(String channel) {
		started.computeIfAbsent(channel, k -> {
			EventBusDispatcher d = new EventBusDispatcher(new EventStore(k));
			d.start();
			return d;
		});
	}
}
