package kd.bos.xdb.eventbus;

/**
 * Handles the events of one type received on a channel.
 */
@FunctionalInterface
public interface EventHandler<T extends Event> {
	void handle(T event);
}
