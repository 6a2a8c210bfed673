/*
 * Exposes a Java class to scripts by generating a ByteBuddy subclass of KDyWrapper for it, caching
 * that subclass per Java class and exporting it as a JS constructor in a scope. defineClassProxy
 * builds the subclass at most once under a lock on the shared class map. Through cacheIdFunction
 * it registers the subclass's id map and function caller before storing the subclass in that map,
 * then calls ensureExported, which binds the subclass in the scope if the name is absent.
 * canExport decides whether scripts may call a method. It looks for an allowed signature in the
 * declaring class, its interfaces and its superclasses, and caches the result per class.
 */
package kd.bos.script.jsengine.def;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.ScriptConfig;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.util.resource.Resources;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.FixedValue;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;

import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class KDyDefine {

	static void defineClassProxy(Scriptable scope, String namespace, Class<?> cls) throws ScriptException {
		try {
			String jsType = KJsType.getJSTypeName(cls);
			// An existing binding of the JS type name ends the call without generating or
			// exporting anything.
			if (scope.has(jsType, scope)) {
				return;
			}
			if (namespace == null) {
				namespace = "";
			}
			Map<Class<?>, Class<Scriptable>> dyClsMap = KDyTypeCache.getDyClsMap();
			Class<Scriptable> dynamicType = (Class) dyClsMap.get(cls);
			if (dynamicType == null) {
				synchronized (dyClsMap) {
					// The map is read again under the lock, so two threads that miss the same
					// class at once generate it only once.
					dynamicType = (Class) dyClsMap.get(cls);
					if (dynamicType == null) {
						// For namespace "a.b" and class Foo the generated name is
						// "__SDK_GEN__a_b$Foo".
						String dynamicClassName = "__SDK_GEN__" + namespace.replace('.', '_') + "$"
								+ cls.getSimpleName();

						dynamicType = genSubClass(cls, namespace, dynamicClassName);

						// The id map and function caller are stored before the class is put in the
						// map, because the KDyWrapper constructor looks them up by the generated
						// class.
						cacheIdFunction(cls, dynamicType, scope);

						dyClsMap.put(cls, dynamicType);
					}
				}
			}
			ensureExported(jsType, cls, dynamicType, scope);
		} catch (Exception e) {
			if ((e instanceof ScriptException)) {
				throw ((ScriptException) e);
			}
			throw new ScriptException(e);
		}
	}

	/**
	 * Selects public methods annotated with KSMethod; the static variant below also requires
	 * static.
	 */
	private static ElementMatcher<? super MethodDescription> funcAnnotation = (ElementMatcher) ElementMatchers
			.isPublic().and((ElementMatcher) ElementMatchers.isAnnotatedWith(KSMethod.class));

	private static ElementMatcher<? super MethodDescription> staticFuncAnnotation = (ElementMatcher) ElementMatchers
			.isPublic().and((ElementMatcher) ElementMatchers.isStatic())
			.and((ElementMatcher) ElementMatchers.isAnnotatedWith(KSMethod.class));

	private static JSFunction jsFuncAnnotation = new JSFunctionImpl();

	private static JSStaticFunction jsStaticFuncAnnotation = new JSStaticFunctionImpl();

	@SuppressWarnings("unchecked")
	private static Class<Scriptable> genSubClass(Class<?> cls, String namespace, String dynamicClassName) {
		String className = KJsType.getJSTypeName(cls);
		List<Class<?>> clsList = new ArrayList<>();
		// The generated type implements ScriptObject unless cls already does, plus every interface
		// cls implements directly, plus cls itself when cls is an interface.
		if (!ScriptObject.class.isAssignableFrom(cls)) {
			clsList.add(ScriptObject.class);
		}
		clsList.addAll(Arrays.asList(cls.getInterfaces()));
		if (cls.isInterface()) {
			clsList.add(cls);
		}

		MethodDelegation methodDelegate = MethodDelegation.to(KDyWrapperIntercept.class);
		DynamicType.Builder<?> bb = new ByteBuddy().subclass(KDyWrapper.class).name(dynamicClassName);
		List<Annotation> annotateTypeList = new ArrayList<>(Arrays.asList(cls.getAnnotations()));
		annotateTypeList.add(new KDyWrapperInfoImpl(cls));
		bb = bb.annotateType(annotateTypeList.toArray(new Annotation[annotateTypeList.size()]));

		bb = bb.implement(clsList).intercept(methodDelegate);

		// Later method matchers take precedence in ByteBuddy, so getNamespace, getClassName and
		// getNativeClass return these fixed values instead of the base versions.
		Class<?> genCls = bb.method(funcAnnotation).intercept(methodDelegate)
				.annotateMethod(new Annotation[] { jsFuncAnnotation }).method(staticFuncAnnotation)
				.intercept(methodDelegate).annotateMethod(new Annotation[] { jsStaticFuncAnnotation })

				.method(ElementMatchers.named("getNamespace")).intercept(FixedValue.value(namespace))
				.method(ElementMatchers.named("getClassName")).intercept(FixedValue.value(className))
				.method(ElementMatchers.named("getNativeClass")).intercept(FixedValue.value(cls)).make()

				.load(KContext.get().getClassLoader()).getLoaded();
		return (Class<Scriptable>) genCls;
	}

	private static void ensureExported(String jsType, Class<?> cls, Class<Scriptable> dynamicType, Scriptable scope)
			throws ScriptException {
		try {
			boolean exported = scope.has(jsType, scope);
			if (exported) {
				return;
			}

			// Locking on the generated class serialises exports of one type, and the repeated has
			// check stops a waiting thread from exporting it a second time.
			synchronized (dynamicType) {
				exported = scope.has(jsType, scope);
				if (exported) {
					return;
				}

				PrototypeIdMap idMap = KDyTypeCache.getDyClsIdMap().get(dynamicType);
				// A prototype instance made with the no-arg constructor, which needs the tables
				// cached by cacheIdFunction.
				KDyWrapper proxy = (KDyWrapper) dynamicType.newInstance();

				boolean definingInnerClass = KContext.get().isDefiningInnerClass();

				// Reserved JS names are rejected unless an inner class is being defined.
				if (KJsType.isJsReservedClassName(jsType) && !definingInnerClass) {
					throw new KRuntimeException(
							Resources.getString("JS类名不可使用保留名称：", "KDyDefine_0", "bos-serverscript", new Object[0])
									+ proxy.getClassName());
				}
				IdFunctionObject jsDefineObj = proxy.exportAsJSClass(idMap.maxPrototypeId(), scope, false);
				if (cls.isEnum()) {
					// Attribute 5 combines Rhino's READONLY (1) and PERMANENT (4), so each enum
					// constant becomes a read-only, undeletable property of the constructor.
					int attr = 5;
					for (Object em : cls.getEnumConstants()) {
						Enum<?> enumConstant = (Enum) em;
						jsDefineObj.defineProperty(enumConstant.name(), KJsType.java2js(em, scope), attr);
					}
				}
				Set<Class<Scriptable>> exportedDyClsSet = KDyTypeCache.getExportedDyClsSet();
				synchronized (exportedDyClsSet) {
					exportedDyClsSet.add(dynamicType);
				}

				// Inner classes are exported into the scope but not registered as user types.
				if (!definingInnerClass) {
					KJsType.registUserType(cls);
				}
			}
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	private static void cacheIdFunction(Class<?> cls, Class<?> dynamicType, Scriptable scope) throws ScriptException {
		try {
			Map<Class<?>, PrototypeIdMap> dyClsIdMap = KDyTypeCache.getDyClsIdMap();

			PrototypeIdMap idMap = new PrototypeIdMap();
			Map<String, List<Method>> functionMap = new HashMap<>();

			dyClsIdMap.put(dynamicType, idMap);

			// Fixed entries come first: the constructor and the three methods that genSubClass
			// overrides.
			idMap.add("constructor", 0);

			idMap.add("getClassName", 0);
			idMap.add("getNamespace", 0);
			idMap.add("getNativeClass", 0);

			// getMethods includes inherited public methods, and each one passes through canExport.
			for (Method method : cls.getMethods()) {
				if (canExport(method)) {
					String name = method.getName();
					// Overloads share one id, so the arity comes from whichever overload
					// getMethods lists first, and the JDK does not fix that order.
					if (!idMap.has(name)) {
						idMap.add(name, method.getParameterTypes().length);
					}
					if (!functionMap.containsKey(name)) {
						functionMap.put(name, new ArrayList<>());
					}

					((List) functionMap.get(name)).add(method);
				}
			}

			for (List<Method> ms : functionMap.values()) {
				// Each name's overloads are sorted so the runtime can choose among them at call
				// time.
				KRuntime.sortMatchMethod(ms);
			}

			KDyTypeCache.getDyClsFunctionCallerMap().put(dynamicType,
					new KDyWrapperFunctionCaller((Class) dynamicType, cls, functionMap));
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	public static boolean canExport(Field field) {
		return true;
	}

	/**
	 * A method is exportable when its signature key is allowed by its declaring class or by any
	 * interface or superclass above it.
	 */
	public static boolean canExport(Method method) {
		String methodKey = genMethodKey(method.getName(), method.getParameterTypes());
		try {
			return allowMethodWithSuperDeclared(method.getDeclaringClass(), methodKey, new HashSet<>());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * For example, add(int, String) gives "add#int,class java.lang.String," including the trailing
	 * comma, and a no-argument method gives just its name.
	 */
	private static String genMethodKey(String name, Class<?>[] parameterTypes) {
		if (parameterTypes.length == 0) {
			return name;
		}
		StringBuilder sb = new StringBuilder(name);
		sb.append('#');
		for (Class<?> cls : parameterTypes) {
			sb.append(cls).append(',');
		}
		return sb.toString();
	}

	/**
	 * The search checks the class itself, then its interfaces, then its superclass. The visited
	 * set prevents rechecking an interface that is reached along several paths, and null, the
	 * superclass of Object, ends a branch with false.
	 */
	private static boolean allowMethodWithSuperDeclared(Class<?> cls, String methodKey, Set<Class<?>> searchedClassSet)
			throws ScriptException {
		try {
			if ((cls == null) || (searchedClassSet.contains(cls))) {
				return false;
			}

			if (allowMethod(cls, methodKey)) {
				return true;
			}

			searchedClassSet.add(cls);

			// getSuperclass() of an interface is null, so for an interface its super-interfaces
			// are searched instead.
			if (cls.isInterface()) {
				for (Class<?> icls : cls.getInterfaces()) {
					if (allowMethodWithSuperDeclared(icls, methodKey, searchedClassSet)) {
						return true;
					}
				}
				return false;
			}

			for (Class<?> icls : cls.getInterfaces()) {
				if (allowMethodWithSuperDeclared(icls, methodKey, searchedClassSet)) {
					return true;
				}
			}

			if (allowMethodWithSuperDeclared(cls.getSuperclass(), methodKey, searchedClassSet)) {
				return true;
			}

			return false;
		} catch (Exception e) {
			if ((e instanceof ScriptException)) {
				throw ((ScriptException) e);
			}
			throw new ScriptException(e);
		}
	}

	/**
	 * Maps each class to the keys of its own declared methods that allowMethod permits; it is
	 * filled lazily and never cleared.
	 */
	private static final Map<Class<?>, Set<String>> clsKSMethodMap = new ConcurrentHashMap();

	private static boolean allowMethod(Class<?> cls, String methodKey) {
		// The set is built on the first lookup for a class, so a later change to strict mode does
		// not affect classes that are already cached.
		return ((Set<?>) clsKSMethodMap.computeIfAbsent(cls, cls2 -> {
			Set<String> set = new HashSet();
			for (Method method : cls.getDeclaredMethods()) {
				if (allowMethod(cls, method)) {
					set.add(genMethodKey(method.getName(), method.getParameterTypes()));
				}
			}
			return set;
		})).contains(methodKey);
	}

	/**
	 * The rules are checked in order, and the first rule that applies decides the result; only
	 * public methods can pass.
	 */
	private static boolean allowMethod(Class<?> cls, Method method) {
		if (!Modifier.isPublic(method.getModifiers())) {
			return false;
		}

		String name = method.getName();

		if ((cls.isEnum()) && ("name".equals(name))) {
			return true;
		}

		// The trailing dot makes the prefixes match whole package segments, so "java.io." matches
		// java.io but not a package named java.iox.
		String pk = cls.getPackage().getName() + ".";

		// This runs before the package blocks below, so any public method of an interface in a
		// java.* package passes.
		if ((cls.isInterface()) && (pk.startsWith("java."))) {
			return true;
		}

		if ((pk.startsWith("java.io.")) || (pk.startsWith("java.nio.")) || (pk.startsWith("java.lang.instrument."))
				|| (pk.startsWith("java.lang.invoke.")) || (pk.startsWith("java.lang.reflect."))
				|| (pk.startsWith("java.lang.management."))) {

			return false;
		}

		if (cls == Class.class) {
			return ("getName".equals(name)) || ("toString".equals(name));
		}

		if (cls == Object.class) {
			return ("getClass".equals(name)) || ("getName".equals(name)) || ("hashCode".equals(name))
					|| ("equals".equals(name)) || ("toString".equals(name));
		}

		if (cls == URL.class) {
			return !name.startsWith("open");
		}

		// ClassLoader and its subclasses expose everything except methods whose names start with
		// getResource.
		if (ClassLoader.class.isAssignableFrom(cls)) {
			return !name.startsWith("getResource");
		}

		// In strict mode, a class not handled by the cases above must mark a method with KSMethod
		// for it to pass.
		if (ScriptConfig.isStrictMode()) {
			return method.getAnnotation(KSMethod.class) != null;
		}

		return true;
	}
}
