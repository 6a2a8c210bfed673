/*
 * Base class for the generated wrappers. Each instance holds a Java bean and answers script
 * lookups from two tables that KDyDefine caches per generated class: an id map for prototype ids
 * and a function caller that invokes bean methods by name. createJavaDyWrapper reflectively calls
 * a subclass's (Object, Class) constructor. createJsDyWrapper instead goes through the script
 * context with a created-tag pair, so that the constructor path reuses the given bean. Lookups
 * that miss the ordinary properties fall back to the function caller, and deleting properties is
 * refused.
 */
package kd.bos.script.jsengine.def;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.script.ScriptException;
import kd.bos.script.ScriptObject;
import kd.bos.script.ScriptTracker;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.annotations.JSConstructor;

public class KDyWrapper extends KObject implements ScriptWrapper<Object> {
	private static final long serialVersionUID = -5584034927832842215L;
	/**
	 * Identity sentinel; KConstructor checks it as the first of two arguments to reuse an existing
	 * bean.
	 */
	protected static final Object ALREADY_CREATED_TAG = new Object();

	private final PrototypeIdMap idMap;
	private final KDyWrapperFunctionCaller functionCaller;
	private final String className;
	private Class<?> beanCls;
	protected Object beanObj;

	public static KDyWrapper createJavaDyWrapper(Class<? extends KDyWrapper> dyWrapperSubCls, Object beanObject,
			Class<?> beanCls) throws ScriptException {
		try {
			return dyWrapperSubCls.getConstructor(new Class[] { Object.class, Class.class })
					.newInstance(new Object[] { beanObject, beanCls });
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			throw new ScriptException(e);
		}
	}

	public static ScriptObject createJsDyWrapper(Object value) throws ScriptException {
		try {
			return KContext.get().createObject(value.getClass(), new Object[] { KDyWrapper.ALREADY_CREATED_TAG, value });
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	@JSConstructor
	public KDyWrapper() {
		this(null, null);
	}

	public KDyWrapper(Object beanObj, Class<?> beanCls) {
		this.beanObj = beanObj;
		// Both tables are keyed by the runtime class, so a subclass must be registered by
		// KDyDefine before any instance is built.
		this.idMap = KDyTypeCache.getDyClsIdMap().get(getClass());
		this.functionCaller = KDyTypeCache.getDyClsFunctionCallerMap().get(getClass());
		if (beanCls == null) {
			// A generated subclass overrides getNativeClass to return the wrapped class, so the
			// no-arg constructor still gets the right type.
			this.beanCls = getNativeClass();
		} else {
			this.beanCls = beanCls;
		}
		this.className = KJsType.getJSTypeName(this.beanCls);
	}

	protected void fillConstructorProperties(IdFunctionObject ctor) {
		super.fillConstructorProperties(ctor);
		ctor.setParentScope(getParentScope());
	}

	public Class<?> getNativeClass() {
		return this.beanCls;
	}

	public String getClassName() {
		// Generated subclasses override this method and getNamespace with fixed values.
		return null;
	}

	public String getNamespace() {
		return null;
	}

	public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// The function id maps back to a method name, and the function caller then chooses among
		// that name's overloads.
		PrototypeIdMap.ID id = this.idMap.get(f.methodId());
		if (id != null) {
			return this.functionCaller.call(id.name, cx, scope, thisObj, args);
		}

		throw new IllegalArgumentException(f.getFunctionName());
	}

	protected void initPrototypeId(int id) {
		PrototypeIdMap.ID idEntry = this.idMap.get(id);

		if (idEntry == null) {
			throw new IllegalArgumentException(String.valueOf(id));
		}

		initPrototypeMethod(this.className, id, idEntry.name, idEntry.arity);
	}

	protected int findPrototypeId(String s) {
		PrototypeIdMap.ID id = this.idMap.get(s);

		if (id == null) {
			// Zero tells the prototype machinery that the name is not one of this type's prototype
			// members.
			return 0;
		}

		return id.value;
	}

	public Object unwrap() {
		Object obj = this.beanObj;
		// Nested wrappers are peeled until a plain object remains, and the loop stops early when a
		// wrapper returns itself.
		while (((obj instanceof Wrapper)) || ((obj instanceof ScriptWrapper))) {
			Object unWrapObj;
			if ((obj instanceof Wrapper)) {
				unWrapObj = ((Wrapper) obj).unwrap();
			} else {
				unWrapObj = ((ScriptWrapper) obj).unwrap();
			}

			if (unWrapObj == obj) {
				break;
			}

			obj = unWrapObj;
		}

		return obj;
	}

	public Object getDefaultValue(Class<?> typeHint) {
		return unwrap();
	}

	public void __release() {
		// Only a bean that is itself a ScriptObject is released and dropped; other beans stay
		// referenced.
		if ((this.beanObj instanceof ScriptObject)) {
			((ScriptObject) this.beanObj).__release();

			ScriptTracker.track("release " + this.beanObj);
			this.beanObj = null;
		}

		super.__release();
	}

	public Map<String, List<Method>> __getFunctionMap() {
		// A copy, so callers cannot change the caller's shared map.
		return new HashMap(this.functionCaller.getFunctionMap());
	}

	public String toString() {
		return super.toString();
	}

	public Object get(int index, Scriptable start) {
		Object obj = super.get(index, start);

		if (obj == NOT_FOUND) {
			// A numeric index that misses is treated as a prototype id and retried by its method
			// name.
			PrototypeIdMap.ID id = this.idMap.get(index);
			if (id != null) {
				return get(id.name, start);
			}
		}

		return obj;
	}

	public Object get(String name, Scriptable start) {
		Object obj = super.get(name, start);

		if (obj == NOT_FOUND) {
			Callable callable = this.functionCaller.getCallable(name);

			if (callable != null) {
				return callable;
			}
		}

		return obj;
	}

	public boolean has(int index, Scriptable start) {
		return (this.idMap.get(index) != null) || (super.has(index, start));
	}

	public boolean has(String name, Scriptable start) {
		// Any exported function name counts as present even before a property for it exists.
		return (this.functionCaller.getFunctionMap().containsKey(name)) || (super.has(name, start));
	}

	public void delete(int index) {
		throw new UnsupportedOperationException();
	}

	public void delete(String name) {
		throw new UnsupportedOperationException();
	}
}
