/*
 * Finds the class a type supplies for ScriptWrapper's type parameter, caching the answer per
 * class. It climbs superclasses to the class that itself declares ScriptWrapper and reads the type
 * argument there. When that argument is a type variable, its bound and index travel back down, and
 * each subclass that passes a concrete argument at that index replaces it. TypeInfo carries the
 * resolved class and that index.
 */
package kd.bos.script.jsengine.def.typemap;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.script.jsengine.def.KDyTypeCache;
import kd.bos.util.resource.Resources;

class KScriptObjectGenericResolver {
	/**
	 * Returns defaultCls when no ScriptWrapper is found; that result is cached as well and is
	 * reused whatever defaultCls later calls pass.
	 */
	public static Class<?> getScriptWrapperGT(Class<?> cls, Class<?> defaultCls) {
		Map<Class<?>, Class<?>> cache = KDyTypeCache.getScriptObjectGenericMap();
		Class<?> gtType = cache.get(cls);
		if (gtType != null) {
			return gtType;
		}
		synchronized (cache) {
			gtType = cache.get(cls);
			if (gtType != null) {
				return gtType;
			}
			TypeInfo ti = getScriptWrapperGTInfo(cls);
			if (ti == null) {
				gtType = defaultCls;
			} else {
				gtType = ti.type;
			}
			cache.put(cls, gtType);
		}
		return gtType;
	}

	private static TypeInfo getScriptWrapperGTInfo(Class<?> cls) {
		if (cls == null) {
			return null;
		}
		boolean atThisCls = false;
		// Only interfaces declared directly on cls count; a superclass or sub-interface path is
		// handled by the recursion on superclasses.
		for (Class<?> icls : cls.getInterfaces()) {
			if (icls == ScriptWrapper.class) {
				atThisCls = true;
				break;
			}
		}
		if (atThisCls) {
			return findOnCurrentCls(cls);
		} else {
			// Example: A<T extends Foo> implements ScriptWrapper<T> gives (Foo, 0); for B extends
			// A<Bar>, findOnFatherCls reads argument 0 and yields (Bar, -1).
			TypeInfo ti = getScriptWrapperGTInfo(cls.getSuperclass());
			if (ti != null) {
				return findOnFatherCls(cls, ti);
			} else {
				return null;
			}
		}
	}

	private static TypeInfo findOnCurrentCls(Class<?> cls) {
		for (Type gt : cls.getGenericInterfaces()) {
			if (gt instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) gt;
				if (pt.getRawType() != ScriptWrapper.class) {
					continue;
				}
				Type[] gts = pt.getActualTypeArguments();
				// A raw ScriptWrapper declaration is a plain Class, not a ParameterizedType, so
				// the loop finds nothing and returns null.
				if (gts.length == 0) {
					return null;
				}
				return tryGetTypeInfo(cls, gts[0]);
			}
		}
		return null;
	}

	private static TypeInfo findOnFatherCls(Class<?> cls, TypeInfo ti) {
		// Index -1 means the type is already concrete, so subclasses cannot change it.
		if (ti.gtIndex == -1) {
			return ti;
		}
		Type type = cls.getGenericSuperclass();
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			Type find = pt.getActualTypeArguments()[ti.gtIndex];
			TypeInfo sti = tryGetTypeInfo(cls, find);
			if (sti != null) {
				return sti;
			}
		}
		// A raw superclass, or a variable not declared on cls, leaves the ancestor's result in
		// place.
		return ti;
	}

	private static TypeInfo tryGetTypeInfo(Class<?> cls, Type find) {
		if (find instanceof TypeVariable) {
			return tryGetTypeInfoByTypeVariable(cls, (TypeVariable<?>) find);
		} else {
			if (find instanceof ParameterizedType) {
				find = ((ParameterizedType) find).getRawType();
			}
			return new TypeInfo((Class<?>) find, -1);
		}
	}

	/**
	 * Matches by name against cls's own type parameters and uses its first bound, which is Object
	 * when none is given; the position is kept so a subclass can pick its argument at the same
	 * index.
	 */
	private static TypeInfo tryGetTypeInfoByTypeVariable(Class<?> cls, TypeVariable<?> find) {
		String typeName = find.getTypeName();
		int i = 0;
		for (TypeVariable<?> tv : cls.getTypeParameters()) {
			if (tv.getName().equals(typeName)) {
				if (tv.getBounds().length > 1) {
					throw new KRuntimeException(
							cls.getName() + Resources.getString("中应明确", "KScriptObjectGenericResolver_0", "bos-serverscript", new Object[0])
									+ ScriptWrapper.class.getName() + Resources.getString("的泛型类型，不能有多个supper。", "KScriptObjectGenericResolver_1", "bos-serverscript",
											new Object[0])
					);
				}
				Type findGT = tv.getBounds()[0];
				if (findGT instanceof ParameterizedType) {
					findGT = ((ParameterizedType) findGT).getRawType();
				}
				return new TypeInfo((Class<?>) findGT, i);
			}
			i++;
		}
		return null;
	}

	/**
	 * type is the resolved class; gtIndex is the type-variable position, or -1 when fixed.
	 */
	static class TypeInfo {
		private Class<?> type;
		private int gtIndex;

		TypeInfo(Class<?> type, int gtIndex) {
			this.type = type;
			this.gtIndex = gtIndex;
		}
	}
}
