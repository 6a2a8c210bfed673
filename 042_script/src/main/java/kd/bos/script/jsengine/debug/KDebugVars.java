/*
 * Turns the state of a paused script frame into a DebugResult: the this object and the local scope
 * become nested maps, and each watch expression gets a value. The entry points pick which parts to
 * fill and call build. The per-frame work runs inside the debug executor's inspect call.
 * appendVariable filters each property id through KDebugVarFilter and hands non-trivial values to
 * resolveObject, which branches on type to write a string, a list or a nested map tagged with
 * "$$type". resolveEvaluate uses the same resolution for one evaluated expression.
 */
package kd.bos.script.jsengine.debug;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.script.ScriptClassInfo;
import kd.bos.script.ScriptException;
import kd.bos.script.ScriptFunction;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.script.log.KScriptLogable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * 调试变量
 */
class KDebugVars implements KScriptLogable {

	/**
	 * 值：未找到
	 */
	private static final String NOT_AVAILABLE = "(not available)";

	/**
	 * 值：undefined字符串
	 */
	private static final String UNDEFINED = "undefined";

	/**
	 * 值：null字符串
	 */
	private static final String NULL = "null";

	/**
	 * 错误前缀
	 */
	private static final String ERROR_PREFIX = "[error] ";

	/**
	 * 创建DebugResult实例，包含变量和观察变量
	 * 
	 * @return 不会为null
	 */
	static DebugResult buildAll(KDebugger debugger, KStackFrame kframe) {
		return build(debugger, kframe, true, true);
	}

	/**
	 * 创建DebugResult实例，没有变量和观察变量
	 * 
	 * @return 不会为null
	 */
	static DebugResult buildNone(KDebugger debugger, KStackFrame kframe) {
		return build(debugger, kframe, false, false);
	}

	/**
	 * 创建DebugResult实例，只有变量
	 * 
	 * @return 不会为null
	 */
	static DebugResult buildVariables(KDebugger debugger, KStackFrame kframe) {
		return build(debugger, kframe, true, false);
	}

	/**
	 * 创建DebugResult实例，只有观察变量
	 * 
	 * @return 不会为null
	 */
	static DebugResult buildWatches(KDebugger debugger, KStackFrame kframe) {
		return build(debugger, kframe, false, true);
	}

	/**
	 * A null frame means there is no pause to report, so the result is marked not running, with
	 * current line -1 and no variables or watches.
	 */
	private static DebugResult build(KDebugger debugger, KStackFrame kframe, boolean variables, boolean watches) {
		DebugResult result = new DebugResult();
		result.setDebugId(debugger.getDebugId());
		if (kframe == null) {
			result.setRunning(false);
			result.setSuccess(true);
			result.setCurrentLine(-1);
			return result;
		}

		result.setRunning(true);
		result.setSuccess(true);

		if (variables) {
			appendVariables(result, kframe, debugger);
		}

		if (watches) {
			// Watches are filtered with an empty set of defined class names, while variables use
			// the names collected from the script context.
			appendWatches(result, kframe, debugger, new HashSet<>());
		}

		return result;
	}

	private static void appendVariables(DebugResult result, KStackFrame kframe, KDebugger debugger) {
		DIM.StackFrame frame = kframe.getDebugFrame();
		// Without a debug frame, neither the variables map nor the current line is set.
		if (frame == null) {
			return;
		}

		result.setCurrentLine(frame.getBreakPointLineNumber());

		Map<String, Object> map = new HashMap<>();
		result.setVariables(map);
		// The second argument supplies a description of the work for the executor.
		debugger.getDebugExecutor().inspect(new Callable<Object>() {
			@Override
			public Object call() throws ScriptException {
				try {
					// The names of all defined script classes feed KDebugVarFilter's value check.
					Set<ScriptClassInfo> definedClassSet = debugger.getScriptExecutor().getContext()
							.getAllDefinedClasses();
					Set<String> nameSet = new HashSet<>(definedClassSet.size());
					for (ScriptClassInfo cls : definedClassSet) {
						nameSet.add(cls.getName());
					}

					Object thisObj = frame.thisObj();

					Map<String, Object> thisMap = new HashMap<>();
					map.put("this", thisMap);
					thisMap.put("$$type", thisObj.getClass().getSimpleName());
					appendVariable(debugger, thisObj, debugger.getDim().getObjectIds(thisObj), thisMap, true,
							nameSet);

					Object local = frame.scope();
					// When the scope is the this object itself, the same map is shared under
					// "local" instead of walking the object twice.
					if (local == thisObj) {
						map.put("local", thisMap);
					} else {
						Map<String, Object> localMap = new HashMap<>();
						map.put("local", localMap);
						localMap.put("$$type", local.getClass().getSimpleName());
						appendVariable(debugger, local, debugger.getDim().getObjectIds(local), localMap, false,
								nameSet);
					}

				} catch (Exception e) {
					// Any failure while reading the frame is rethrown as a ScriptException from
					// inside the inspect call.
					throw new ScriptException(e);
				}
				return null;
			}
		}, () -> {
			return "inspect variables";
		});
	}

