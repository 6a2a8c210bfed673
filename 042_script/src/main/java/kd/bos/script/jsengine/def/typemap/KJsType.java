/*
 * Converts values between the script engine and Java in both directions and describes the types
 * scripts can see. js2java unwraps engine values: absent markers become null, ConsString becomes
 * String, functions become ScriptFunction proxies, wrappers are unwrapped, and built-in wrapper
 * objects go through JSPrimitiveTypeMap. The two-argument form then coerces the result to a
 * requested Java type. java2js and wrapAsJavaObject go the other way, trying a KSWrapper class, a
 * KSObject dynamic wrapper or a KSObjectTypeMap conversion before the generic Rhino wrapper, and
 * safe mode limits which plain classes may be exposed. The name, namespace and standard-type
 * helpers first resolve a KDyWrapper subclass to its native class.
 */
package kd.bos.script.jsengine.def.typemap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.ScriptClassInfo;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.script.annotations.KSWrapper;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.script.jsengine.debug.KKeys;
import kd.bos.script.jsengine.def.KDyTypeCache;
import kd.bos.script.jsengine.def.KDyWrapper;
import kd.bos.script.jsengine.def.KDyWrapperInfo;
import kd.bos.script.jsengine.def.KObjectConverter;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;

/**
 * 类型转换器
 */
public final class KJsType {

    /*
     * 为了快速返回 类会缓存在里面
     */
    private static final Map<Class<?>, String> nameMap =
            new ConcurrentHashMap<Class<?>, String>(16);

    /**
     * 注册自定义的类型
     */
    public static void registUserType(Class<?> ksObjectCls) {
        // Computes the standard Java type and the script type name here and hands both to
        // KSObjectTypeMap with the class.
        KSObjectTypeMap.registUserType(ksObjectCls, getJavaStandardType(ksObjectCls), getJSTypeName(ksObjectCls));
    }

    /**
     * Unwraps first, then coerces only when needed.
     */
    public static Object js2java(Object value, Class<?> desiredType) {
        value = js2java(value);
        // Skips coercion for null, for no target, for an exact class match, and for a primitive
        // target whose boxed type matches; for example an int target with an Integer value is
        // returned as is.
        if (value != null && desiredType != null && value.getClass() != desiredType
                && (!desiredType.isPrimitive() || KObjectConverter.getObjectType(desiredType) != value.getClass())) {
            // Enums are resolved by name through valueOf, so the unwrapped value must be a String
            // naming a constant; any reflective failure is rethrown with the enum's name and the
            // cause's message.
            if (desiredType.isEnum()) {
                try {
                    Method method = desiredType.getMethod("valueOf", String.class);
                    return method.invoke(null, new Object[] {value});
                } catch (Exception e) {
                    throw new RuntimeException(
                            Resources.getString("字符串转换枚举类型：", "KJsType_0", "bos-serverscript")
                                    + desiredType.getName()
                                    + Resources.getString("失败:", "KJsType_1", "bos-serverscript") + e.getMessage(),
                            e);
                }
            }
            if (!desiredType.isAssignableFrom(value.getClass())) {
                // Numeric targets go through KObjectConverter, for example a script Double 3.0 for
                // an Integer parameter.
                if (KObjectConverter.isNumber(desiredType)) {
                    // 数字类型按目标类型转换
                    return KObjectConverter.toTypedObject(desiredType, value);
                }
                // Any other mismatch falls back to the engine's own conversion to the requested
                // type.
                value = Context.original_jsToJava(value, desiredType);
            }
        }
        return value;
    }

    public static Object js2java(Object value) {
        // undefined, a missing property and the engine's null marker all become Java null.
        if (value == null || value == Undefined.instance || value == UniqueTag.NOT_FOUND
                || value == UniqueTag.NULL_VALUE) {
            return null;
        }
        // Flattens the engine's concatenated string into a plain java.lang.String.
        if (value instanceof ConsString) {
            return ((ConsString) value).toString();
        }
        // Checked before the Wrapper and Scriptable branches, because a Function is also a
        // Scriptable and would otherwise not become a ScriptFunction.
        if (value instanceof Function) {
            return convert2ScriptFunction((Function) value);
        }
        // ScriptWrapper is tested before the generic Wrapper so that its own unwrap is used.
        if (value instanceof ScriptWrapper) {
            return ((ScriptWrapper) value).unwrap();
        }
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        // Any remaining script object is converted only if it is a built-in wrapper type;
        // otherwise it is returned unchanged.
        if (value instanceof Scriptable) {
            Scriptable jsObj = (Scriptable) value;
            return JSPrimitiveTypeMap.try2JavaObject(jsObj);
        }
        return value;
    }

