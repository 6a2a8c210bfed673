/*
 * Forwards each call intercepted by ByteBuddy on a wrapper object to its beanObj, invoking the
 * intercepted Method m there with all the original arguments.
 */
package kd.bos.script.jsengine.def;

import java.lang.reflect.Method;

import kd.bos.script.ScriptException;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;

public class KDyWrapperIntercept {
	@RuntimeType
	public static Object intercept(@This Object obj, 
			@Origin Method m, @AllArguments Object[] args) throws ScriptException {
		try {
			KDyWrapper wrapper = (KDyWrapper) obj;
			return m.invoke(wrapper.beanObj, args);
		} catch (Exception e) {
			// Any invocation failure surfaces as ScriptException, including the exception a target
			// method throws.
			throw new ScriptException(e);
		} 
	}
}