	private static void appendVariable(KDebugger debugger, Object scope, Object[] objectIds, Map<String, Object> map,
			boolean isThisObj, Set<String> definedClassSet) {
		String key = null;
		for (int i = 0; i < objectIds.length; i++) {
			key = String.valueOf(objectIds[i]);
			// Ids are filtered before the property is read, and the read value is filtered again
			// before it is stored.
			if (KDebugVarFilter.publishedId(key, isThisObj)) {
				Object value = debugger.getDim().getObjectProperty(scope, key);
				if (!KDebugVarFilter.publishedIdValue(key, value, isThisObj, definedClassSet)) {
					continue;
				}
				if (value == null) {
					value = NULL;
				} else if (value instanceof Undefined) {
					value = UNDEFINED;
				} else {
					try {
						// Each property starts a fresh identity set. A true result means
						// resolveObject has already written this key itself, or has skipped it as
						// already seen; false means a simple value that is stored as its
						// objectToString text.
						if (resolveObject(debugger, key, value, map, definedClassSet,
								Collections.newSetFromMap(new IdentityHashMap<>()))) {
							continue;
						} else {
							value = debugger.getDim().objectToString(value);
						}
					} catch (Exception t) {
						// A failing property stores its error message under its key, so the
						// remaining ids are still listed.
						value = ERROR_PREFIX + t.getMessage();
					}
				}
				map.put(key, value);
			}
		}
	}

	/**
	 * 将对象映射到JsType
	 * 
	 * @return false不支持
	 */
	private static boolean resolveObject(KDebugger debugger, String key, Object value, Map<String, Object> map,
			Set<String> definedClassSet, Set<Object> resolvedSet) {

		// Returns false for values the caller should store as plain text, and true once the key
		// has been handled here.
		if (value == null || value == Undefined.instance) {
			return false;
		}

		value = KJsType.js2java(value);

		// Script function proxies are unwrapped to the native function they wrap before type
		// checks.
		if (value instanceof ScriptFunction) {
			// 内置代理方法
			value = ((ScriptFunction) value).getNativeFunction();
		}

		final Class<?> valueCls = value.getClass();
		if (KClassUtils.isPrimitiveOrWrapper(valueCls) || KClassUtils.isPrimitiveWrapperArray(valueCls)
				|| Enum.class.isAssignableFrom(valueCls) || String.class.isAssignableFrom(valueCls)) {// 8大基本类型的包装类是一个特例
			return false;
		}

		// Identity comparison catches an object reached again through its own graph. A repeat
		// returns true without writing anything, so that entry is left out.
		if (resolvedSet.contains(value)) {
			return true;// 已解析
		} else {
			resolvedSet.add(value);
		}

		// BaseFunction and NativeArray are both Rhino Scriptables, so they must be tested before
		// the general Scriptable branch.
		if (value instanceof BaseFunction) {// Rhino内置函数类
			resolveObjectBaseFunction(key, value, map);

		} else if (value.getClass().isArray()) {// Java数组

			resolveObjectArray(debugger, key, value, map, definedClassSet, resolvedSet);

		} else if (value instanceof NativeArray) {// Rhino数组

			resolveObjectNativeArray(debugger, key, value, map, definedClassSet, resolvedSet);

		} else if (value instanceof Scriptable) {// Rhino类

			resolveObjectScriptable(debugger, key, value, map, definedClassSet, valueCls);

		} else {
			resolveObjectDefault(debugger, key, value, map, definedClassSet, valueCls, resolvedSet);
		}
		return true;
	}

