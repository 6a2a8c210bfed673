/*
 * Base Rhino object for service scripts. Subclasses report their simple class name as their
 * JavaScript class name and string form, and they register with KContext for release only when
 * __isReleaseable returns true.
 */
package kd.bos.script.jsengine.def;

import kd.bos.script.ScriptObject;
import kd.bos.script.jsengine.KContext;

import org.mozilla.javascript.IdScriptableObject;

/**
 * JavaScript对象，可以在服务脚本中，支持继承自KObject
 *
 */
public class KObject extends IdScriptableObject implements ScriptObject{

	private static final long serialVersionUID = 1008203854620575508L;
	
	public KObject() {
		// This calls an overridable method from the constructor, before subclass fields are
		// initialised, so an override must not read them.
		if (this.__isReleaseable())
			KContext.get().addScriptObject(this);
	}

	@Override
	public String getClassName() {
		if (this.getClass() == KObject.class) {
			return "__SDK_CONST__object";
		} else {
			return this.getClass().getSimpleName();
		}
	}
	
	@Override
	public String toString() {
		return this.getClassName();
	}

	@Override
	public void __release() {
	}

	@Override
	public boolean __isReleaseable() {
		return false;
	}

	@Override
	public Object getDefaultValue(Class<?> typeHint) {
		// With no type hint the conversion yields the class name.
		if (typeHint == null)
			return this.toString();
		return super.getDefaultValue(typeHint);
	}

}
