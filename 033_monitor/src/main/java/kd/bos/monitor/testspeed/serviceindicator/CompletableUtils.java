/*
 * Races a timed task against a timer. runAsyc runs the runnable through supplyAsync and measures
 * its elapsed milliseconds. failAfter returns a future that the single daemon scheduler completes
 * with a TimeoutException after the given duration. anyOf returns whichever finishes first, and a
 * late task is left running, not cancelled.
 */
package kd.bos.monitor.testspeed.serviceindicator;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

public class CompletableUtils {

	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
		Thread thread = new Thread(r);
		thread.setName("failAfter-%d");
		thread.setDaemon(true);
		return thread;
	});

	private static <T> CompletableFuture<T> failAfter(Duration duration) {
		final CompletableFuture<T> promise = new CompletableFuture<>();

		scheduler.schedule(() -> {
			// The message shows whole seconds only, from getSeconds.
			final TimeoutException ex = new TimeoutException("timeout after " + duration.getSeconds() + "s");
			return promise.completeExceptionally(ex);
		}, duration.toMillis(), TimeUnit.MILLISECONDS);

		return promise;
	}

	/**
	 * 通过supplyAsync与failAfter CompletableFuture的anyOf方法完成
	 * 
	 * @param runner
	 * @param timeSecond
	 * @return the elapsed milliseconds, or the TimeoutException when the timeout comes first
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public static Object runAsyc(Runnable runner, int timeSecond) throws InterruptedException, ExecutionException {

		Supplier<Long> supplier = () -> {
			long time = System.currentTimeMillis();
			runner.run();
			return System.currentTimeMillis() - time;
		};
		CompletableFuture<Long> taskFuture = CompletableFuture.supplyAsync(supplier);

		CompletableFuture<Object> timeoutFuture = failAfter(Duration.ofSeconds(timeSecond))
				.exceptionally(timeout -> timeout);

		return CompletableFuture.anyOf(taskFuture, timeoutFuture).get();
	}

	public static void main(String[] args) {
		try {
			// Parks 2 s against a 5 s limit, so it prints about 2000; 2*1000*1000*1000 still fits
			// in an int.
			System.out.println(runAsyc(() -> LockSupport.parkNanos(2 * 1000 * 1000 * 1000), 5));
			// Parks 120 s against 10 s and prints the TimeoutException; the long literal is needed
			// because 120e9 overflows int.
			System.out.println(runAsyc(() -> LockSupport.parkNanos(120L * 1000 * 1000 * 1000), 10));
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

}