	private static void resolveObjectBaseFunction(String key, Object value, Map<String, Object> map) {
		BaseFunction function = (BaseFunction) value;
		String funcName = function.getFunctionName();
		// For example, type "function" with name "sum" gives "function sum()", and an empty name
		// gives "function()".
		String toString = function.getTypeOf() + (funcName.length() == 0 ? "" : " ") + funcName + "()";
		map.put(key, toString);
	}

	private static void resolveObjectArray(KDebugger debugger, String key, Object value, Map<String, Object> map,
			Set<String> definedClassSet, Set<Object> resolvedSet) {
		int n = Array.getLength(value);
		List<Object> list = new ArrayList<>(n);

		for (int i = 0; i < n; i++) {
			Object arrayValue = Array.get(value, i);
			Map<String, Object> valueMap = new HashMap<>();
			// Each element is resolved under a temporary key in a throwaway map. An element
			// already seen yields null in the list. Simple elements keep their java type through
			// js2java instead of becoming text.
			if (resolveObject(debugger, "V", arrayValue, valueMap, definedClassSet, resolvedSet)) {
				list.add(valueMap.get("V"));
			} else {
				list.add(KJsType.js2java(arrayValue));
			}
		}

		map.put(key, list);
	}

	private static void resolveObjectNativeArray(KDebugger debugger, String key, Object value, Map<String, Object> map,
			Set<String> definedClassSet, Set<Object> resolvedSet) {
		NativeArray array = (NativeArray) value;

		List<Object> list = new ArrayList<>(array.size());

		// Only the ids the array reports are read, so missing indexes add no entries.
		Object[] ids = array.getIds();
		for (Object i : ids) {
			Object arrayValue = array.get(i);

			Map<String, Object> valueMap = new HashMap<>();
			if (resolveObject(debugger, "V", arrayValue, valueMap, definedClassSet, resolvedSet)) {
				list.add(valueMap.get("V"));
			} else {
				list.add(KJsType.js2java(arrayValue));
			}
		}

		map.put(key, list);
	}

	private static void resolveObjectScriptable(KDebugger debugger, String key, Object value, Map<String, Object> map,
			Set<String> definedClassSet, Class<?> valueCls) {
		Map<String, Object> newMap = new HashMap<>(); // 不使用Collections.emptyMap(),因为newMap可能会加入元素
		map.put(key, newMap);
		newMap.put("$$type", valueCls.getSimpleName());
		// Properties of the nested object are listed through the same id filter, with this-object
		// rules off.
		appendVariable(debugger, value, debugger.getDim().getObjectIds(value), newMap, false,
				definedClassSet);
	}

	private static void resolveObjectDefault(KDebugger debugger, String key, Object value, Map<String, Object> map,
			Set<String> definedClassSet, Class<?> valueCls, Set<Object> resolvedSet) {

		// Only types KJsType recognises as KS object types are expanded into maps; anything else
		// is stored as its objectToString text.
		if (!KJsType.isKSObjectType(valueCls)) {
			map.put(key, debugger.getDim().objectToString(value));
			return;
		}
		Map<String, Object> newMap = new HashMap<>(8); // 不使用Collections.emptyMap(),因为newMap可能会加入元素
		map.put(key, newMap);
		newMap.put("$$type", valueCls.getSimpleName());
		for (Method method : valueCls.getMethods()) {
			boolean condition = KJsType.isKSObjectMethod(method) && method.getReturnType() != void.class
					&& (method.getName().startsWith("get") || method.getName().startsWith("is"))
					&& !"getClass".equals(method.getName()) && Modifier.isPublic(method.getModifiers())
					&& method.getParameterTypes().length == 0;
			if (condition) {
				String name = method.getName();
				// Property names come from the method name: getUserName gives userName and
				// isActive gives active, while a method named just get or is keeps that name.
				int i = name.startsWith("get") ? 3 : 2;
				String prop = name.substring(i);
				if (name.equals("get") || name.equals("is")) {
					prop = name;
				} else {
					prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
				}

				Object propValue = null;
				try {
					propValue = method.invoke(value);
					// A getter that returns the object itself is skipped so the map does not
					// contain itself.
					if (propValue == value) {
						continue;
					}

					// A null result is stored as a real null, not the "null" string.
					if (propValue != null) {
						if (resolveObject(debugger, prop, propValue, newMap, definedClassSet, resolvedSet)) {
							continue;
						} else {
							propValue = debugger.getDim().objectToString(propValue);
						}
					}
				} catch (Exception t) {
					// An exception from the getter is stored as text under the property name, and
					// the other getters still run.
					propValue = ERROR_PREFIX + t.getMessage();
				}
				newMap.put(prop, propValue);
			} else {
				continue;
			}
		}
	}

