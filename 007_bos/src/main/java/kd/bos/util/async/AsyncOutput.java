package kd.bos.util.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Hands events to a handler off the caller's thread: onEvent queues an event, and the output's
 * daemon threads pass what has queued up to the handler as lists (at most batchSize each). Once
 * the queue holds maxTotalQueueCount events, further events are dropped.
 */
public class AsyncOutput<T> {
	private static final Log log = LogFactory.getLog(AsyncOutput.class);
	private static final int BATCH_SIZE = 500;

	private final String name;
	private final Function<List<T>, Object> handler;
	private volatile LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();

	private AsyncOutput(String name, int threads, Function<List<T>, Object> handler) {
		this.name = name;
		this.handler = handler;
		for (int i = 0; i < threads; i++) {
			Thread t = new Thread(this::drain, name + "-" + i);
			t.setDaemon(true);
			t.start();
		}
	}

	public static <T> AsyncOutput<T> create(String name, int threads, Function<List<T>, Object> handler) {
		return new AsyncOutput<>(name, threads, handler);
	}

	public AsyncOutput<T> withMaxTotalQueueCount(int maxTotalQueueCount) {
		LinkedBlockingQueue<T> bounded = new LinkedBlockingQueue<>(maxTotalQueueCount);
		queue.drainTo(bounded, maxTotalQueueCount);
		queue = bounded;
		return this;
	}

	public void onEvent(T event) {
		if (!queue.offer(event)) {
			log.warn(name + " queue full, event dropped");
		}
	}

	private void drain() {
		while (true) {
			try {
				LinkedBlockingQueue<T> q = queue;
				T first = q.poll(1, TimeUnit.SECONDS);
				if (first == null) {
					continue;
				}
				List<T> batch = new ArrayList<>();
				batch.add(first);
				q.drainTo(batch, BATCH_SIZE - 1);
				handler.apply(batch);
			} catch (InterruptedException e) {
				return;
			} catch (Throwable e) {
				log.error(name + " handler failed", e);
			}
		}
	}
}
