/*
 * Wraps a script function and its native engine object. Two static checks recognize its
 * call(Object[]) and getNativeFunction() methods by reflection.
 */
package kd.bos.script;

import java.lang.reflect.Method;

public interface ScriptFunction {

	Object getNativeFunction();

	@SuppressWarnings("unchecked")
	<T> T call(Object... args);

	static boolean isCallMethod(Method method) {
		return method.getParameterCount() == 1
				&& method.getParameterTypes()[0] == Object[].class && method.getName().equals("call");
	}

	static boolean isGetNativeFunctionMethod(Method method) {
		return method.getParameterCount() == 0 && method.getName().equals("getNativeFunction");
	}
}
