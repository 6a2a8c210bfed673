package kd.bos.script.jsengine.def;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.jsengine.def.typemap.KSObjectTypeMap.KSObjectConstructor;
import kd.bos.script.jsengine.mate.KContextEnv;

import org.mozilla.javascript.Scriptable;

/**
 * The caches of script types. Generated wrapper classes, their ids and callers, the built-in
 * conversions and resolved generic types hold for the whole process; what is defined or exported
 * into a scope, and user types, are kept per thread's script environment (KContextEnv).
 */
public final class KDyTypeCache {

	private static final Map<Class<?>, Class<Scriptable>> dyClsMap = new ConcurrentHashMap<>();
	private static final Map<Class<?>, PrototypeIdMap> dyClsIdMap = new ConcurrentHashMap<>();
	private static final Map<Class<?>, KDyWrapperFunctionCaller> dyClsFunctionCallerMap = new ConcurrentHashMap<>();
	private static final Map<Class<?>, KSObjectConstructor> innerContructorMap = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Class<?>> innerStandardTypeMap = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Class<?>> scriptObjectGenericMap = new ConcurrentHashMap<>();

	private KDyTypeCache() {
	}

	/** Java class to its generated wrapper class. */
	public static Map<Class<?>, Class<Scriptable>> getDyClsMap() {
		return dyClsMap;
	}

	static Map<Class<?>, PrototypeIdMap> getDyClsIdMap() {
		return dyClsIdMap;
	}

	static Map<Class<?>, KDyWrapperFunctionCaller> getDyClsFunctionCallerMap() {
		return dyClsFunctionCallerMap;
	}

	public static Map<Class<?>, KSObjectConstructor> getInnerContructorMap() {
		return innerContructorMap;
	}

	public static Map<Class<?>, Class<?>> getInnerStandardTypeMap() {
		return innerStandardTypeMap;
	}

	public static Map<Class<?>, Class<?>> getScriptObjectGenericMap() {
		return scriptObjectGenericMap;
	}

	/** Scriptable classes defined into this thread's scope. */
	public static Set<Class<?>> getDefinedSet() {
		return KContextEnv.getContextEnv().getDefinedSet();
	}

	/** Wrapper classes exported into this thread's scope. */
	public static Set<Class<Scriptable>> getExportedDyClsSet() {
		return KContextEnv.getContextEnv().getExportedDyClsSet();
	}

	public static Map<Class<?>, KSObjectConstructor> getUserContructorMap() {
		return KContextEnv.getContextEnv().getUserContructorMap();
	}

	public static Map<Class<?>, Class<?>> getUserStandardTypeMap() {
		return KContextEnv.getContextEnv().getUserStandardTypeMap();
	}
}
