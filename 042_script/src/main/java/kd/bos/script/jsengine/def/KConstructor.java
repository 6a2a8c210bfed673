/*
 * Creates the Java bean behind a scripted object and wraps it in a generated wrapper subclass. The
 * shape of the arguments decides how the bean is obtained. With no arguments the no-arg
 * constructor is used. A single plain JS object is converted for a one-parameter constructor and
 * is later copied onto the wrapper. A created-tag pair, or one argument of exactly the bean class,
 * reuses that bean. Any other arguments go through the runtime's constructor matching, and every
 * failure is rethrown as a ScriptException.
 */
package kd.bos.script.jsengine.def;

import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

import kd.bos.script.ScriptException;
import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

class KConstructor {
	static KDyWrapper construct(String jsType, Class<? extends KDyWrapper> dyWrapperSubCls, Class<?> beanCls,
			Object[] args, Context cx) throws ScriptException {
		try {
			Object beanObj = null;
			NativeObject option = null;
			if ((args == null) || (args.length == 0)) {
				beanObj = beanCls.newInstance();
			} else if ((args.length == 1) && ((args[0] instanceof NativeObject))) {
				// a single plain JS object is used as an option bag for the bean
				option = (NativeObject) args[0];
				Object js;
				// Each one-parameter constructor is tried and the last one that succeeds wins; a
				// failed conversion or instantiation ends the whole call.
				for (Constructor<?> cc : beanCls.getConstructors()) {
					if (cc.getParameterCount() == 1) {
						js = KJsType.js2java(option, cc.getParameterTypes()[0]);
						beanObj = cc.newInstance(new Object[] { js });
					}
				}
				if (beanObj == null) {
					beanObj = beanCls.newInstance();
				}
			} else if ((args.length == 2) && (args[0] == KDyWrapper.ALREADY_CREATED_TAG)
					&& (args[1].getClass() == beanCls)) {
				beanObj = args[1];
			} else if ((args.length == 1) && (args[0] != null) && (beanCls == args[0].getClass())) {
				beanObj = args[0];
			} else {
				Callable<?> callable = KRuntime.matchConstructor(beanCls, args, cx);
				if (callable == null) {
					throw new IllegalArgumentException(jsType + Resources.getString("未找到匹配的构造方法。", "KConstructor_0",
							"bos-serverscript", new Object[0]));
				}
				beanObj = callable.call();
			}
			KDyWrapper jsObj = KDyWrapper.createJavaDyWrapper(dyWrapperSubCls, beanObj, beanCls);
			if (option != null) {
				for (Object key : option.getAllIds()) {
					if ((key instanceof String)) {
						String name = (String) key;
						jsObj.put(name, jsObj, option.get(name, option));
					}
				}
				// Unknown names on the option object then resolve through the wrapper and its bean
				// methods.
				option.setPrototype(jsObj);
			}
			// Scripts can reach the raw bean through the "super" property.
			jsObj.put("super", jsObj, beanObj);
			return jsObj;
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}
}
