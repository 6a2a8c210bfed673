package kd.bos.script.jsengine.mate;

import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Wraps Java values for scripts: strings, numbers and booleans stay script primitives; objects go
 * through KJsType (script classes, built-in types, safe mode).
 */
public class KWrapFactory extends WrapFactory {

	public static final KWrapFactory INSTANCE = new KWrapFactory();

	private KWrapFactory() {
		setJavaPrimitiveWrap(false);
	}

	@Override
	public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
		return KJsType.wrapAsJavaObject(javaObject, scope, staticType);
	}

	@Override
	public Scriptable wrapJavaClass(Context cx, Scriptable scope, Class<?> javaClass) {
		return KJsType.java2jsClass(scope, javaClass);
	}
}
