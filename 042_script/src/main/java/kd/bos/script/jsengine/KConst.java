/*
 * Holds the shared constants of the script engine: how a KContext is configured (interpreted mode,
 * instruction callback interval), the paths of the two config files loaded at context start, and
 * the name prefixes given to objects the engine defines in script scope.
 */
package kd.bos.script.jsengine;

public class KConst {
	
	public static final String version = "K-SDK V0.1";
	public static final int scriptOptimizationLevel = -1; //脚本优化等级, -1为解释方式，无class输出，方便调试。
	/**
	 * Passed to setInstructionObserverThreshold in the KContext constructor, so the factory's
	 * instruction check runs about once per 100000 interpreted instructions.
	 */
	public static final int instructionObserverThreshold = 100000;
	@Deprecated
	public static final int max_instructions = 100000000; //指令执行阀
	public static final String script_source_name = "KScript";
	/**
	 * KContext.init loads the class file as a list of classes or modules to require, and the
	 * object file as name/class pairs defined as constants.
	 */
	public static final String sdk_script_class_file = "/conf/kscript_define_class.conf";
	public static final String sdk_script_const_file = "/conf/kscript_define_object.conf";
	public static final String object_name_dynamicclass_prefix = "__SDK_GEN__";
	/**
	 * Combined with a suffix into the names below, e.g. "__SDK_CONST__console".
	 */
	private static final String ENGINE_OBJECT_NAME_PREFIX = "__SDK_CONST__";
	public static final String object_name_namespace = ENGINE_OBJECT_NAME_PREFIX + "namespace";
	public static final String object_name_scriptable_object = ENGINE_OBJECT_NAME_PREFIX + "object";
	public static final String object_name_console = ENGINE_OBJECT_NAME_PREFIX + "console";
	public static final String object_name_bigdecimal = "BigDecimal";
	public static final String object_function_constructor = "constructor";
	public static final String object_function_getclassname = "getClassName";
	public static final String object_function_getnamespace = "getNamespace";
	public static final String object_function_getnativeclass = "getNativeClass";
	public static final String allow_non_ksobject_rhino_prefix = "org.mozilla.javascript.";
	public static final String allow_non_ksobject_proxy_prefix = "com.sun.proxy.";
	
	
}
