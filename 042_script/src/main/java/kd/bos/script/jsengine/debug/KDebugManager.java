/*
 * Registers one debug manager per debug session id so a command thread can find the manager that a
 * script-running thread creates, and holds per-session state in a DebugCache. The constructor
 * registers the manager and wakes any thread blocked in waitForDebugManager. Work for a session
 * runs on its own main or command thread, and the step-back queue passes debug results between
 * threads. bootDebug starts the debug executor once, and takeDebugResult reads its results until
 * execution is marked terminated. Removal or eviction from the holder triggers clearDebugResource,
 * which closes the session's cache and clears its debugger and executors.
 */
package kd.bos.script.jsengine.debug;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.debug.CallableWithInfo;
import kd.bos.script.debug.DebugCache;
import kd.bos.script.debug.DebugConfig;
import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugParameter;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.debug.DebugStepBack;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KContextFactory;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.objects.KConsoleObject;
import kd.bos.script.jsengine.objects.LogMessage;
import kd.bos.script.log.KScriptLogable;
import kd.bos.script.util.ScriptLookup;
import kd.bos.util.DisCardUtil;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.Scriptable;

public class KDebugManager implements DebugManager, KScriptLogable {
	/**
	 * Monitor that guards registration and waiting; setDebugManager notifies on it after each put.
	 */
	private static final Object dmPutLock = new byte[0];

	/**
	 * Blocks until a manager is registered under debugId, waiting on dmPutLock in slices of at
	 * most 600000 ms (ten minutes). The lookup is repeated after each wake-up, so spurious or
	 * unrelated notifications just loop. The timeout is checked against the first call's start
	 * time, so total waiting is capped near ten minutes, not per slice.
	 */
	public static DebugManager waitForDebugManager(String debugId) throws InterruptedException {
		DebugConfig.checkDebugEnabled();
		DebugManager dm = null;
		long ts = System.currentTimeMillis();
		while (dm == null) {
			synchronized (dmPutLock) {
				dm = getDebugManager(debugId);
				if (dm == null) {
					dmPutLock.wait(600000);
				}
			}
			if (dm == null) {
				dm = getDebugManager(debugId);
				if (dm == null && System.currentTimeMillis() - ts >= 600000) {
					throw new RuntimeException(
							Resources.getString("cmd调试线程等待main请求线程超时。(debugId=", "KDebugManager_0",
									"bos-serverscript", new Object[0])
									+ debugId + ")");
				}
			}
		}
		return dm;
	}

	public static DebugManager getDebugManager(String debugId) {
		return debuggerHolder.asMap().get(debugId);
	}

	/**
	 * Putting and notifying under the same lock keeps a waiter from checking, missing the put, and
	 * then sleeping through the notification.
	 */
	private static void setDebugManager(String debugId, DebugManager dm) {
		synchronized (dmPutLock) {
			debuggerHolder.asMap().put(debugId, dm);
			dmPutLock.notifyAll();
		}
		KDebugLog.info("[DebugManager] put debugId=" + debugId);
	}

	/**
	 * Removal through the map view fires the removal listener with a non-REPLACED cause, so the
	 * session's cache, debugger and executors are also cleared.
	 */
	public static void removeDebugManager(String debugId) {
		debuggerHolder.asMap().remove(debugId);
		KDebugLog.info("[DebugManager] remove debugId=" + debugId);
	}

	/**
	 * Lazily creates one DebugMainThread per session with a check, lock, recheck on the session
	 * cache, so concurrent callers share a thread. The caller blocks on the returned future;
	 * interruption or a failure inside the task is wrapped in ScriptException.
	 */
	public static <T> T runAtDebugMainThread(String debugId, CallableWithInfo<T> callable, boolean inspect)
			throws ScriptException {
		DebugCache cache = getDebugCache(debugId);
		String key = "_inner_debug_main_thread";
		DebugMainThread dt = (DebugMainThread) cache.get(key);
		if (dt == null) {
			synchronized (cache) {
				dt = (DebugMainThread) cache.get(key);
				if (dt == null) {
					dt = new DebugMainThread(debugId);
					cache.set(key, dt);
				}
			}
		}
		try {
			return dt.submit(callable, inspect).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new ScriptException(e);
		}
	}

	/**
	 * Same lazy per-session creation as runAtDebugMainThread, but for the command thread, and the
	 * submit flag is always false.
	 */
	public static <T> T runAtDebugCmdThread(String debugId, CallableWithInfo<T> callable) throws ScriptException {
		DebugCache cache = getDebugCache(debugId);
		String key = "_inner_debug_cmd_thread";
		DebugCmdThread dt = (DebugCmdThread) cache.get(key);
		if (dt == null) {
			synchronized (cache) {
				dt = (DebugCmdThread) cache.get(key);
				if (dt == null) {
					dt = new DebugCmdThread(debugId);
					cache.set(key, dt);
				}
			}
		}
		try {
			return dt.submit(callable, false).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new ScriptException(e);
		}
	}

