package kd.bos.script.jsengine.def;

import java.lang.annotation.Annotation;

import org.mozilla.javascript.annotations.JSStaticFunction;

/**
 * A {@code @JSStaticFunction} (default name) built at run time, put on generated static wrapper
 * methods.
 */
@SuppressWarnings("all")
class JSStaticFunctionImpl implements JSStaticFunction {

	@Override
	public Class<? extends Annotation> annotationType() {
		return JSStaticFunction.class;
	}

	@Override
	public String value() {
		return "";
	}
}
