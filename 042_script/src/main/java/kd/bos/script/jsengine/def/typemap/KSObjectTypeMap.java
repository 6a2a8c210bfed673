/*
 * Converts Java values into script objects by looking up a constructor lambda keyed by class.
 * There are two registries: user types, which registUserType adds to the user constructor and user
 * standard-type maps, and built-in types, which the static block adds to the inner constructor
 * map. try2KSObject first tries the exact class in the user map. If the class is a KS object type
 * it asks the context to require that class and retries with a standard-type fallback, and last it
 * tries the built-in map with the same fallback. getStandardType maps a class to a canonical
 * supertype and caches the answer in whichever type map it is given.
 */
package kd.bos.script.jsengine.def.typemap;

import java.lang.reflect.Array;
import java.util.Map;

import kd.bos.script.jsengine.KContext;
import kd.bos.script.jsengine.def.KDyTypeCache;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

/**
 * java对象与脚本对象之间的类型映射：
 *  1、注册用户自定义类型的脚本对象构造器；
 *  2、将原始java对象按其标准类型转为对应的脚本对象。
 */
public class KSObjectTypeMap
{
	/**
	 * Turns a Java value into its script object; each registered class, and its standard type,
	 * maps to one such lambda.
	 */
	public static interface KSObjectConstructor{
		Object createKSObject(Object obj);
	}
	
	/**
	 * 注册java类型转成ks类型构造器.
	 * 
	 * @param ksObjectCls 用户自定义类
	 * @param standardCls 自定义类型的标准类型
	 * @param typeName 注册脚本name
	 */
	static void registUserType(Class<?> ksObjectCls, Class<?> standardCls, String typeName) {
		Map<Class<?>, Class<?>> userStandardTypeMap = KDyTypeCache.getUserStandardTypeMap();
		// The unlocked check is a fast exit, and the check is repeated under the lock so two
		// threads registering the same class put it only once; presence in the standard-type map
		// is what marks a class as registered.
		if (userStandardTypeMap.containsKey(ksObjectCls)) {
			return;
		}
		synchronized (userStandardTypeMap) {
			if (userStandardTypeMap.containsKey(ksObjectCls)) {
				return;
			}
			userStandardTypeMap.put(ksObjectCls, standardCls);
			// Namespace and context are resolved each time the lambda runs, not at registration
			// time.
			KSObjectConstructor cc = (obj) -> {
				String namespace = KJsType.getJSNameSpace(ksObjectCls);
				return KContext.get().createObject(namespace, typeName, obj);
			};
			Map<Class<?>, KSObjectConstructor> thUserContructorMap = KDyTypeCache.getUserContructorMap();
			thUserContructorMap.put(ksObjectCls, cc);
			// Keying the same constructor under the standard class lets plain instances of that
			// type convert implicitly; a standard class already claimed by another wrapper throws,
			// and the entries just put for ksObjectCls stay in place.
			if (standardCls != ksObjectCls) {
				if (thUserContructorMap.containsKey(standardCls)) {
					throw new IllegalArgumentException(ksObjectCls.getName() + Resources.getString("所封装的", "KSObjectTypeMap_0", "bos-serverscript", new Object[0])
									+ standardCls.getName() + Resources.getString("已被其它类封装，关系非一一对应会导致无法隐式转换。", "KSObjectTypeMap_1", "bos-serverscript", new Object[0]));
				}
				thUserContructorMap.put(standardCls, cc);
			}
		}
	}
	