	/**
	 * Returns null if no task has yet run on this session's main thread, since it does not create
	 * one.
	 */
	public static DebugMainThread getDebugMainThread(String debugId) {
		DebugCache debugCache = getDebugCache(debugId);
		return (DebugMainThread) debugCache.get("_inner_debug_main_thread");
	}

	/**
	 * Creates the session cache on first use; the recheck under the map lock keeps two threads
	 * from installing different caches for one id.
	 */
	public static DebugCache getDebugCache(String debugId) {
		DebugCache dc = cacheMap.get(debugId);
		if (dc == null) {
			synchronized (cacheMap) {
				dc = cacheMap.get(debugId);
				if (dc == null) {
					dc = new KDebugCache();
					cacheMap.put(debugId, dc);
				}
			}
		}
		return dc;
	}

	/**
	 * One step-back queue per debug id, kept in the session cache, so a manager that replaces
	 * another with the same id reads the same queue of results.
	 */
	private static DebugStepBack getOrCreateDebugStepBack(String debugId) {
		DebugCache cache = getDebugCache(debugId);
		String key = "_inner_debug_step_back";
		DebugStepBack ret = (DebugStepBack) cache.get(key);
		if (ret == null) {
			synchronized (cache) {
				ret = (DebugStepBack) cache.get(key);
				if (ret == null) {
					ret = new QueueDebugCallBack();
					cache.set(key, ret);
				}
			}
		}
		return ret;
	}

