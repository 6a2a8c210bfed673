/*
 * Runs JavaScript through a KContext that begin() opens once and end() closes. exec, execName,
 * call and validate all require begin() first. exec evaluates each ScriptInfo in order in the
 * shared scope, wraps the run in context onStart/onStop and listener callbacks, and converts the
 * last evaluated value to a Java object. When a debugger is attached via attachDebug, two latches
 * coordinate it: debugStepStart releases the first debuggable script to the debugger, and its
 * caller can wait until execution is under way. Failures are logged, passed to listeners and
 * context.onError, and rethrown unchecked when onError returns a Throwable.
 */
package kd.bos.script.jsengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.script.Initializer;
import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptInfo;
import kd.bos.script.ScriptValidateResult;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.script.jsengine.mate.KContextEnv;
import kd.bos.script.log.KScriptLogable;
import kd.bos.script.util.ScriptLookup;
import kd.bos.script.util.SimpleScriptInfo;
import kd.bos.util.ThreadLocals;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.KVMBridge;
import org.mozilla.javascript.ScriptableObject;

public class KExecutor implements ScriptExecutor, KScriptLogable {

	/**
	 * One shared closer whose close() calls KContextEnv.exit(), the same action as exit().
	 */
	private static final AutoCloseable autoCloseable = () -> KContextEnv.exit();
	private static final ThreadLocal<AutoCloseable> thAutoCloseable = ThreadLocals
			.create(() -> autoCloseable);

	private ClassLoader classLoader;
	private boolean safeModel;

	/**
	 * Volatile because debugStepStart polls this field from another thread until begin() assigns
	 * it.
	 */
	private volatile KContext context;
	private Initializer si;
	/**
	 * Set once by begin() and never cleared, so an executor can begin only once; end() does
	 * nothing before begin().
	 */
	private AtomicBoolean begined = new AtomicBoolean(false);
	private List<KExecutorListener> listeners = new ArrayList<KExecutorListener>();

	private KDebugManager dm = null;
	/**
	 * Released by debugStepStart; exec waits on it, up to the context's debug timeout, before
	 * booting the debugger.
	 */
	private CountDownLatch cdDebugStepStart = new CountDownLatch(1);
	/**
	 * Created only by debugStepStart(true); exec counts it down once a debuggable script runs or
	 * the run ends, which unblocks that caller.
	 */
	private volatile CountDownLatch cdWaitForDebugStepStartted = null;

	public KExecutor(ClassLoader classLoader, boolean safeModel) {
		this.classLoader = classLoader;
		this.safeModel = safeModel;
		// Reading the thread-local makes the constructing thread hold the shared closer.
		thAutoCloseable.get();
	}

	public void init(Initializer si) {
		this.si = si;
	}

	public void addExecutorListener(KExecutorListener l) {
		listeners.add(l);
	}

	public boolean removeExecutorListener(KExecutorListener l) {
		return listeners.remove(l);
	}

	@Override
	public void begin() {
		if (!begined.compareAndSet(false, true))
			throw new IllegalStateException(Resources.getString(
					"不能重复begin", "KExecutor_0", "bos-serverscript"));

		ScriptExecutorFactory.setCurrentScriptExecutor(this);
		context = KContext.begin(classLoader, safeModel, si);

	}

	private void checkBegin() {
		if (!begined.get())
			throw new IllegalStateException(
					Resources.getString("尚未执行begin(执行步骤：begin--> exec/call -->end)。", "KExecutor_1", "bos-serverscript"));
	}

