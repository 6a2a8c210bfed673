/*
 * Keeps one script environment per thread, shared by nested script runs on that thread. onBegin
 * creates it or counts one more nesting level, onEnd counts one down, and getContextEnv hands it
 * out, failing when no begin has happened or after cleanup. exit tears it down through forceExit
 * unless the thread is the debug main thread, and forceExit is the only place here that removes
 * it.
 */
package kd.bos.script.jsengine.mate;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Pattern;

import kd.bos.script.ScriptExecutorFactory;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.debug.KDebugLog;
import kd.bos.script.jsengine.def.typemap.KSObjectTypeMap;
import kd.bos.util.ThreadLocals;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.KVMBridge;
import org.mozilla.javascript.Scriptable;

/**
 * Script环境变量管理
 */
public class KContextEnv {

    /**
     * State for one thread; the getters return the live set and map objects, so callers change
     * them in place.
     */
    public static class ContextEnv {
        /**
         * Starts at 1 because the object is created by the first onBegin call.
         */
        private int count = 1;
        /**
         * Ordered by class name. The same Class compares 0 at once, and two distinct classes with
         * equal names also compare 0, so only the first of them is kept.
         */
        private Set<Class<?>> definedSet = new ConcurrentSkipListSet<>(new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> c1, Class<?> c2) {
                return c1 == c2 ? 0 : c1.getName().compareTo(c2.getName());
            }
        });
        private Set<Class<Scriptable>> dyClsExportedSet = new HashSet<>();
        private Map<Class<?>, KSObjectTypeMap.KSObjectConstructor> userContructorMap = new HashMap<>();
        private Map<Class<?>, Class<?>> userStandardTypeMap = new HashMap<>();

        ContextEnv() {
        }

        public Set<Class<?>> getDefinedSet() {
            return definedSet;
        }

        public Set<Class<Scriptable>> getExportedDyClsSet() {
            return dyClsExportedSet;
        }

        public Map<Class<?>, KSObjectTypeMap.KSObjectConstructor> getUserContructorMap() {
            return userContructorMap;
        }

        public Map<Class<?>, Class<?>> getUserStandardTypeMap() {
            return userStandardTypeMap;
        }
        protected boolean classShutter_safeModel;
        protected Set<Pattern> classShutter_excludeSet = new HashSet<>();
        protected Set<Pattern> classShutter_allowSet = new HashSet<>();
    }

    private static ThreadLocal<ContextEnv> thContextEnv = ThreadLocals.create();

    public static ContextEnv getContextEnv() {
        ContextEnv env = thContextEnv.get();
        if (env == null) {
            throw new IllegalStateException(Resources.getString("尚未begin或已end，不可执行脚本。", "KContextEnv_0", "bos-serverscript", new Object[0]));
        }
        return env;
    }

    /**
     * The ctx argument is not read. Two nested begins give count 2, and a following onEnd brings
     * it back to 1.
     */
    public static void onBegin(KContext ctx) {
        ContextEnv env = thContextEnv.get();
        if (env == null) {
            thContextEnv.set(new ContextEnv());
        } else {
            env.count++;
        }
    }

    /**
     * Only lowers the count. The environment stays set even at zero, so getContextEnv keeps
     * succeeding until forceExit runs.
     */
    public static void onEnd(KContext ctx) {
        ContextEnv env = thContextEnv.get();
        if (env != null) {
            env.count--;
        }
    }

    /**
     * On the debug main thread the environment is left in place and only a log line is written.
     */
    public static void exit() {
        if (DebugManager.currentIsDebugMainThread()) {
            KDebugLog.info(Resources.getString("exit: 当前为调试线程，不退出。", "KContextEnv_1", "bos-serverscript", new Object[0]));
        } else {
            KDebugLog.info("exit: forceExit。");
            forceExit();
        }
    }

    // 强制回收线程变量
    private static void forceExit() {
        // Script objects are released first, then the thread-local is cleared, then the Rhino
        // bridge and the thread's script executor are dropped.
        KContext ctx = KContext.get();
        if (ctx != null) {
            ctx.__releaseAllScriptObject();
        }
        thContextEnv.remove();
        KVMBridge.doExist();
        ScriptExecutorFactory.removeCurrentScriptExecutor();
    }
}