	/**
	 * Removes and closes the session cache first; if close throws, the exception is rethrown
	 * unchecked and the debugger and script executors are not cleared.
	 */
	private static void clearDebugResource(KDebugManager dm) {
		if (dm != null) {
			DebugCache dc = cacheMap.remove(dm.debugId);
			if (dc != null) {
				try {
					dc.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			if (dm.debugCommander != null) {
				dm.debugCommander.clearDebug();
			}
			ScriptExecutorFactory.removeScriptExecutorByDebug(dm.debugId);
		}
	}

	/**
	 * Per-session caches keyed by debug id, kept separately from the manager holder.
	 */
	private static final Map<String, DebugCache> cacheMap = new ConcurrentHashMap<>();
	/**
	 * A session is dropped 20 minutes after last access, or when more than 100 are held. Any
	 * removal, explicit or by eviction, clears its resources; a replacement clears only the old
	 * manager's debugger. Only asMap() is used, so the loader is never called.
	 */
	private static final LoadingCache<String, DebugManager> debuggerHolder = CacheBuilder.newBuilder()
			.concurrencyLevel(8).expireAfterAccess(20L, TimeUnit.MINUTES).initialCapacity(10).maximumSize(100L)
			.recordStats()
			.removalListener(new RemovalListener<String, DebugManager>() {
				public void onRemoval(RemovalNotification<String, DebugManager> notification) {
					// The cast holds because setDebugManager is only called from the constructor
					// with this.
					// A replaced manager shares its debug cache and threads with the new one, so only
					// its own debugger is cleared.
					KDebugManager old = (KDebugManager) notification.getValue();
					// On replacement the session cache and threads stay in use by the new manager,
					// so a full clear would break it.
					if (notification.getCause() != RemovalCause.REPLACED) {
						KDebugManager.clearDebugResource(old);
					} else if (old != null && old.debugCommander != null) {
						old.debugCommander.clearDebug();
					}
					KDebugLog.info("[DebugManager] " + notification.getKey() + " was removed, cause is "
							+ notification.getCause() + ".");
				}
			}).build(new CacheLoader<String, DebugManager>() {
				public DebugManager load(String key) throws ScriptException {
					return null;
				}
			});
	/**
	 * Set once by bootDebug; volatile so other threads see the booted state.
	 */
	private volatile boolean debugBooted;
	private String debugId;
	private KExecutor executor;
	private KDebugExecutor de;
	private DebugStepBack dcb;
	private DIM dim;
	private String curScriptName;
	private KBreakPoints breakPoints;
	private Map<String, Set<String>> watchMap;
	private boolean ignoreSystemScripts;
	private KDebugger debugCommander;
	/**
	 * Counted down by stopped() and awaited by waitForStop(); replaced on each resetForNextExecute
	 * because a latch cannot be reset.
	 */
	private CountDownLatch cdCompleted;
	/**
	 * Set by terminal(), which bootDebug passes to the executor as its end callback;
	 * takeDebugResult polls it to stop waiting.
	 */
	private volatile boolean terminaled;
	private AtomicBoolean startupFlag;
	/**
	 * Shared with the DIM instance, so both skip setters take effect there directly.
	 */
	private AtomicBoolean skipAllBreakpointsFlag;

	/**
	 * A null or empty id becomes a random UUID. Registration comes last, after the step-back queue
	 * and DIM are set up, so a thread woken in waitForDebugManager gets a fully built manager.
	 */
	public KDebugManager(String debugId, KExecutor executor) {
		this.debugBooted = false;
		this.breakPoints = new KBreakPoints();
		this.watchMap = new ConcurrentHashMap<>();
		this.ignoreSystemScripts = false;
		this.cdCompleted = new CountDownLatch(1);
		this.terminaled = false;

		this.startupFlag = new AtomicBoolean(false);

		this.skipAllBreakpointsFlag = new AtomicBoolean(false);
		if ((debugId == null) || (debugId.length() == 0)) {
			debugId = UUID.randomUUID().toString();
		}
		this.debugId = debugId;
		this.executor = executor;
		this.dcb = getOrCreateDebugStepBack(debugId);
		KDebugLog.info("attach debug");
		this.dim = new DIM(this.skipAllBreakpointsFlag);
		this.dim.attachTo(KContextFactory.getGlobal());
		this.dim.setScopeProvider(new KScopeProvider() {
			public Scriptable getScope() {
				return ((KContext) executor.getContext()).getScope();
			}
		});
		setDebugManager(debugId, this);
	}

	/**
	 * Allowed once per manager; a second call throws. Watches registered for the script before
	 * boot are copied into the executor as an array. The first boot passes ignoreSystemScripts as
	 * false; it is then true for any later reads.
	 */
	public synchronized void bootDebug(ScriptInfo scriptInfo, ScriptLookup scriptLookup) {
		if (this.debugBooted) {
			throw new IllegalStateException(Resources.getString("已启动调试模式，不可重复启动。",
					"KDebugManager_1", "bos-serverscript", new Object[0]));
		}
		this.debugBooted = true;
		this.de = new KDebugExecutor(this.debugId, scriptLookup, this.dcb);
		this.curScriptName = scriptInfo.getName();
		DebugParameter debugParam = new DebugParameter();
		this.watchMap.putIfAbsent(scriptInfo.getName(), new HashSet<>());
		Set<String> watches = this.watchMap.get(scriptInfo.getName());
		this.de.start(this, null, scriptInfo, debugParam, watches.toArray(new String[watches.size()]),
				this.ignoreSystemScripts, this.executor, () -> terminal());
		if (!this.ignoreSystemScripts) {
			this.ignoreSystemScripts = true;
		}
	}

	public void resetForNextExecute() {
		this.terminaled = false;
		this.cdCompleted = new CountDownLatch(1);
	}

	public DebugExecutor getDebugExecutor() {
		return this.de;
	}

	/**
	 * With waitFor false, returns null when the queue is empty. Otherwise it polls every 50 ms
	 * until a result appears or execution terminates, possibly returning null. A running result is
	 * removed only if it is still at the head. A non-running result is held while later results
	 * are drained: for queued [stopped, stopped, running], the running one is returned. If the
	 * queue empties and execution has terminated, the last held result is returned.
	 */
	DebugResult takeDebugResult(boolean waitFor) {
		DebugResult ret = this.dcb.peek();
		if (ret == null && !waitFor) {
			return null;
		}
		while (ret == null) {
			try {
				ret = this.dcb.poll(50L, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				DisCardUtil.discard();
			}
			if (this.terminaled) {
				return ret;
			}
		}
		boolean isRunning = ret.isRunning();
		if (isRunning) {
			// Another reader may already have taken this result, so only remove it if it is still
			// the head.
			if (this.dcb.peek() == ret) {
				this.dcb.take();
			}
			return ret;
		}
		// drop non-running results until a running one arrives or execution terminates
		DebugResult next = null;
		while (true) {
			next = this.dcb.peek();
			if (next != null) {
				this.dcb.take();
				if (!next.isRunning()) {
					continue;
				}
				ret = next;
			} else if (!this.terminaled) {
				trySleepAndIgnoredException(100L);
				continue;
			}
			return ret;
		}
	}

	private void trySleepAndIgnoredException(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public DIM getDIM() {
		return this.dim;
	}

	public void addBreakPoint(String scriptName, int... breakPointLines) {
		this.breakPoints.addBreakPoint(scriptName, breakPointLines);
	}

	public void removeBreakPoint(String scriptName, int... breakPointLines) {
		this.breakPoints.removeBreakPoint(scriptName, breakPointLines);
	}

	public void setBreakPoint(String scriptName, int... breakPointLines) {
		this.breakPoints.setBreakPoint(scriptName, breakPointLines);
	}

	public void clearBreakPoints(String scriptName) {
		this.breakPoints.clearBreakPoints(scriptName);
	}

	public void clearAllBreakPoints() {
		this.breakPoints.clearAllBreakPoints();
	}

	/**
	 * setSkipAllBreakpoints and skipAllBreakpoints set the same flag.
	 */
	public void setSkipAllBreakpoints(boolean skip) {
		this.skipAllBreakpointsFlag.set(skip);
	}

	public void skipAllBreakpoints(boolean skip) {
		this.skipAllBreakpointsFlag.set(skip);
	}

	/**
	 * Watches are always stored per script, but pushed to the running executor only when they
	 * belong to the script being debugged.
	 */
	public void addWatch(String scriptName, String expression) {
		this.watchMap.putIfAbsent(scriptName, new HashSet<>());
		this.watchMap.get(scriptName).add(expression);
		if ((this.de != null) && (scriptName.equals(this.curScriptName))) {
			this.de.addWatch(expression);
		}
	}

	public void removeWatch(String scriptName, String expression) {
		Set<String> set = this.watchMap.get(scriptName);
		if (set != null) {
			set.remove(expression);
		}
		if ((this.de != null) && (scriptName.equals(this.curScriptName))) {
			this.de.removeWatch(expression);
		}
	}

	public void clearWatches(String scriptName) {
		this.watchMap.remove(scriptName);
		if ((this.de != null) && (scriptName.equals(this.curScriptName))) {
			this.de.clearWatches();
		}
	}

	public void clearAllWatches() {
		this.watchMap.clear();
		if (this.de != null) {
			this.de.clearWatches();
		}
	}

	public void setDebugCommander(KDebugger debugger) {
		this.debugCommander = debugger;
	}

	public ScriptExecutor getScriptExecutor() {
		return this.executor;
	}

	public boolean isDebugBooted() {
		return this.debugBooted;
	}

	/**
	 * start and startup both mark the manager as started and differ only in the flag passed to
	 * debugStepStart.
	 */
	public void start() {
		this.startupFlag.set(true);
		this.executor.debugStepStart(false);
	}

	public void startup() {
		this.startupFlag.set(true);
		this.executor.debugStepStart(true);
	}

	/**
	 * Re-executes the given scripts on the session's debug main thread; failures are not thrown to
	 * the caller but handed to KDebugUtil.handleException.
	 */
	public void updateScriptInfo(ScriptInfo... scriptInfos) {
		Callable<Object> execScript = new Callable<Object>() {
			public Object call() throws ScriptException {
				try {
					KDebugManager.this.executor.exec(scriptInfos);
				} catch (Exception e) {
					if ((e instanceof ScriptException)) {
						throw ((ScriptException) e);
					}
					throw new ScriptException(e);
				}
				return null;
			}
		};
		try {
			DebugManager.runAtDebugMainThread(this.debugId, execScript, () -> "re-evaluate script content");
		} catch (Exception e) {
			KDebugUtil.handleException(e);
		}
	}

	/**
	 * Before bootDebug there is no executor, so the result carries only the debug id.
	 */
	public DebugResult startupThenGet() {
		startup();
		if (this.de == null) {
			DebugResult result = new DebugResult();
			result.setDebugId(this.debugId);
			return result;
		}
		return this.de.getAtBreakPoint(true);
	}

	public void stopped() {
		this.cdCompleted.countDown();
	}

	/**
	 * Waits at most the current context's debug timeout; on timeout or interruption it returns
	 * without signalling either case.
	 */
	public void waitForStop() {
		try {
			this.cdCompleted.await(KContext.get().getDebugTimeout(), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			DisCardUtil.discard();
		}
	}

	public boolean isTerminaled() {
		return this.terminaled;
	}

	public void terminal() {
		this.terminaled = true;
	}

	public boolean isStarted() {
		return this.startupFlag.get();
	}

	public DIM.SourceInfo getCurrentSourceInfo() {
		return this.debugCommander == null ? null : this.debugCommander.getCurrentSourceInfo();
	}

	public KBreakPoints getBreakPoints() {
		return this.breakPoints;
	}

	/**
	 * Reads the messages from the console object bound in the executor's context, which must be a
	 * KConsoleObject.
	 */
	public List<LogMessage> getLogMessages() {
		KConsoleObject console = (KConsoleObject) this.executor.getContext().get("console");

		return console.getLogMessages();
	}
}
