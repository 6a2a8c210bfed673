/*
 * Runs a callback on its own daemon Timer at a fixed interval until stopped. The worker uses it to
 * recheck its stored clock time.
 */
package kd.bos.id;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

class IDWorkerClockChecker {

	@FunctionalInterface
	interface ClockCheckCallBack {
		void call();
	}
	
	private Timer timer = new Timer(true);
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	private ClockCheckCallBack checkCB;
	public IDWorkerClockChecker(int workderId, ClockCheckCallBack checkCB) {
		this.checkCB = checkCB;
	}
	
	/**
	 * Schedules the clock check callback on a daemon Timer at a fixed interval.
	 */
	public IDWorkerClockChecker start(long updateClockInterval) {
		// The first run comes one interval after start. Timer.schedule throws
		// IllegalArgumentException for an interval of zero or less.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkCB.call();
			}
		}, updateClockInterval, updateClockInterval);
		return this;
	}
	
	/**
	 * Stops the timer.
	 */
	public void stop() {
		this.stopped.set(true);
		if(timer != null) {
			timer.cancel();
			// Nulling the timer makes a second stop do nothing.
			timer = null;
		}
	}
}