    public static Scriptable java2js(Object value, Scriptable scope) {
        if (value == null)
            return null;
        if (value instanceof Scriptable)
            return (Scriptable) value;
        Class<?> cls = value.getClass();
        {
            // A KSWrapper-annotated object is replaced by its wrapper instance, which is then
            // still passed to Context.toObject.
            KSWrapper wrapper = cls.getAnnotation(KSWrapper.class);
            if (wrapper != null) {
                value = createJSWrapper(wrapper, value);
            } else {
                Object cvalue = KSObjectTypeMap.try2KSObject(value);
                // A different object back from try2KSObject means a conversion happened, and that
                // result is returned as the script value.
                if (cvalue != value)
                    return (Scriptable) cvalue;
            }
        }
        return Context.toObject(value, scope);
    }

    /**
     * <p>
     * 用KSWrapper指定的类中参数类型匹配的单参数构造函数包装Java对象
     * </p>
     */
    private static Object createJSWrapper(KSWrapper wrapper, Object javaObj) {
        // Uses the first public one-parameter constructor whose parameter type accepts the
        // object's runtime class; if several match, the one returned first by getConstructors
        // wins.
        try {
            Class<?> jsObjClass = Class.forName(wrapper.className());
            for (Constructor<?> constructor : jsObjClass.getConstructors()) {
                if (constructor.getParameterTypes().length == 1 && // 只匹配一个参数
                        constructor.getParameterTypes()[0].isAssignableFrom(javaObj.getClass())) {
                    return constructor.newInstance(javaObj);
                }
            }
            // This exception and any reflection failure both pass through
            // KRuntime.wrapRuntimeException in the catch below.
            throw new RuntimeException(wrapper.className()
                    + Resources.getString("无参数类型 为：", "KJsType_2", "bos-serverscript")
                    + javaObj.getClass().getName()
                    + Resources.getString("的构造函数", "KJsType_3", "bos-serverscript"));
        } catch (Exception e) {
            throw KRuntime.wrapRuntimeException(e);
        }
    }

    public static Scriptable wrapAsJavaObject(Object o, Scriptable scope, Class<?> staticType) {
        if ((o instanceof Scriptable))
            return (Scriptable) o;
        // o must not be null, because getClass is called on it here.
        KSObject ksObject = o.getClass().getAnnotation(KSObject.class);
        if (ksObject != null) {
            try {
                return (Scriptable) KDyWrapper.createJsDyWrapper(o);
            } catch (Exception e) {
                // Only the cause's message is kept in the rethrown exception.
                throw new KRuntimeException("Auto wrap " + o + " error: " + e.getMessage());
            }
        }

        {
            Object cvalue = KSObjectTypeMap.try2KSObject(o);
            if (cvalue != o)
                return (Scriptable) cvalue;
        }

        // In safe model, a class that is neither a KSObject nor convertible by KSObjectTypeMap is
        // rejected here unless allowedNoneKSObjectJavaCls permits it.
        if (!allowedNoneKSObjectJavaCls(o.getClass()))
            throw new KRuntimeException(
                    "[Safe Model] Not supported none KSObject @type=" + o.getClass().getName() + ": " + o);
        return new NativeJavaObject(scope, o, null);
    }

    private static boolean allowedNoneKSObjectJavaCls(Class<?> cls) {
        // The comparisons use ==, so subclasses of the two exception types are not allowed;
        // besides those, only classes whose names start with the two listed prefixes pass. Outside
        // safe model every class passes.
        if (KContext.get().isSafeModel())
            return (cls == ScriptException.class
                    || cls == KRuntimeException.class
                    || cls.getName().startsWith("org.mozilla.javascript.")
                    || cls.getName().startsWith("com.sun.proxy."));
        else
            return true;
    }

    public static Scriptable java2jsClass(Scriptable scope, Class<?> javaClass) {
        return new NativeJavaClass(scope, javaClass);
    }