	/**
	 * 将原始对象转成脚本对象.
	 * 
	 * @param value 原始对象
	 * @return 脚本对象；找不到构造器时返回原始对象
	 */
	static Object try2KSObject(Object value) {
		if (value == null) {
			return null;
		}
		Class<?> cls = value.getClass();
		// First pass uses the exact class only, so no standard-type computation or cache write
		// happens for registered user classes.
		KSObjectConstructor cc = getKSObjectConstructor(cls, KDyTypeCache.getUserContructorMap(),KDyTypeCache.getUserStandardTypeMap(),false);
		if(cc==null&&KJsType.isKSObjectType(cls)) {
			KContext.get().require(cls.getName());
			// Retries after the require call, this time also falling back to the standard type.
			cc= getKSObjectConstructor(cls, KDyTypeCache.getUserContructorMap(),KDyTypeCache.getUserStandardTypeMap(),true);
		}
		if (cc == null) {
			// Example: an ArrayList has no exact key, getStandardType yields List.class, and that
			// constructor builds a script ArrayList.
			cc = getKSObjectConstructor(cls, KDyTypeCache.getInnerContructorMap(),KDyTypeCache.getInnerStandardTypeMap(),true);
		}
		if (cc == null) {
			return value;
		}
		return cc.createKSObject(value);
	}
	/**
	 * Returns null when neither the exact class nor, with useStandard, its standard type has a
	 * constructor.
	 */
	private static KSObjectConstructor getKSObjectConstructor(Class<?> cls,Map<Class<?>, KSObjectConstructor> contructorMap,Map<Class<?>, Class<?>> typeMap,boolean useStandard) {
		KSObjectConstructor cc = contructorMap.get(cls);
		if (cc == null&&useStandard) {
			Class<?> standardCls = getStandardType(cls, typeMap);
			cc= contructorMap.get(standardCls);
		}
		return cc;
	}
	
	/**
	 * Non-byte arrays, primitive ones included, and NativeArray subclasses are normalised to this
	 * key; byte[] keeps its own key.
	 */
	private static final Class<?> array_cls = Object[].class;
	private static final Class<?> array_buffer_cls = byte[].class;
	