	/**
	 * 向result添加观察变量结果
	 */
	private static void appendWatches(DebugResult result, KStackFrame kframe, KDebugger debugger,
			Set<String> definedClassSet) {
		// getWatches creates an empty set if none exists yet.
		Set<String> watches = debugger.getWatches();
		Map<String, Object> map = new HashMap<>();
		result.setWatches(map);
		DIM.StackFrame frame = kframe.getDebugFrame();
		if (frame != null) {
			result.setCurrentLine(frame.getBreakPointLineNumber());

			debugger.getDebugExecutor().inspect(new Callable<Object>() {
				@Override
				public Object call() throws ScriptException {
					try {
						Object scope = frame.scope();
						// Watches that name a property of the current scope are read directly; any
						// other expression goes through eval.
						List<Object> objectIds = ImmutableList.copyOf(debugger.getDim().getObjectIds(scope));
						String key = null;
						for (Iterator<String> iter = watches.iterator(); iter.hasNext();) {
							key = iter.next();
							Object value = null;
							if (objectIds.contains(key)) {
								value = debugger.getDim().getObjectProperty(scope, key);
							} else {
								try {
									// A failed evaluation is logged and shown as not available
									// instead of failing the whole watch list.
									value = debugger.getDim().eval(key, true);
								} catch (Exception e) {
									log.warn(e.getMessage(), e);
									value = NOT_AVAILABLE;
								}
							}

							if (value == null) {
								value = NULL;
							} else if (value instanceof Undefined) {
								value = UNDEFINED;
							} else {
								try {
									if (resolveObject(debugger, key, value, map, definedClassSet,
											Collections.newSetFromMap(new IdentityHashMap<>()))) {
										continue;
									} else {
										value = debugger.getDim().objectToString(value);
									}
								} catch (Exception t) {
									value = ERROR_PREFIX + t.getMessage();
									log.warn(String.valueOf(value), t);
								}
							}
							// Simple watch values are stored as strings; structured ones have
							// already been written by resolveObject.
							map.put(key, String.valueOf(value));
						}
					} catch (Exception e) {
						throw new ScriptException(e);
					}
					return null;
				}
			}, () -> {
				return "inspect watches";
			});
		} else {
			for (String exp : watches) {
				// With no debug frame, every watch is reported as not available.
				map.put(exp, NOT_AVAILABLE);
			}
		}
	}

	/**
	 * 计算表达式并解析结果
	 * 
	 * @param expression
	 *            表达式
	 * @param debugger
	 *            调试器
	 * @return resolved object
	 */
	static Object resolveEvaluate(String expression, KDebugger debugger) {
		// Evaluation and resolution both happen inside inspect, whose return value is passed back
		// to the caller.
		return debugger.getDebugExecutor().inspect(() -> {
			Object ret = debugger.getDim().eval(expression, true);

			Set<ScriptClassInfo> definedClassSet = debugger.getScriptExecutor().getContext().getAllDefinedClasses();
			Set<String> nameSet = new HashSet<>(definedClassSet.size());
			for (ScriptClassInfo cls : definedClassSet) {
				nameSet.add(cls.getName());
			}

			Map<String, Object> map = new HashMap<>();
			// A resolved result comes back as the map, list or text written under the temporary
			// key; anything else is returned through js2java.
			if (resolveObject(debugger, "V", ret, map, nameSet, Collections.newSetFromMap(new IdentityHashMap<>()))) {
				return map.get("V");
			} else {
				return KJsType.js2java(ret);
			}
		}, () -> {
			return "evaluate " + expression;
		});
	}

}
