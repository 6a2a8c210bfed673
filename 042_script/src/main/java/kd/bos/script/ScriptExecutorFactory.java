/*
 * Builds script executors and manages per-thread state: the executor bound to each thread, and the
 * thread's debug id and type kept through DebugIdThread. Only JavaScript can be created. It yields
 * a KExecutor on the thread's class loader, attached to the current debug session when debugging
 * is on. getOrCreate creates a new executor when the thread has none. Otherwise it returns a proxy
 * over the bound executor that defers its initializer to begin and ignores end, so the shared
 * executor stays open. The removal methods drop the executor and debug binding, either for the
 * current thread or by debug id through a per-thread callback.
 */
package kd.bos.script;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.script.debug.DebugConfig;
import kd.bos.script.debug.DebugThreadType;
import kd.bos.script.jsengine.KContextFactory;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.debug.DebugIdThread;
import kd.bos.script.util.ScriptType;
import kd.bos.script.util.ThreadLocalEx;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.KVMBridge;

@SuppressWarnings("unchecked")
public class ScriptExecutorFactory {
    
    /**
     * Per-thread executor binding; ThreadLocalEx also allows reading and removing entries by
     * thread, as the tracking and debug removal code do.
     */
    private static final ThreadLocalEx<ScriptExecutor> TH_SCRIPT_EXECUTOR = new ThreadLocalEx<>();
    private static final AtomicLong EXECUTOR_SEQ = new AtomicLong();

    private static final boolean USE_SEPARATED_CLASS_LOADER = false;

    static {
        // Engine context setup runs once when this class loads, before any executor is built.
        KContextFactory.init();

    }

    /**
     * Prefers the thread's context class loader and falls back to this class's own loader when the
     * thread has none.
     */
    private static ClassLoader getAppClassLoader() {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();

        return ccl == null ? ScriptExecutorFactory.class.getClassLoader() : ccl;
    }

    static ScriptExecutor create() {
        return create(false);
    }

    static ScriptExecutor create(boolean safeModel) {
        return create(ScriptType.JAVASCRIPT, safeModel);
    }

    static ScriptExecutor create(ScriptType type) {
        return create(type, false);
    }

    /**
     * @param safeModel 安全模式
     */
    static ScriptExecutor create(ScriptType type, boolean safeModel) {
        // A null type is treated as JavaScript, so create(null, b) behaves like create(b).
        if (type == null) {
            type = ScriptType.JAVASCRIPT;
        }

        switch (type) {
            case JAVASCRIPT:
                ScriptExecutor executor = new KExecutor(getAppClassLoader(), safeModel);
                return __onCreate(executor);

            default:
                throw new UnsupportedOperationException("Not supported: " + type);
        }

    }

    /**
     * Attaches the executor to a debug session only when debugging is enabled and the current
     * thread carries a debug id. The cast relies on the JavaScript branch, the only caller,
     * passing a KExecutor.
     */
    private static ScriptExecutor __onCreate(ScriptExecutor executor) {
        if (DebugConfig.isDebugEnabled()) {
            String debugId = DebugIdThread.getDebugId();
            if (debugId != null) {
                ((KExecutor) executor).attachDebug(debugId);
            }
        }
        return executor;
    }

    /**
     * 设置当前线程的debugId与type
     */
    public static void setupThreadDebug(String debugId, DebugThreadType threadType) {
        DebugIdThread.set(debugId, threadType);
    }

    /**
     * 清除当前线程的debugId
     *
     * @param debugId unused
     */
    public static void clearThreadDebug(String debugId) {
        // Clears the current thread's binding whatever id is passed.
        DebugIdThread.remove();
    }

    public static String getThreadDebugId() {
        return DebugIdThread.getDebugId();
    }

    public static DebugThreadType getDebugThreadType() {
        return DebugIdThread.getDebugThreadType();
    }

    public static ScriptExecutor getCurrentScriptExecutor() {
        return TH_SCRIPT_EXECUTOR.get();
    }

    public static void setCurrentScriptExecutor(ScriptExecutor executor) {
        TH_SCRIPT_EXECUTOR.set(executor);
    }

