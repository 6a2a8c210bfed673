/*
 * Lets scripts call the superclass implementation of a method on the Java object stored under the
 * name "super" in a scope. getSupperFunction strips the "super_" prefix from a declared function
 * name and returns a Callable; at each call it reads the super object and passes the name and
 * arguments to callSuperMethod. That method finds the public methods with that name on the
 * object's superclass and caches them in a shared synchronized LRU map of 1000 entries. It picks
 * an overload through KRuntime and invokes it without virtual dispatch. Failures reach the caller
 * as ScriptException.
 */
package kd.bos.script.jsengine;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.script.ScriptException;
import kd.bos.script.jsengine.KRuntime.MethodInfo;
import kd.bos.script.util.LRUCacheMap;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class KSuper {

    //用于在声明函数时，定义在脚本中的引用名称
    public final static String js_super = "super";
    public final static int js_super_length = js_super.length();
    //用于在声明函数时，代理Java脚本类实现中父类的函数引用名称
    public final static String java_super_prefix = js_super + "_";

    /**
     * 提供从脚本中获取super对象
     * 
     * @param thisObj 当前作用域
     * @return super对象
     */
    public static Object getSupper(Scriptable thisObj) {
        // The property is read with thisObj as both holder and start, so the super object must be
        // defined on the scope passed in.
        return thisObj.get(js_super, thisObj);
    }

    /**
     * 提供对脚本中调用super.xxx时的回调实现，将回调调用转入Java代码，再调用父类脚本对象的成员函数
     * 
     * @param func super对应的成员函数定义
     * @param thisObj 当前作用域
     * @param scope 脚本执行作用域
     * @param cx 脚本上下文入口
     * @return super对应的回调函数
     */
    public static Callable getSupperFunction(String func, final Scriptable thisObj, final Scriptable scope, final Context cx) {
        // With the prefix "super_" (6 characters), "super_toString" yields the method name
        // "toString".
        final String method = func.substring(java_super_prefix.length());
        return new Callable() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable funcThisObj, Object[] args) {
                // The super object is read at each call rather than when the Callable is built, so
                // a later change to "super" in the scope takes effect.
                Object javaObj = getSupper(thisObj);
                try {
                    return callSuperMethod(method, args, javaObj, scope, cx);
                } catch (Exception e) {
                    if (e instanceof ScriptException)
                        throw (ScriptException)e;
                    throw new ScriptException(e);
                }
            }
        };
    }

    /*
     * 父类脚本对象的成员函数缓存
     */
    private final static Map<String, List<Method>> superMethodCacheMap = Collections.synchronizedMap(new LRUCacheMap<>(1000));

    /**
     * 根据输入的函数名和参数列表，查找并调用父类对象的对应函数
     * 
     * @param methodName 父类对应的函数名称
     * @param args 调用参数列表
     * @param obj thisObj对象
     * @param scope 脚本执行作用域
     * @param cx 脚本上下文入口
     * @return 调用结果
     * @throws ScriptException 脚本执行异常
     */
    private static Object callSuperMethod(String methodName, Object[] args, Object obj, Scriptable scope, Context cx) throws ScriptException {
        try {
            // The cache key joins the superclass name and the method name, for example "Base#run",
            // so equal names on different classes do not collide.
            Class<?> superCls = obj.getClass().getSuperclass();
            String key = superCls.getName() + '#' + methodName;
            List<Method> methods = superMethodCacheMap.get(key);
            // On a miss, every public method of the superclass (inherited ones included) with that
            // name is collected and ordered by KRuntime.sortMatchMethod before caching; two racing
            // misses build identical lists.
            if (methods == null) {
                methods = new ArrayList<>();
                for (Method m : superCls.getMethods())
                    if (methodName.equals(m.getName()))
                        methods.add(m);
                KRuntime.sortMatchMethod(methods);
                superMethodCacheMap.put(key, methods);
            }
            MethodInfo mi = KRuntime.matchMethodInfo(obj, methods, args, scope, cx);
            // No overload fitting the arguments is reported as a ScriptException naming the class
            // and method.
            if (mi == null) {
                throw new ScriptException(obj.getClass().getSuperclass() + Resources.getString("不存在方法：", "KSuper_0", "bos-serverscript") + methodName);
            }
            Method method = mi.getMethod();
            Lookup lookup = MethodHandles.lookup();
            // Overwrites the lookup's private allowedModes field so that findSpecial accepts obj's
            // class as special caller from inside KSuper.
            Field allowedModes = Lookup.class.getDeclaredField("allowedModes");
            allowedModes.setAccessible(true);
            allowedModes.set(lookup, -1);
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // findSpecial binds the superclass body non-virtually; calling the reflected Method on
            // obj would dispatch to obj's own override instead.
            MethodHandle h = lookup.findSpecial(obj.getClass().getSuperclass(), methodName, type, obj.getClass());
            return mi.toCallable(h, method.getParameterTypes()).call();
        } catch (Exception e) {
            if (e instanceof ScriptException)
                throw (ScriptException)e;
            throw new ScriptException(e);
        }
    }

}
