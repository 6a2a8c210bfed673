package kd.bos.algo.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools of the engine: daemon threads named Algo-name-n, started on demand up to max and
 * ended after a minute idle; a task beyond max is rejected.
 */
public class AlgoExecutors {

	private AlgoExecutors() {
	}

	public static ExecutorService newCachedThreadPool(int coreSize, int maxSize, String name) {
		AtomicInteger seq = new AtomicInteger();
		ThreadPoolExecutor pool = new ThreadPoolExecutor(coreSize, Math.max(coreSize, maxSize), 60, TimeUnit.SECONDS,
				new SynchronousQueue<>(), r -> {
					Thread t = new Thread(r, "Algo-" + name + "-" + seq.incrementAndGet());
					t.setDaemon(true);
					return t;
				});
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}
}