    /**
     * Returns the function itself if it already is a ScriptFunction; otherwise builds a proxy that
     * implements ScriptFunction plus the function class's directly declared interfaces.
     */
    private static ScriptFunction convert2ScriptFunction(Function func) {
        if (func instanceof ScriptFunction)
            return (ScriptFunction) func;
        final List<Class<?>> interfaces = new ArrayList<Class<?>>();
        interfaces.add(ScriptFunction.class);
        interfaces.addAll(Arrays.asList(func.getClass().getInterfaces()));
        return (ScriptFunction) Proxy.newProxyInstance(func.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[interfaces.size()]), new InvocationHandler() {

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // The call method runs the function with the current KContext, its parent
                        // scope as scope, itself as this, and the proxy's first argument as the
                        // argument array.
                        if (ScriptFunction.isCallMethod(method))
                            return func.call(KContext.get(), func.getParentScope(), func,
                                    (Object[]) (args == null ? null : args[0]));
                        else if (ScriptFunction.isGetNativeFunctionMethod(method))
                            return func;
                        else
                            return method.invoke(func, args);
                    }
                });
    }

    /**
     * 判断该类名是否是js 的保留类名
     * 
     */
    public static boolean isJsReservedClassName(String jsClassName) {
        return jsReservedClassNameSet.contains(jsClassName);
    }

    private static Set<String> jsReservedClassNameSet = new HashSet<String>(KKeys.js_reserved_class_names);

    public static boolean isKSObjectType(Class<?> ksObjectCls) {
        return ksObjectCls.getAnnotation(KSObject.class) != null;
    }

    public static boolean isKSObjectMethod(Method m) {
        return m.getAnnotation(KSMethod.class) != null;
    }

    /**
     * Returns a cached name when one exists; the entry is stored under the resolved class, not the
     * KDyWrapper subclass passed in.
     */
    public static String getJSTypeName(Class<?> ksObjectCls) {
        String name = nameMap.get(ksObjectCls);
        if (name != null)
            return name;

        // A KDyWrapper subclass is instantiated through its no-argument constructor to learn the
        // native class; any failure becomes a KRuntimeException.
        if (ksObjectCls.getSuperclass() == KDyWrapper.class) {
            try {
                ksObjectCls = ((KDyWrapper) ksObjectCls.newInstance()).getNativeClass();
            } catch (Exception e) {
                throw new KRuntimeException(e);
            }
        }

        KSObject dt = ksObjectCls.getAnnotation(KSObject.class);
        // A KSObject name that is not blank wins after trimming, so " Foo " gives "Foo"; otherwise
        // the simple class name is used.
        if (dt != null && dt.name().trim().length() > 0)
            name = dt.name().trim();
        else
            name = ksObjectCls.getSimpleName();
        nameMap.put(ksObjectCls, name);
        return name;
    }

    public static String getJSNameSpace(Class<?> ksObjectCls) {
        if (ksObjectCls.getSuperclass() == KDyWrapper.class) {
            try {
                ksObjectCls = ((KDyWrapper) ksObjectCls.newInstance()).getNativeClass();
            } catch (Exception e) {
                throw new KRuntimeException(e);
            }
        }

        KSObject dt = ksObjectCls.getAnnotation(KSObject.class);
        // The trimmed KSObject namespace is returned even when it is empty; only classes without
        // the annotation use the package name.
        if (dt != null) {
            return dt.namespace().trim();
        }
        // "" is returned when the class has no package.
        return ksObjectCls.getPackage() == null ? "" : ksObjectCls.getPackage().getName();
    }

    private static Class<?> getJavaStandardType(Class<?> ksObjectCls) {
        if (ksObjectCls.getSuperclass() == KDyWrapper.class) {
            try {
                ksObjectCls = ((KDyWrapper) ksObjectCls.newInstance()).getNativeClass();
            } catch (Exception e) {
                throw new KRuntimeException(e);
            }
        }

        KSObject dt = ksObjectCls.getAnnotation(KSObject.class);
        // Classes without KSObject are their own standard type; annotated ones are resolved by
        // KScriptObjectGenericResolver.
        return dt == null ? ksObjectCls : KScriptObjectGenericResolver.getScriptWrapperGT(ksObjectCls, ksObjectCls);
    }

    /**
     * Built-in types come first and are filtered only by their publish flag; the exported dynamic
     * classes follow.
     */
    public static Set<ScriptClassInfo> getDefinedClasses(boolean withUnPublish) {
        final HashSet<ScriptClassInfo> set = new HashSet<ScriptClassInfo>();
        for (JSPrimitiveTypeMap.Js2Java obj : new HashSet<JSPrimitiveTypeMap.Js2Java>(JSPrimitiveTypeMap.js2JavaMap.values())) {
            ScriptClassInfo si = obj.getScriptClass();
            if (withUnPublish || si.isPublishing())
                set.add(si);
        }

        // Iterates a copy of the exported class set rather than the cache's own set.
        for (Class<Scriptable> cls : new HashSet<Class<Scriptable>>(
                KDyTypeCache.getExportedDyClsSet())) {
            KSObject ks = cls.getAnnotation(KSObject.class);
            // Classes without KSObject are skipped, and unpublished ones are skipped unless
            // withUnPublish is set.
            if (ks != null && (withUnPublish || ks.publishing())) {
                ScriptClassInfo si = new ScriptClassInfo();
                si.setName(ks.name());
                si.setDescription(ks.description());
                KDyWrapperInfo wi = cls.getAnnotation(KDyWrapperInfo.class);
                // 有包装信息时存放被包装java类的名称
                if (wi != null)
                    si.setJavaClassName(wi.wrappedCls().getName());
                else
                    si.setJavaClassName(cls.getName());
                si.setNamespace(ks.namespace());
                si.setPublishing(ks.publishing());
                // Marks dynamic classes as non-primitive, which sets them apart from the built-in
                // entries added above.
                si.setPrimitive(false);

                set.add(si);
            }
        }
        return set;
    }

}