	@Override
	public <T> T exec(String... scripts) {
		List<ScriptInfo> all = new ArrayList<ScriptInfo>();
		if (scripts != null) {
			int i = 0;
			for (String script : scripts) {
				// Names are numbered from 1, so three scripts get indexes 1, 2 and 3.
				all.add(new SimpleScriptInfo(++i, script));
			}
		}

		return exec(all.toArray(new ScriptInfo[all.size()]));

	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T exec(ScriptInfo... scriptInfos) {
		List<ScriptInfo> all = new ArrayList<ScriptInfo>();
		if (scriptInfos != null) {
			all.addAll(Arrays.asList(scriptInfos));
		}
		// An empty or null input returns null before checkBegin, so it is allowed even before
		// begin().
		if (all.size() == 0) {
			return null;
		}

		Object ret = null;
		String script = null;

		checkBegin();

		try {
			context.onStart();
			fireOnStart();

			for (ScriptInfo scriptInfo : all) {
				// Null entries and entries without content are skipped and fire no onExecuted.
				if (scriptInfo == null || scriptInfo.getContent() == null) {
					continue;
				}
				// The first debuggable script after attach is handed to the debugger instead of
				// being evaluated here, so it does not change ret.
				if (dm != null && scriptInfo.debugable() && !dm.isDebugBooted()) {
					if (!cdDebugStepStart.await(context.getDebugTimeout(), TimeUnit.MILLISECONDS)) {
						throw new RuntimeException("Wait for debugger start timeout.");
					}
					dm.bootDebug(scriptInfo, context.getScriptLookup());
				} else {
					try {
						// Later debuggable scripts reset the debugger and release any
						// debugStepStart waiter; other scripts run with debugging masked.
						if (scriptInfo.debugable() && dm != null) {
							dm.resetForNextExecute();
							if (cdWaitForDebugStepStartted != null
									&& cdWaitForDebugStepStartted.getCount() > 0) {
								cdWaitForDebugStepStartted.countDown();
							}
						} else {
							context.maskDebug(true);
						}
						script = scriptInfo.getContent();
						ret = context.evaluateString(context.getScope(), script, scriptInfo.getName(), 1,
								context.getSecurityDomain());

					} finally {
						// Mirrors the condition above, so the mask is cleared only where it was
						// set.
						if (!scriptInfo.debugable() || dm == null) {
							context.maskDebug(false);
						}
					}
				}

				fireOnExecuted(scriptInfo);
			}
		} catch (Throwable e) {
			// script holds the last content that reached evaluation, so it can be null or an
			// earlier script if the failure came before it.
			log.error("script exec error: " + e.getMessage() + "\nscript:" + script, e);
			fireOnError(e);
			try {
				// onError may return a Throwable to rethrow: an Error is thrown as is and anything
				// else is wrapped. Any other return value becomes the result. The catches below
				// also surface exceptions thrown by onError itself as unchecked.
				ret = context.onError(e);
				if (ret instanceof Throwable) {
					if (ret instanceof Error) {
						throw (Error) ret;
					} else {
						throw KRuntime.wrapRuntimeException((Throwable) ret);
					}
				}
			} catch (Error t) {
				throw t;
			} catch (Throwable t) {
				throw KRuntime.wrapRuntimeException(t);
			}

		} finally {
			// Released on every exit path so a debugStepStart(true) caller is not left waiting for
			// the full timeout.
			if (cdWaitForDebugStepStartted != null && cdWaitForDebugStepStartted.getCount() > 0) {
				cdWaitForDebugStepStartted.countDown();
			}

			fireOnStop();
			context.onStop();
		}

		ret = KJsType.js2java(ret);

		return (T) ret;
	}

	@Override
	public <T> T execName(String... scriptNames) {

		List<ScriptInfo> all = new ArrayList<ScriptInfo>();
		// Every name is resolved before anything runs, so one unknown name aborts the whole batch.
		if (scriptNames != null && scriptNames.length > 0) {
			checkBegin();
			ScriptLookup lookup = context.getScriptLookup();
			for (String scriptName : scriptNames) {
				ScriptInfo info = lookup.lookup(scriptName);
				if (info == null) {
					throw new ScriptException("Script not found: " + scriptName);
				}
				all.add(info);
			}
		}
		return exec(all.toArray(new ScriptInfo[all.size()]));
	}

	@Override
	public <T> T call(String name, Object... args) {
		checkBegin();

		// For "a.b.f", "a" is read from the scope, "b" from a, and f is then called on b; a null
		// link raises IllegalArgumentException. Unlike exec, call fires no listener or
		// onStart/onStop.
		int p = name.lastIndexOf('.');
		if (p != -1) {
			String objsName = name.substring(0, p);
			String funcName = name.substring(p + 1);

			ScriptableObject obj = null;
			int i = 0;
			for (String objName : objsName.split("\\.")) {
				if (i == 0) {
					obj = (ScriptableObject) context.getScope().get(objName);
				} else {
					obj = (ScriptableObject) obj.get(objName);
				}
				if (obj == null) {
					throw new IllegalArgumentException("Function " + name + " not found.");
				}
				i++;
			}

			Object ret = ScriptableObject.callMethod(obj, funcName, args == null ? new Object[0] : args);

			return (T) KJsType.js2java(ret);
		}

		// An undotted name must resolve to a ScriptFunction in the context.
		Object func = context.get(name);
		if (func instanceof ScriptFunction) {
			return (T) KJsType.js2java(((ScriptFunction) func).call(args));
		}
		throw new IllegalArgumentException("Function " + name + " not found.");
	}


	@Override
	public ScriptValidateResult validate(String script) {
		ScriptValidateResult ret = new ScriptValidateResult();
		checkBegin();

		try {

			context.onStart();
			fireOnStart();

			ScriptInfo scriptInfo = new SimpleScriptInfo(1, script);
			// Validation compiles without running; the flag is reset in the finally block.
			context.setValidateModel(true);
			context.compileString(scriptInfo.getContent(), scriptInfo.getName(), 1, context.getSecurityDomain());
			ret.setValid(true);
			fireOnExecuted(scriptInfo);
		} catch (Exception e) {
			log.error("script validate error: " + e.getMessage() + "\nscript:" + script, e);
			ret.setMessage(e.getMessage());
			ret.setValid(false);
			fireOnError(e);
			context.onError(e);// 不抛异常
		} finally {
			// Copies collected reporter messages into the result whether compilation succeeded or
			// failed.
			KErrorCollector rpt = (KErrorCollector) context.getErrorReporter();
			rpt.fillToScriptValidateResult(ret);
			context.setValidateModel(false);

			fireOnStop();
			context.onStop();
		}

		return ret;

	}

	@Override
	public void end() {
		if (!begined.get()) {
			return;
		}

		// Does nothing when the enter count is 0. At depth 1 it also terminates the debugger and
		// notifies listeners before the final context.end().
		final int c = KVMBridge.getEnterCount();
		if (c > 0) {
			if (c == 1) {
				if (dm != null) {
					dm.terminal();
				}
				onEndContext();

				// 只有在 退回初次进入栈 的情况下，才执行context的结束步骤。
				if (context != null) {
					context.end();
				}
			}
			// 每 end() 一次，减少进入栈深度一层。
			else {
				if (context != null) {
					context.end();
				}
			}
		}

	}

	@Override
	public ScriptContext getContext() {
		return context;
	}

	private void fireOnStart() {
		for (KExecutorListener l : listeners) {
			l.onStart();
		}
	}

	private void fireOnExecuted(ScriptInfo si) {
		for (KExecutorListener l : listeners) {
			l.onExecuted(si);
		}
	}

	private void fireOnError(Throwable e) {
		for (KExecutorListener l : listeners) {
			l.onError(e);
		}
	}

	private void fireOnStop() {
		for (KExecutorListener l : listeners) {
			l.onStop();
		}
	}

	private void onEndContext() {
		// Iterates over a copy so listeners can add or remove listeners during onEndContext
		// without a ConcurrentModificationException.
		for (KExecutorListener l : new ArrayList<KExecutorListener>(listeners)) {
			l.onEndContext();
		}
	}

	/**
	 * Only one debugger may be attached per executor.
	 */
	public DebugManager attachDebug(String debugId) {
		if (dm != null) {
			throw new IllegalStateException(
					Resources.getString("已attachDebug", "KExecutor_2", "bos-serverscript"));
		}
		return (dm = new KDebugManager(debugId, this));
	}

	public void debugStepStart(boolean waitForStartted) {
		if (waitForStartted) {
			cdWaitForDebugStepStartted = new CountDownLatch(1);
		}
		cdDebugStepStart.countDown();
		if (waitForStartted) {
			try {
				// The wait timeout comes from the context, so this polls every 100 ms until
				// begin() on the executing thread assigns it.
				while (this.context == null) {
					Thread.sleep(100);
				}
				if (!cdWaitForDebugStepStartted.await(context.getDebugTimeout(), TimeUnit.MILLISECONDS)) {
					throw new RuntimeException("Wait for debugger start timeout.");
				}
			} catch (InterruptedException e) {
				throw KRuntime.wrapRuntimeException(e);
			}
		}

	}

	@Override
	public void exit() {
		KContextEnv.exit();
	}

}
