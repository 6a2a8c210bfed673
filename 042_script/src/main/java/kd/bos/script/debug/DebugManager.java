/*
 * Controls a script debug session. The static helpers find a session's manager, cache and main
 * thread by debug id, bind debug ids to threads and force a session to end. They also run work on
 * the session's command thread or main thread. The instance methods start the session, update its
 * scripts, and manage breakpoints, watches and log messages. Work sent to another thread is
 * wrapped in CallableWithInfo, so failures arrive as ScriptException and each task carries a
 * lazily built description.
 */
package kd.bos.script.debug;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.script.ScriptException;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.ScriptInfo;
import kd.bos.script.jsengine.debug.DebugMainThread;
import kd.bos.script.jsengine.debug.KDebugManager;
import kd.bos.script.jsengine.objects.LogMessage;
import kd.bos.util.DisCardUtil;

/**
 * 调试器执行控制
 *
 */
public interface DebugManager {

    /**
     * 将debugId、type存放在线程变量中
     */
    static void setupThreadDebug(String debugId, DebugThreadType type) {
        ScriptExecutorFactory.setupThreadDebug(debugId, type);
    }

    /**
     *
     * 获取debugManager
     *
     * @return DeBugManager
     */
    static DebugManager getDebugManager(String debugId) {
        return KDebugManager.getDebugManager(debugId);
    }

    /**
     *
     * 等待获取debugManager
     *
     * @return DeBugManager
     */
    static DebugManager waitForDebugManager(String debugId) throws InterruptedException {
        return KDebugManager.waitForDebugManager(debugId);
    }

    /**
     *
     * 获取DebugCache
     *
     * @return DebugCache
     */
    static DebugCache getDebugCache(String debugId) {
        return KDebugManager.getDebugCache(debugId);
    }

    /**
     *
     * 当前线程是否为调试主线程
     *
     * @return boolean
     */
    static boolean currentIsDebugMainThread() {
        // True only when the thread has a debug id and its type is main; a main type with no id
        // does not count.
        return ScriptExecutorFactory.getThreadDebugId() != null
                && ScriptExecutorFactory.getDebugThreadType() == DebugThreadType.main;
    }

    /**
     *
     * 调试是否存活
     *
     * @return boolean
     */
    static boolean keepAlive(String debugId) {
        // A session counts as alive while a manager is registered under its id.
        return KDebugManager.getDebugManager(debugId) != null;
    }

    /**
     *
     * 强制退出调试
     */
    static void exit(String debugId) {
        // Detaches the session through the remote-call layer's attach configuration, found by
        // reflection so this interface needs no compile-time dependency on it. Any failure,
        // including a missing class, is discarded.
        try {
            // 用反射调用dubbo
            Object conf = Class.forName("kd.bos.dubbo.debug.conf.DebugAttachConf").getMethod("get").invoke(null);
            Method detachByDebugId = conf.getClass().getMethod("detachByDebugId", String.class);
            detachByDebugId.invoke(conf, debugId);
        } catch (Exception e) {
            DisCardUtil.discard();
        } finally {
            // Removal sits in finally, so the manager is dropped even when detaching fails.
            KDebugManager.removeDebugManager(debugId);
        }

    }

    /**
     *
     * 在调试命令线程中执行
     *
     * @return T
     */
    static <T> T runAtDebugCmdThread(String debugId, Callable<T> callable, Supplier<String> callableInfoSupplier)
            throws ScriptException {
        return KDebugManager.runAtDebugCmdThread(debugId, new CallableWithInfo<>(callable, callableInfoSupplier));
    }

    /**
     *
     * 在调试主线程中执行
     *
     * @return T
     */
    static <T> T runAtDebugMainThread(String debugId, Callable<T> callable, Supplier<String> callableInfoSupplier)
            throws ScriptException {
        // false selects a normal run; inspectAtDebugMainThread passes true for inspection on the
        // same thread.
        return KDebugManager.runAtDebugMainThread(debugId, new CallableWithInfo<>(callable, callableInfoSupplier),
                false);
    }

    /**
     *
     * 在调试主线程中以检查方式执行
     *
     * @return T
     */
    static <T> T inspectAtDebugMainThread(String debugId, Callable<T> callable, Supplier<String> callableInfoSupplier)
            throws ScriptException {
        return KDebugManager.runAtDebugMainThread(debugId, new CallableWithInfo<>(callable, callableInfoSupplier),
                true);
    }

    /**
     * 获取DebugMainThread
     */
    static DebugMainThread getDebugMainThread(String debugId) {
        return KDebugManager.getDebugMainThread(debugId);
    }

    ScriptExecutor getScriptExecutor();

    DebugExecutor getDebugExecutor();

    void start();

    void startup();

    void updateScriptInfo(ScriptInfo... infos);

    /**
     * Starts the session and returns its result in one call.
     */
    DebugResult startupThenGet();

    boolean isStarted();

    boolean isTerminaled();

    /**
     * 添加断点
     */
    void addBreakPoint(String script, int... lines);

    /**
     * 删除断点
     */
    void removeBreakPoint(String script, int... lines);

    /**
     * 设置断点
     */
    void setBreakPoint(String script, int... lines);

    /**
     * 删除脚本断点
     */
    void clearBreakPoints(String script);

    /**
     * 删除所有断点
     */
    void clearAllBreakPoints();

    /**
     * 跳过所有断点
     */
    void skipAllBreakpoints(boolean flag);

    /**
     * Watch expressions are kept per script and are removed singly, per script or all at once.
     */
    void addWatch(String script, String expr);

    void removeWatch(String script, String expr);

    void clearWatches(String script);

    void clearAllWatches();

    List<LogMessage> getLogMessages();
}
