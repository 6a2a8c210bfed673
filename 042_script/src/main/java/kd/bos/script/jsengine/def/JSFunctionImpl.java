package kd.bos.script.jsengine.def;

import java.lang.annotation.Annotation;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * A {@code @JSFunction} (default name) built at run time, put on generated wrapper methods.
 */
@SuppressWarnings("all")
class JSFunctionImpl implements JSFunction {

	@Override
	public Class<? extends Annotation> annotationType() {
		return JSFunction.class;
	}

	@Override
	public String value() {
		return "";
	}
}
