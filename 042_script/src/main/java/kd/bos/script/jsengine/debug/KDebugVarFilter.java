package kd.bos.script.jsengine.debug;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.script.jsengine.def.KNamespace;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaPackage;

/**
 * Which properties the debugger lists as variables: never the prototype and parent links or the
 * engine's own names; of the top scope ("this") not the built-ins, the engine's global functions,
 * the defined script classes, namespaces, Java packages and classes.
 */
final class KDebugVarFilter {

	private static final Set<String> GLOBAL_NAMES = new HashSet<>(Arrays.asList("NaN", "Infinity", "undefined"));

	private KDebugVarFilter() {
	}

	static boolean publishedId(String id, boolean isThisObj) {
		if ("__proto__".equals(id) || "__parent__".equals(id) || id.startsWith("__SDK_")) {
			return false;
		}
		return !isThisObj || !(KKeys.js_reserved_class_names.contains(id) || GLOBAL_NAMES.contains(id));
	}

	static boolean publishedIdValue(String id, Object value, boolean isThisObj, Set<String> definedClassSet) {
		if (!isThisObj) {
			return true;
		}
		if (definedClassSet.contains(id) || value instanceof KNamespace || value instanceof NativeJavaPackage
				|| value instanceof NativeJavaClass) {
			return false;
		}
		// built-in functions; functions a script defined are NativeFunctions
		return !(value instanceof BaseFunction) || value instanceof NativeFunction;
	}
}
