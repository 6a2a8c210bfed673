/*
 * Lets JavaScript call the methods of a wrapped Java bean by dispatching each call to reflected
 * methods. The constructor builds one Rhino Callable for every name in functionMap and for four
 * fixed names, and each Callable sends its own name back into doCall. call looks up that Callable
 * and throws if the name is unknown. doCall converts the arguments in place and asks
 * KRuntime.matchMethod for an invoker over the candidate overloads, or answers the fixed names
 * from the wrapper itself; every exception leaves through KRuntime.wrapRuntimeException.
 */
package kd.bos.script.jsengine.def;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

class KDyWrapperFunctionCaller {
    /**
     * These four names get a Callable even when the bean has no such method; doCall then serves
     * them itself.
     */
    private static final String[] sealFunctions = new String[]{"constructor", "getClassName", "getNamespace", "getNativeClass"};
    private final Class<? extends KDyWrapper> wrapperCls;
    private final Class<?> beanCls;
    private final String className;
    private final Map<String, List<Method>> functionMap;
    /**
     * Filled only in the constructor and only read afterwards, through getCallable.
     */
    private final Map<String, Callable> functionCallableMap = new HashMap(128);

    KDyWrapperFunctionCaller(final Class<? extends KDyWrapper> wrapperCls, final Class<?> beanCls, final Map<String, List<Method>> functionMap) {
        this.wrapperCls = wrapperCls;
        this.beanCls = beanCls;
        this.className = KJsType.getJSTypeName(beanCls);
        this.functionMap = functionMap;

        // Each anonymous Callable captures its own name, so the single doCall can tell which
        // function was invoked.
        for (String name : functionMap.keySet()) {
            this.functionCallableMap.put(name, new Callable() {
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return KDyWrapperFunctionCaller.this.doCall(name, cx, scope, thisObj, args);
                }
            });
        }

        // A fixed name that is also a key of functionMap just replaces an equivalent Callable;
        // because doCall checks functionMap first, the bean's own method of that name still wins.
        for (String name : sealFunctions) {
            this.functionCallableMap.put(name, new Callable() {
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return KDyWrapperFunctionCaller.this.doCall(name, cx, scope, thisObj, args);
                }
            });
        }

    }

    Callable getCallable(String name) {
        return this.functionCallableMap.get(name);
    }

    Object call(String name, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Callable callable = this.getCallable(name);
        // An unknown name fails here, with the class name, the function name and the arguments in
        // the message.
        if (callable == null) {
            throw new IllegalArgumentException(this.className + Resources.getString("方法", "KDyWrapperFunctionCaller_0", "bos-serverscript", new Object[0]) + name + Resources.getString("不存在, args=", "KDyWrapperFunctionCaller_1", "bos-serverscript", new Object[0]) + Arrays.toString(args));
        } else {
            return callable.call(cx, scope, thisObj, args);
        }
    }

    private Object doCall(String name, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        try {
            List<Method> methods = this.functionMap.get(name);
            if (methods != null) {
                // When a script calls through a plain object whose prototype is the wrapper, this
                // steps up exactly one level so that the cast below reaches the KDyWrapper.
                if (thisObj instanceof NativeObject) {
                    thisObj = ((NativeObject)thisObj).getPrototype();
                }

                // The caller's args array is overwritten element by element, so after the call it
                // holds the Java values and no longer the JavaScript ones.
                if (args != null) {
                    int index = 0;
                    for (Object arg : args) {
                        args[index++] = KJsType.js2java(arg);
                    }
                }

                // A null result means no overload matched the converted arguments, which leads to
                // the exception below.
                java.util.concurrent.Callable<?> callable = KRuntime.matchMethod(((KDyWrapper)thisObj).beanObj, methods, args, thisObj, cx);
                if (callable != null) {
                    return callable.call();
                }

                throw new IllegalArgumentException(name + Resources.getString("方法参数不匹配：", "KDyWrapperFunctionCaller_2", "bos-serverscript", new Object[0]) + Arrays.toString(args));
            }

            // Only reached when functionMap has no "constructor" entry; it builds a new instance
            // from the wrapper and bean classes.
            if ("constructor".equals(name)) {
                return KConstructor.construct(this.className, this.wrapperCls, this.beanCls, args, cx);
            }

            if ("getClassName".equals(name)) {
                return ((KDyWrapper)thisObj).getClassName();
            }

            if ("getNamespace".equals(name)) {
                return ((KDyWrapper)thisObj).getNamespace();
            }

            if ("getNativeClass".equals(name)) {
                return ((KDyWrapper)thisObj).getNativeClass();
            }

            throw new IllegalArgumentException(this.className + Resources.getString("未找到匹配的方法", "KDyWrapperFunctionCaller_3", "bos-serverscript", new Object[0]) + name + "。");
        } catch (Exception e) {
            throw KRuntime.wrapRuntimeException(e);
        }
    }

    /**
     * Returns the same map the constructor received, not a copy.
     */
    Map<String, List<Method>> getFunctionMap() {
        return this.functionMap;
    }
}
