/*
 * Runs submitted callables one at a time on its own thread in the DEBUG thread group, tagged with
 * a debug id and thread type. submit either runs the task inline when called from that thread, or
 * appends it to taskList and wakes the worker. The worker blocks in pollFirstTask until a task
 * arrives and keeps busy set while the task runs. terminaled, taskList and busy are shared between
 * callers and the worker, and taskListLock guards the list and the change of the terminal flag.
 * close flags termination, cancels whatever is still queued and interrupts the worker so that its
 * wait ends.
 */
package kd.bos.script.jsengine.debug;

import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.script.ScriptException;
import kd.bos.script.debug.CallableWithInfo;
import kd.bos.script.debug.DebugThreadType;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.resource.Resources;

class AbstractDebugThread implements AutoCloseable {

	private final String debugId;
	private final DebugThreadType threadType;
	private final boolean cmdType;
	private volatile boolean terminaled = false;

	private Thread debugThread;
	protected final LinkedList<FutureCallable<?>> taskList = new LinkedList<>();
	protected final Object taskListLock = new Object();
	/**
	 * True from the moment a task is taken until its run ends. The finally block resets it even
	 * when a cancelled task is skipped. DebugMainThread polls it from other threads.
	 */
	protected volatile boolean busy = false;

	private Runnable runnable = ThreadLifeCycleManager.wrapRunnable(new Runnable() {

		public void run() {
			// Binds the debug id and type to the worker before any task runs, so tasks can read
			// them through DebugIdThread.
			DebugIdThread.set(debugId, threadType);
			Thread.currentThread().setName(Resources.getString("调试", "AbstractDebugThread_0", "bos-serverscript") + threadType + "-" + debugId);
			while (!terminaled) {
				try {
					FutureTask<?> ft = pollFirstTask();
					if (ft.isCancelled() || ft.isDone()) {
						continue;
					}
					// Checked again after the possibly long wait: a task taken after close() is
					// cancelled instead of run.
					if (terminaled) {
						ft.cancel(true);
						break;
					}
					if (cmdType) {
						KDebugLog.info(threadType + " runnable-run: " + ft);
					} else {
						KDebugLog.info("runnable-run: " + ft);
					}
					ft.run();
				} catch (InterruptedException e) {
					// interrupted by close(): leave the loop
					return;
				} catch (Exception e) {
					throw new RuntimeException(e);
				} finally {
					busy = false;
				}
			}
		}

		private FutureTask<?> pollFirstTask() throws InterruptedException {
			FutureTask<?> ft;
			synchronized (taskListLock) {
				// The loop guards against spurious wakeups. An interrupt from close() surfaces
				// here as InterruptedException, and the run loop returns on it.
				while ((ft = taskList.pollFirst()) == null) {
					taskListLock.wait();
				}
				busy = true;
			}
			return ft;
		}
	});

	protected AbstractDebugThread(String debugId, DebugThreadType threadType) {
		this.debugId = debugId;
		this.threadType = threadType;
		this.cmdType = threadType == DebugThreadType.cmd;
		start();
	}

	private void start() {
		debugThread = new Thread(DebugIdThread.debugThreadGroup, runnable);
		debugThread.start();
	}

	public <T> Future<T> submit(CallableWithInfo<T> callable, boolean inspect) throws ScriptException {
		try {
			checkTerminaled();
			FutureCallable<T> ft = new FutureCallable<>(callable);
			// A call from the worker itself runs inline, because queuing it would leave it behind
			// the task the worker is running now.
			if (callBySelfThread()) {
				if (cmdType) {
					KDebugLog.info(threadType + " submit-run inspect=" + inspect + ": " + callable);
				} else {
					KDebugLog.info("submit-run inspect=" + inspect + ": " + callable);
				}
				ft.run();
			} else {
				if (cmdType) {
					KDebugLog.info(threadType + " submit-put inspect=" + inspect + ": " + callable);
				} else {
					KDebugLog.info("submit-put inspect=" + inspect + ": " + callable);
				}
				synchronized (taskListLock) {
					// Checked again under the lock because close() may have cleared the list since
					// the first check, and a task added after that would never be run.
					checkTerminaled();
					taskList.add(ft);
					taskListLock.notifyAll();
				}
			}
			return ft;
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	protected boolean callBySelfThread() {
		return Thread.currentThread() == debugThread;
	}

	protected void checkTerminaled() {
		if (terminaled) {
			throw new IllegalStateException(Thread.currentThread() + Resources.getString("调试线程已停止。", "AbstractDebugThread_1", "bos-serverscript"));
		}
	}

	protected boolean isTerminaled() {
		return terminaled;
	}

	@Override
	public void close() throws ScriptException {
		try {
			if (debugThread != null) {
				KDebugLog.info(threadType + " close...");
				// The flag and the cancellation share the lock with submit, so no task can be
				// added between them.
				synchronized (taskListLock) {
					this.terminaled = true;
					for (FutureCallable<?> queued : taskList) {
						queued.cancel(true);
					}
					taskList.clear();
				}
				debugThread.interrupt();
				// Drops the worker's DebugIdThread entry. debugThread is then nulled, so a second
				// close() does nothing.
				DebugIdThread.remove(debugThread);
				debugThread = null;
			}
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

}
