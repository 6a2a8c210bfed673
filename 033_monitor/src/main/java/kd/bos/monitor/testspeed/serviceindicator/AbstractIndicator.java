/*
 * Runs a health probe asynchronously and keeps a running average of how long it takes. touch
 * raises the pending count and schedules doTest on one daemon thread after 1 ms. It then stores a
 * new average when doTest returns true, or folds in 100000 ms when doTest throws, and always
 * lowers the count. Subclasses read getAvgMs and count to pick a health level.
 */
package kd.bos.monitor.testspeed.serviceindicator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.monitor.LimitQueue;
import kd.bos.mservice.monitor.items.Indicator;

/**
 * 后台心跳内容定义。
 * 
 */
public abstract class AbstractIndicator implements Indicator {
	/**
	 * Holds averages, not raw times: each entry is the running average after one more run.
	 */
	private LimitQueue<Double> cacheStatus = new LimitQueue<Double>(20);
	protected AtomicInteger count = new AtomicInteger(0);

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
		Thread thread = new Thread(r);
		thread.setName(this.getClass().getSimpleName() + "Scheduled-%d");
		thread.setDaemon(true);
		return thread;
	});

	protected int getAvgMs() {
		// With nothing recorded yet the average reads as 0, which subclasses treat as the best
		// level.
		Double preindicator = cacheStatus.getLast();
		if (preindicator == null) {
			return 0;
		}
		return preindicator.intValue();
	}

	public void touch() {
		try {
			count.incrementAndGet();

			scheduler.schedule(() -> {
				long begin = System.currentTimeMillis();
				try {
					if (doTest()) {
						cacheStatus.offer(getOfferVal(System.currentTimeMillis() - begin));
					}
				} catch (Exception e) {
					cacheStatus.offer(getOfferVal(100000));
				} finally {
					count.decrementAndGet();
				}
			}, 1, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}
	}

	/**
	 * @return false when the run was skipped, which records no time
	 */
	public abstract boolean doTest();

	/**
	 * Running average weighted by the queue size, e.g. size 2, last 100, t 400 gives (100*2+400)/3
	 * = 200.
	 */
	private double getOfferVal(final long t) {
		int itemsize = cacheStatus.size();
		if (itemsize == 0) {
			return t;
		}
		double preindicator = cacheStatus.getLast();
		return (preindicator * itemsize + t) / (itemsize + 1);
	}

	@Override
	public boolean canResponse() {
		return true;
	}

}