    /**
     * Clears the thread's executor and debug binding. When tracing is on, it first logs the
     * executor being removed, then lists each thread still holding one and marks whether it is
     * this thread or shares that executor.
     */
    public static void removeCurrentScriptExecutor() {
        if (ScriptTracker.on()) {
            Thread currentThread = Thread.currentThread();
            ScriptExecutor currentScriptExecutor = TH_SCRIPT_EXECUTOR.get();

            ScriptTracker.track("removeCurrentScriptExecutor currentThread=" + currentThread);
            ScriptTracker.track("removeCurrentScriptExecutor thScriptExecutor=#" + currentScriptExecutor);

            // Removal comes before the listing, so the logged count leaves out this thread's
            // entry.
            TH_SCRIPT_EXECUTOR.remove();
            DebugIdThread.remove();
            ScriptTracker
                    .track(Resources.getString("检查thScriptExecutor中ScriptExecutor线程对象(若无并发则应为0)=",
                            "ScriptExecutorFactory_0", BosServerScriptConstant.PROJECT_NAME, new Object[] {})
                            + TH_SCRIPT_EXECUTOR.keys().size());
            int i = 0;
            for (Thread t : TH_SCRIPT_EXECUTOR.keys()) {
                i++;
                ScriptTracker.track(i + " " + t + "=#" + TH_SCRIPT_EXECUTOR.get(t));
                ScriptTracker
                        .track(i + Resources.getString(" 同线程=", "ScriptExecutorFactory_1",
                                BosServerScriptConstant.PROJECT_NAME, new Object[] {}) + (currentThread == t));
                if (currentScriptExecutor != null)
                    ScriptTracker
                            .track(i + Resources.getString(" 同ScriptExecutor=", "ScriptExecutorFactory_2",
                                    BosServerScriptConstant.PROJECT_NAME, new Object[] {})
                                    + (TH_SCRIPT_EXECUTOR.get(t) == currentScriptExecutor));
            }
        } else {
            TH_SCRIPT_EXECUTOR.remove();
            DebugIdThread.remove();
        }
    }

    /**
     * The callback receives a thread, drops that thread's executor and passes it to
     * KVMBridge.doExist; it returns null because the callback must yield a value.
     */
    public static void removeScriptExecutorByDebug(String debugId) {

        DebugIdThread.remove(debugId, t -> {
            TH_SCRIPT_EXECUTOR.remove(t);
            KVMBridge.doExist(t);
            return null;
        });

    }

    /**
     * 获取当前线程的ScriptExecutor，若当前线程没有，则创建一个新的
     */
    static ScriptExecutor getOrCreate() {
        // With no bound executor, a fresh one is returned unwrapped; it is not bound to the thread
        // here.
        ScriptExecutor executor = getCurrentScriptExecutor();
        if (executor == null) {
            return create();
        }
        // The proxy implements the same interfaces as the bound executor, so callers use it like
        // the executor itself.
        return (ScriptExecutor) Proxy.newProxyInstance(ScriptExecutor.class.getClassLoader(),
                executor.getClass().getInterfaces(), new InvocationHandler() {

                    // Initializer held until begin; each proxy keeps its own.
                    private Initializer initializer;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        // init/begin/end/endAll of the shared executor are handled here, the rest is delegated
                        switch (methodName) {
                            case "init":
                                // Stores the initializer instead of running it; a second init
                                // before begin replaces the first.
                                initializer = (Initializer) args[0];
                                return null;
                            case "begin":
                                // Applies the stored initializer to the shared context once, then
                                // clears it so a repeated begin does nothing.
                                if (initializer != null) {
                                    initializer.init(executor.getContext());
                                    initializer = null;
                                }
                                return null;
                            // end and endAll are swallowed so the owner's executor stays usable;
                            // exit and every other method are forwarded.
                            case "end":
                                return null;
                            case "endAll":
                                return null;
                            default:
                                break;
                        }

                        try {
                            return method.invoke(executor, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so callers get the executor's own
                            // exception.
                            throw e.getCause();
                        }
                    }
                });
    }

}