	static{
		Map<Class<?>, KSObjectConstructor> innerContructorMap = KDyTypeCache.getInnerContructorMap();
		// Uses reflective Array access so int[] works as well as Object[]; each element is
		// converted through KJsType.java2js with the new array as parent, e.g. {1,2} gives a
		// length-2 script Array.
		innerContructorMap.put(array_cls, (obj) -> {
			int len = Array.getLength(obj);
			NativeArray array = (NativeArray) KContext.get()
					.createObject("", JSEngineInnerType.Array.name(), Integer.valueOf(len));
			for (int i = 0; i < len; i++) {
				array.put(i, array, KJsType.java2js(Array.get(obj, i), array));
			}
			return array;
		});
		innerContructorMap.put(array_buffer_cls, (obj) -> {
			KContext ctx = KContext.get();
			// Below language version 200 the byte[] is returned unchanged; otherwise its bytes are
			// copied into a new ArrayBuffer of the same length.
			if (ctx.getLanguageVersion() < 200) {
				return obj;
			}
			byte[] bs = (byte[]) obj;
			NativeArrayBuffer nbuf = (NativeArrayBuffer) ctx.createObject("", JSEngineInnerType.ArrayBuffer.name(),
					Integer.valueOf(bs.length));
			System.arraycopy(bs, 0, nbuf.getBuffer(), 0, bs.length);
			return nbuf;
		});
		innerContructorMap.put(java.math.BigDecimal.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.BigDecimal.name(), obj));
		KSObjectConstructor c_boolean = (obj) -> KContext.get().createObject("", JSEngineInnerType.Boolean.name(), obj);
		innerContructorMap.put(boolean.class, c_boolean);
		innerContructorMap.put(Boolean.class, c_boolean);
		// Builds an empty script Date and calls its setTime with the epoch milliseconds, so it
		// holds the same instant as the Java date.
		innerContructorMap.put(java.util.Date.class, (obj) -> {
			KContext ctx = KContext.get();
			Scriptable jsObj = ctx.createObject("", JSEngineInnerType.Date.name());
			Function ctor = (Function) ScriptableObject.getProperty(jsObj, "setTime");
			ctor.call(ctx, jsObj, jsObj, new Object[] { ((java.util.Date) obj).getTime() });
			return jsObj;
		});
		// Receives every Number subclass except BigDecimal, which getStandardType routes to its
		// own key first.
		innerContructorMap.put(Number.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.Number.name(), obj));
		innerContructorMap.put(String.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.String.name(), obj));
		innerContructorMap.put(java.util.Iterator.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.Iterator.name(), obj));
		innerContructorMap.put(java.util.ListIterator.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.ListIterator.name(), obj));
		innerContructorMap.put(java.util.Collection.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.Collection.name(), obj));
		innerContructorMap.put(java.util.List.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.ArrayList.name(), obj));
		innerContructorMap.put(java.util.LinkedList.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.LinkedList.name(), obj));
		// Any Set other than a TreeSet, and likewise any Map other than a TreeMap, becomes the
		// hash-based script type.
		innerContructorMap.put(java.util.Set.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.HashSet.name(), obj));
		innerContructorMap.put(java.util.TreeSet.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.TreeSet.name(), obj));
		innerContructorMap.put(java.util.Map.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.HashMap.name(), obj));
		innerContructorMap.put(java.util.TreeMap.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.TreeMap.name(), obj));
		innerContructorMap.put(java.util.Map.Entry.class, (obj) -> KContext.get().createObject("", JSEngineInnerType.MapEntry.name(), obj));
	}
	/**
	 * Example: Integer gives Number.class, a Date subclass gives Date.class, and a class matching
	 * no rule gives itself.
	 */
	private static Class<?> getStandardType(Class<?> cls, Map<Class<?>, Class<?>> typeMap) {
		/**
		 * 类型计算结果按类缓存。
		 */
		Class<?> standardType = typeMap.get(cls);
		if (standardType != null) {
			return standardType;
		}
		// Locking on the map and checking again keeps two threads from computing and storing the
		// same class at once.
		synchronized (typeMap) {
			/**
			 * 注意顺序：子类型需放在其父类型前面判断。
			 */
			standardType = typeMap.get(cls);
			if (standardType != null) {
				return standardType;
			}else if ((NativeArray.class).isAssignableFrom(cls)) {
				standardType = array_cls;
			}else if ((java.math.BigDecimal.class).isAssignableFrom(cls)) {
				standardType = java.math.BigDecimal.class;
			}else if ((Number.class).isAssignableFrom(cls)) {
				standardType = Number.class;
			}else if ((java.util.Date.class).isAssignableFrom(cls)) {
				standardType = java.util.Date.class;
			}else if ((java.util.TreeMap.class).isAssignableFrom(cls)) {
				standardType = java.util.TreeMap.class;
			}else if ((java.util.Map.class).isAssignableFrom(cls)) {
				standardType = java.util.Map.class;
			}else if ((java.util.TreeSet.class).isAssignableFrom(cls)) {
				standardType = java.util.TreeSet.class;
			}else if ((java.util.Set.class).isAssignableFrom(cls)) {
				standardType = java.util.Set.class;
			}else if ((java.util.LinkedList.class).isAssignableFrom(cls)) {
				standardType = java.util.LinkedList.class;
			}else if ((java.util.List.class).isAssignableFrom(cls)) {
				standardType = java.util.List.class;
			}else if ((java.util.Collection.class).isAssignableFrom(cls)) {
				standardType = java.util.Collection.class;
			}else if ((java.util.ListIterator.class).isAssignableFrom(cls)) {
				standardType = java.util.ListIterator.class;
			}else if ((java.lang.Iterable.class).isAssignableFrom(cls)) {
				standardType = java.lang.Iterable.class;
			}else if ((java.util.Map.Entry.class).isAssignableFrom(cls)) {
				standardType = java.util.Map.Entry.class;	
			}else {
				// Only byte[] maps to the buffer key; every other array maps to Object[].class.
				if (cls.isArray()) {
					if (cls == array_buffer_cls) {
						standardType = array_buffer_cls;
					} else {
						standardType = array_cls;
					}
				} else {
					standardType = cls;
				}
			}
			// Identity results are cached too, so later calls skip the whole chain.
			typeMap.put(cls, standardType);
		}

		return standardType;
	}
}
