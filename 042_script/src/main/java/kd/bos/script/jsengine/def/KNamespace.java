/*
 * Builds dotted namespace objects inside a Rhino scope and registers classes under them. The
 * varargs defineNamespace checks the name's pattern and the class shutter, then creates or reuses
 * one KNamespace per segment through the synchronized two-argument overload. Each class is then
 * either defined directly as a Scriptable host class or passed to KDyDefine.defineClassProxy.
 * Direct definitions are deduplicated through the shared set from KDyTypeCache.
 */
package kd.bos.script.jsengine.def;

import java.util.Set;

import kd.bos.script.ScriptException;
import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.KRuntime;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.script.jsengine.mate.KClassShutter;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class KNamespace extends KObject {
	private static final long serialVersionUID = 5642274614181534828L;
	private String namespace;

	@SafeVarargs
	public static void defineNamespace(Scriptable scope, String namespace, Class<?> ... classes) {
		Scriptable thisObj = scope;
		// A null or empty namespace places the classes straight into the given scope.
		if (namespace != null && namespace.length() != 0) {
			// Every segment must start with a lowercase letter followed by lowercase letters or
			// digits: "kd.demo2" passes, while "Kd.demo", "kd..demo" and "2kd" are rejected.
			if (!namespace.matches("([a-z]+[a-z0-9]*)(\\.[a-z]+[a-z0-9]*){0,}")) {
				throw new KRuntimeException(
						Resources.getString("命名空间不规范，应形如：xxx.xxx...(仅允许小写字母与数字)", "KNamespace_0",
								"bos-serverscript", new Object[] {}));
			} else {
				KClassShutter classShutter = KContext.get().getClassShutter();
				if (classShutter != null && !classShutter.visibleToScripts(namespace)) {
					String msg = ScriptRuntime.getMessage1("msg.access.prohibited", namespace);
					throw Context.reportRuntimeError(msg);
				}
				thisObj = KNamespace.defineNamespace(scope, namespace);
			}
		} else {
			thisObj = scope;
		}
		// A null classes array only creates the namespace.
		if (classes == null)
			return;
		try {
			for (Class<?> cls : classes) {
				if (Scriptable.class.isAssignableFrom(cls)) {
					KNamespace.doDefineClass(thisObj, (Class<? extends Scriptable>) cls);
				} else {
					KDyDefine.defineClassProxy(thisObj, namespace, cls);
				}
			}
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}
	
	private static void doDefineClass(Scriptable scope, Class<? extends Scriptable> clazz) throws ScriptException {
		try {
			Set<Class<?>> definedSet = KDyTypeCache.getDefinedSet();
			// The unlocked contains check skips the lock in the common case, and add inside the
			// lock decides which thread runs defineClass. Once a class is in the set, later calls
			// skip defineClass for every scope.
			if (!definedSet.contains(clazz)) {
				synchronized (definedSet) {
					if (definedSet.add(clazz))
						ScriptableObject.defineClass(scope, clazz);
				}
			}
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	public KNamespace(String namespace, Scriptable scope) {
		this.namespace = namespace;
		setParentScope(scope);
	}

	public String getNamespace() {
		return namespace;
	}

	public static synchronized KNamespace defineNamespace(Scriptable scope, String namespace) {
		// "kd.bos.demo" splits into kd, bos and demo. An existing KNamespace named kd in the scope
		// is reused; otherwise a new one is put there, replacing any other value of that name, and
		// bos and demo are nested beneath it.
		String[] ns = namespace.split("\\.");
		Object top = scope.get(ns[0], scope);
		KNamespace nsObj;
		if (top instanceof KNamespace) {
			nsObj = (KNamespace) top;
		} else {
			nsObj = new KNamespace(ns[0], scope);
			scope.put(ns[0], scope, nsObj);
		}
		for (int i = 1; i < ns.length; i++) {
			nsObj = nsObj.createSubNamespace(ns[i]);
		}
		return nsObj;
	}

	private KNamespace createSubNamespace(String namespace) {
		// An existing child namespace is reused, so defining "kd.a" and then "kd.b" keeps both
		// under the same kd object.
		Object old = get(namespace);
		if (old instanceof KNamespace) {
			return (KNamespace) old;
		}
		KNamespace child = new KNamespace(namespace, this);
		put(namespace, this, child);
		return child;
	}

	@Override
	public String toString() {
		return this.namespace;
	}

	@Override
	public String getClassName() {
		return "__SDK_CONST__namespace";
	}

}
