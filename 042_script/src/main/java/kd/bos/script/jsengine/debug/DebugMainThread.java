/*
 * Extends the debug worker for the main script thread so that another thread can evaluate
 * something while the script sits paused. The paused thread waits on pauseLock inside pause(). A
 * cross-thread inspect submit puts its callable in inspectCall, wakes that thread, and then blocks
 * on the one-slot inspectCallResult queue. It stays blocked until inspect() has run the callable
 * on the paused thread and put the result back. resume() clears pausing and wakes the thread so
 * that pause() returns.
 */
package kd.bos.script.jsengine.debug;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.script.ScriptException;
import kd.bos.script.debug.CallableWithInfo;
import kd.bos.script.debug.DebugThreadType;
import kd.bos.script.jsengine.KContext;

public class DebugMainThread extends AbstractDebugThread {

	/**
	 * Completed once in the static block, so get() returns null at once. It is handed back for a
	 * null result, or when the worker stops being busy before pausing.
	 */
	private static final FutureTask<Object> nullFutureTask = new FutureTask<>(()->{return null;});
	static {
		nullFutureTask.run();
	}
	private static final Object NULL = new Object();

	private final Object pauseLock = new Object();
	private final AtomicBoolean pausing = new AtomicBoolean();

	private CallableWithInfo<?> inspectCall;
	private BlockingQueue<Object> inspectCallResult = new ArrayBlockingQueue<>(1);

	public DebugMainThread(String debugId) {
		super(debugId, DebugThreadType.main);
	}

	@Override
	public <T> Future<T> submit(CallableWithInfo<T> callable,boolean inspect) throws ScriptException {
		try {
			//只有在 inspect 为 true 并且是跨线程调用，才需要考虑调试器的暂停和恢复
			//在调试器暂停期间，需要插入跨线程调用
			if (!callBySelfThread() && inspect) {
				// While the worker is busy but not paused, this polls every 10 ms. If busy clears
				// first, the callable is never run.
				while (busy) {
					if (pausing.get()) {
						synchronized (pauseLock) {
							if (!pausing.get()) {
								continue;
							}
							this.inspectCall = callable;
							pauseLock.notifyAll();
						}
						Object ret = inspectCallResult.take();
						if(ret == NULL) {
							return (Future<T>)nullFutureTask;
						}
						// Wraps the stored result in a future that has already run. An Exception
						// is rethrown as is and any other Throwable is wrapped in an Exception, so
						// get() reports either as an ExecutionException.
						FutureTask<T> f = new FutureTask<>(() -> {
							if (ret instanceof Throwable) {
								if (ret instanceof Exception) {
									throw (Exception) ret;
								}
								throw new Exception((Throwable) ret);
							}
							return ret == null ? (T)NULL : (T)ret;
						});
						f.run();
						return f;
					} else {
						Thread.sleep(10);
					}
				}
				return (Future<T>)nullFutureTask;
			} else {
				return super.submit(callable, inspect);
			}
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	public void pause() throws InterruptedException {
		KDebugLog.info("pause");
		do {
			synchronized (pauseLock) {
				this.pausing.set(true);
				//默认最长暂停10分钟
				pauseLock.wait(600000);
				// Each wake-up that leaves pausing set, including one after an inspect, goes round
				// the loop and waits again. Only resume() clearing the flag or termination ends
				// the loop.
				if(isTerminaled()) {
					break;
				}else if (this.inspectCall != null) {
					inspect();
				}
			}
		} while (this.pausing.get());
		KDebugLog.info("pause-over");
	}

	public void resume() {
		KDebugLog.info("resume");
		synchronized (this.pauseLock) {
			this.pausing.set(false);
			pauseLock.notifyAll();
		}
	}
	
	private void inspect() throws InterruptedException {
		// Runs on the paused thread. A thrown exception becomes the result, and null is swapped
		// for NULL because the blocking queue rejects null elements.
		KContext.get().maskDebug(true);
		Object ret = null;
		try {
			KDebugLog.info("inspect-call: " + inspectCall);
			ret = inspectCall.call();
		} catch (Exception e) {
			ret = e;
		}finally {
			KDebugLog.info("inspect-result: " + ret );
			inspectCall = null;
			KContext.get().maskDebug(false);
			if (ret == null) {
				ret = NULL;
			}
			this.inspectCallResult.put(ret);
		}
	}

}
