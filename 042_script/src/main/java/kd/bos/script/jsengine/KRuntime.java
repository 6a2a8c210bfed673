/*
 * Picks the public constructor or overloaded method of a Java class that best fits the arguments
 * of a script call, and returns a Callable that performs it. getMatchWeight and doGetMatchWeight
 * score each candidate by comparing each argument's runtime class with its declared parameter
 * type, and a score of zero rejects the candidate. matchMethodInfo keeps the highest score. Only
 * when no candidate matches with its own parameter count does it run a second pass that packs
 * surplus arguments into a trailing array parameter. The chosen arguments are converted in place
 * by jsToJava at call time, and method results are wrapped for the script scope by
 * KJsType.java2js; sortMatchMethod is a separate overload ordering that shares clsOrderMap.
 */
package kd.bos.script.jsengine;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.script.jsengine.def.KObjectConverter;
import kd.bos.script.jsengine.def.typemap.KJsType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * 方法或构造函数运行时匹配等功能
 *
 */
public final class KRuntime {
	/**
	 * Ranks boolean (0), byte, char, short, int, long, float and double (7), then BigDecimal (8)
	 * and BigInteger (9), with each wrapper sharing its primitive's rank. In doGetMatchWeight a
	 * rank that does not drop marks a widening conversion; sortMatchMethod puts lower ranks first.
	 */
	private static final Map<Class<?>, Integer> clsOrderMap = new HashMap<>();
	static {
		int order = 0;
		clsOrderMap.put(boolean.class, order);
		clsOrderMap.put(Boolean.class, order);
		order++;
		clsOrderMap.put(byte.class, order);
		clsOrderMap.put(Byte.class, order);
		order++;
		clsOrderMap.put(char.class, order);
		clsOrderMap.put(Character.class, order);
		order++;
		clsOrderMap.put(short.class, order);
		clsOrderMap.put(Short.class, order);
		order++;
		clsOrderMap.put(int.class, order);
		clsOrderMap.put(Integer.class, order);
		order++;
		clsOrderMap.put(long.class, order);
		clsOrderMap.put(Long.class, order);
		order++;
		clsOrderMap.put(float.class, order);
		clsOrderMap.put(Float.class, order);
		order++;
		clsOrderMap.put(double.class, order);
		clsOrderMap.put(Double.class, order);
		order++;
		clsOrderMap.put(BigDecimal.class, order);
		order++;
		clsOrderMap.put(BigInteger.class, order);
	}

	/**
	 * 方法信息，包括一个方法、对象以及函数执行时的函数调用信息（参数，scope等）
	 *
	 */
	public static class MethodInfo {
		private Object obj;
		private Method method;
		private Object[] args;
		private Scriptable scope;

		private MethodInfo(Object obj, Method method, Object[] args, Scriptable scope) {
			this.obj = obj;
			this.method = method;
			this.args = args;
			this.scope = scope;
		}

		public Method getMethod() {
			return method;
		}

		/**
		 * The Callable converts args in place to the declared parameter types, invokes the method
		 * on obj and wraps the result for scope. A reflective target exception is unwrapped first;
		 * runtime exceptions are rethrown as they are and checked ones are wrapped in
		 * RuntimeException.
		 */
		public Callable<?> toCallable() {
			return () -> {
				try {
					if (method.getParameterTypes().length > 0) {
						jsToJava(method.getParameterTypes(), args);
						return KJsType.java2js(method.invoke(obj, args), scope);
					} else {
						return KJsType.java2js(method.invoke(obj), scope);
					}
				} catch (Throwable e1) {
					if (e1 instanceof InvocationTargetException) {
						e1 = ((InvocationTargetException) e1).getTargetException();
					}
					if (e1 instanceof RuntimeException) {
						throw (RuntimeException) e1;
					} else {
						throw new RuntimeException(e1);
					}
				}
			};
		}

		/**
		 * Same conversion and exception handling as toCallable(), but paramTypes, not the handle's
		 * own type, drives the conversion, and the handle is called with obj and the args array
		 * exactly as written here.
		 */
		public Callable<?> toCallable(MethodHandle h, Class<?>[] paramTypes) {
			return () -> {
				try {
					if (paramTypes.length > 0) {
						jsToJava(paramTypes, args);
						return KJsType.java2js((Object) h.invoke(obj, args), scope);
					} else {
						return KJsType.java2js((Object) h.invoke(obj), scope);
					}
				} catch (Throwable e1) {
					if (e1 instanceof InvocationTargetException) {
						e1 = ((InvocationTargetException) e1).getTargetException();
					}
					if (e1 instanceof RuntimeException) {
						throw (RuntimeException) e1;
					} else {
						throw new RuntimeException(e1);
					}
				}
			};
		}
	}

	/**
	 * 通过指定的构造函数相关参数，动态创建JAVA对象，仿javacall
	 *
	 * @param beanCls
	 * @param args
	 * @param cx
	 * @return
	 */
	public static Callable<?> matchConstructor(final Class<?> beanCls, final Object[] args, Context cx) {
		// Only public constructors are scored. A candidate replaces the current best only with a
		// strictly higher weight, so on a tie the one getConstructors lists first wins, and that
		// method returns no particular order. The result is null when nothing matches.
		Constructor<?> matched = null;
		Constructor<?>[] cs = beanCls.getConstructors();
		MatchResult mr = null;
		for (Constructor<?> c : cs) {
			MatchResult mr2 = getMatchWeight(c.getParameterTypes(), args);
			if (mr2 == null) {
				continue;
			}
			if (mr == null || mr2.weight > mr.weight) {
				mr = mr2;
				matched = c;
			}
		}
		if (matched == null || mr == null) {
			return null;
		}
		final Constructor<?> c = matched;
		// The match may hold a converted copy rather than the caller's array.
		final Object[] matchedArgs = mr.args;
		// Conversion happens only when the Callable runs; exceptions from newInstance, including
		// InvocationTargetException, propagate without unwrapping here.
		return () -> {
			jsToJava(c.getParameterTypes(), matchedArgs);
			return c.newInstance(matchedArgs);
		};
	}

	/**
	 * Method Match
	 *
	 * @param obj
	 * @param methods
	 * @param args
	 * @param scope
	 * @param cx
	 * @return
	 */
	public static Callable<?> matchMethod(Object obj, List<Method> methods, final Object[] args, Scriptable scope,
			Context cx) {
		MethodInfo mi = matchMethodInfo(obj, methods, args, scope, cx);
		return mi == null ? null : mi.toCallable();
	}


	/**
	 * Tie-break score: each parameter adds UNIT plus 1 for Object, 3 for an Object array, 4 for
	 * any other array and 2 otherwise, and 2 is taken off when the last parameter is an array. For
	 * (String, int[]) that is 102 + 104 - 2 = 204, ahead of (Object, Object) at 202.
	 */
	private static int getParameterTypeWeight(Class<?>[] types) {
		int w = 0;
		for (Class<?> t : types) {
			w += UNIT;
			if (t == Object.class) {
				w += 1;
			} else if (t.isArray()) {
				if (t.getComponentType() == Object.class) {
					w += 3;
				} else {
					w += 4;
				}
			} else {
				w += 2;
			}
		}
		if (types[types.length - 1].isArray()) {
			w -= 2;
		}
		return w;
	}

	/**
	 * 得到匹配的MethodInfo
	 *
	 * @param obj
	 * @param methods
	 * @param args
	 * @param scope
	 * @param cx
	 * @return
	 */
	public static MethodInfo matchMethodInfo(Object obj, List<Method> methods, Object[] args, Scriptable scope,
			Context cx) {
		// Works on a copy in which BigDecimal values are narrowed, so the caller's array is not
		// touched here.
		args = unwrapBigDecimalForMatch(args);
		Method matched = null;
		MatchResult mr = null;
		for (Method m : methods) {
			MatchResult mr2 = getMatchWeight(m.getParameterTypes(), args);
			if (mr2 == null) {
				continue;
			}
			// At an equal weight, a later method wins only if its getParameterTypeWeight is
			// strictly greater; otherwise the earlier one stays.
			if (mr == null || mr2.weight >= mr.weight) {
				boolean select = true;
				if (mr != null && mr2.weight == mr.weight) {
					select = getParameterTypeWeight(mr2.methodParameterTypes)
							> getParameterTypeWeight(mr.methodParameterTypes);
				}
				if (select) {
					mr = mr2;
					matched = m;
				}
			}
		}
		// An exact-arity match always wins; the array pass below runs only when none was found.
		if (matched != null && mr != null) {
			return new MethodInfo(obj, matched, mr.args, scope);
		}
		// Second pass: only methods whose last parameter is an array are scored. weight covers the
		// fixed leading parameters and varWeight covers the values gathered into the array.
		int maxWeight= 0; int maxWeight_plen = 0; int maxWeight_varWeight = 0;
		Object[] matchedArgs = null;
		int len = args == null ? 0 : args.length;
		for (Method m : methods) {
			Object[] newArgs= null;
			int weight = 0; int varWeight =0;
			int plen = m.getParameterTypes().length;
			if (plen > 0 && m.getParameterTypes()[plen - 1].isArray()) {
				Class<?> varCls = m.getParameterTypes()[plen - 1].getComponentType();
				// A sole array parameter takes every argument, each converted to the component
				// type. With no arguments it scores FULL_UNIT for both weights and newArgs holds
				// an empty array.
				if (plen == 1) {
					weight = FULL_UNIT;
					if (len > 0) {
						Class<?>[] varClses = new Class[len];
						for (int i = 0; i < varClses.length; i++) {
							varClses[i] = varCls;
						}
						MatchResult varWeightResult = getMatchWeight(varClses, args);
						varWeight = varWeightResult == null ? 0 : varWeightResult.weight;
						if (varWeight == 0) {
							continue;
						}
						// Each value goes into the typed array through the two-argument js2java
						// for the component type.
						Object typedVarArgs = Array.newInstance(varCls, len);
						for (int i = 0; i < args.length; i++) {
							Array.set(typedVarArgs, i, KJsType.js2java(args[i], varCls));
						}
						newArgs = new Object[] { typedVarArgs };
					} else {
						varWeight = FULL_UNIT;
						newArgs = new Object[] { Array.newInstance(varCls, 0) };
					}
				} else {
					// Needs one argument per leading parameter; a null args is rejected too.
					if (args == null || len < plen - 1) {
						continue;
					} else {
						Class<?>[] preCls = new Class[plen - 1];
						System.arraycopy(m.getParameterTypes(), 0, preCls, 0, preCls.length);
						Object[] preArgs = new Object[preCls.length];
						System.arraycopy(args, 0, preArgs, 0, preCls.length);
						MatchResult varWeightResult = getMatchWeight(preCls, preArgs);
						weight = varWeightResult == null ? 0 : varWeightResult.weight;
						if (weight == 0) {
							continue;
						}
						if (len >= plen) {
							// When at least one argument is packed into the array, the leading
							// weight drops by one, so such a candidate loses a tie on leading
							// weight.
							weight = varWeightResult.weight = varWeightResult.weight - 1;
							// Example: with plen 3 and five arguments, args[2] to args[4] become
							// the three trailing values.
							Object[] varArgs = new Object[len - plen + 1];
							System.arraycopy(args, plen - 1, varArgs, 0, varArgs.length);
							Class<?>[] varClses = new Class[varArgs.length];
							for (int i = 0; i < varClses.length; i++) {
								varClses[i] = varCls;
							}
							varWeightResult = getMatchWeight(varClses, varArgs);
							varWeight = varWeightResult == null ? 0 : varWeightResult.weight;
							if (varWeight == 0) {
								continue;
							}
							newArgs = new Object[plen];
							// Leading values come from the narrowed args, not from
							// varWeightResult's converted copy; jsToJava converts them at call
							// time.
							System.arraycopy(preArgs, 0, newArgs, 0, plen - 1);
							Object typedVarArgs = Array.newInstance(varCls, varArgs.length);
							for (int i = 0; i < varArgs.length; i++) {
								Array.set(typedVarArgs, i, KJsType.js2java(varArgs[i], varCls));
							}
							newArgs[plen -1] = typedVarArgs;
						} else {
							// Exactly one argument short: the array part counts as a full match,
							// and its slot in newArgs stays null.
							varWeight = FULL_UNIT;
							newArgs = new Object[plen];
							System.arraycopy(preArgs, 0, newArgs, 0, plen - 1);
						}
					}
				}
				// Order: higher leading weight, then higher varWeight, then more parameters; a
				// full tie keeps the earlier method. With three String arguments, f(String...) and
				// f(String, String...) both lead with 1,000,000, but varWeight is 9,000,001
				// against 4,000,001, so f(String...) wins.
				boolean b= weight > maxWeight;
				if (!b && weight == maxWeight) {
					b = varWeight > maxWeight_varWeight;
					if (!b && varWeight == maxWeight_varWeight) {
						b = plen > maxWeight_plen;
					}
				}
				if (b) {
					maxWeight = weight; maxWeight_plen = plen; maxWeight_varWeight = varWeight;
					matched = m; matchedArgs = newArgs;
				}
			}
		}
		if (matched != null) {
			return new MethodInfo(obj, matched, matchedArgs, scope);
		} else {
			return null;
		}
	}

	/**
	 * 对于setter属性来说，因为只有一个参数，所以参数越精确，优先级越高，如果不存在足够精确的参数，则保留其它参数的可能如 Object,Object[],参数越精确下文应该越靠前
	 * 对于regular方法来说，从第一个参数到最后一个参数，越精确的参数的排序越应该靠前。如intf(int a,String b) 应排在intf(Object a,String b)之前
	 * 总的来说就是函数匹配机制在整体上是基于权重的，但权重的比较是从左到右逐个比较的。
	 *
	 * @param methods
	 */
	public static void sortMatchMethod(final List<Method> methods) {
		if (methods.size() == 1) {
			return;
		}
		methods.sort(new Comparator<Method>() {
			// Object[] sorts last, then Object. After that, ranked types come before unranked
			// ones, ranks ascend, and unranked types go by class name. For the sole or last
			// parameter an array is compared by its component type, so int[] ties with int.
			// Elsewhere an array sorts after any non-array, and two arrays compare by their
			// components.
			private int cp(Class<?> c1, Class<?> c2, boolean firstOrLast) {
				if (c1 == c2) {
					return 0;
				} else if (c1 == Object[].class) {
					return 1;
				} else if (c2 == Object[].class) {
					return -1;
				} else if (c1 == Object.class) {
					return 1;
				} else if (c2 == Object.class) {
					return -1;
				}
				if (firstOrLast) {
					if (c1.isArray()) {
						c1 = c1.getComponentType();
					}
					if (c2.isArray()) {
						c2 = c2.getComponentType();
					}
				} else {
					if (c1.isArray()) {
						if (c2.isArray()) {
							return cp(c1.getComponentType(), c2.getComponentType(), false);
						} else {
							return 1;
						}
					} else if (c2.isArray()) {
						return -1;
					}
				}
				Integer i1 = clsOrderMap.get(c1);
				Integer i2 = clsOrderMap.get(c2);
				if (i1 == null) {
					if (i2 == null) {
						return c1.getName().compareTo(c2.getName());
					} else {
						return 1;
					}
				} else if (i2 == null) {
					return -1;
				} else {
					return i1 - i2;
				}
			}

			@Override
			public int compare(Method m1, Method m2) {
				// More parameters sort first. At an equal count, the leftmost differing parameter
				// decides, so f(int, String) comes before f(Object, String).
				int dt = m2.getParameterCount() - m1.getParameterCount();
				if (dt == 0) {
					Class<?>[] ts1 = m1.getParameterTypes();
					Class<?>[] ts2 = m2.getParameterTypes();
					int n = ts1.length;
					for (int i = 0; i < n; i++) {
						dt = cp(ts1[i], ts2[i], (i == 0 && n == 1) || i == n - 1);
						if (dt != 0) {
							return dt;
						}
					}
					return dt;
				} else {
					return dt;
				}
			}

		});
	}

	/**
	 * Unwraps a reflective target exception, returns runtime exceptions unchanged and wraps any
	 * other throwable in KRuntimeException.
	 */
	public static RuntimeException wrapRuntimeException(Throwable e) {
		if (e instanceof InvocationTargetException) {
			e = ((InvocationTargetException) e).getTargetException();
		}
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		} else {
			return new KRuntimeException(e);
		}
	}

	/**
	 * One candidate's score, the arguments to pass to it (possibly a converted copy) and its
	 * parameter types for tie-breaking; weight is not final because the array pass lowers it.
	 */
	private static final class MatchResult {
		private int weight;
		private final Object[] args;
		private final Class<?>[] methodParameterTypes;

		MatchResult(int weight, final Object[] args, Class<?>[] methodParameterTypes) {
			this.weight = weight;
			this.args = args;
			this.methodParameterTypes = methodParameterTypes;
		}
	}

	/**
	 * doGetMatchWeight multiplies these amounts by the argument count; a call with no arguments
	 * scores UNIT.
	 */
	private static final int UNIT = 100;
	private static final int FULL_UNIT = 1000000;
	/**
	 * getMatchWeight adds this when no argument had to be made into an array, so a plain match
	 * beats an array match of equal base weight.
	 */
	private static final int NOT_MATCH_ARRAY = 1;
	/**
	 * Magnitude bounds for turning a non-integral BigDecimal into a double; Double.MIN_VALUE is
	 * the smallest positive double.
	 */
	private static final BigDecimal max_d = BigDecimal.valueOf(Double.MAX_VALUE);
	private static final BigDecimal min_d = BigDecimal.valueOf(Double.MIN_VALUE);

	/**
	 * Null or empty input is returned as it is. Otherwise a new array is built in which BigDecimal
	 * values may become Integer, Long or Double, and every other element is copied unchanged.
	 */
	private static Object[] unwrapBigDecimalForMatch(Object[] args) {
		if (args == null || args.length == 0) {
			return args;
		}
		Object[] retArgs = new Object[args.length];
		int i = 0;
		for (Object obj : args) {
			if (obj instanceof BigDecimal) {
				BigDecimal dec = (BigDecimal) obj;
				long v = dec.longValue();
				// Integral decimals within long range become int if in range, else long; 3.0 with
				// scale 1 becomes Integer 3. Other decimals become double only when their magnitude
				// is between Double.MIN_VALUE and Double.MAX_VALUE, so 2.5 and -2.5 become Double.
				if ((dec.scale() == 0 && dec.compareTo(BigDecimal.valueOf(v)) == 0) || (v == dec.doubleValue()
						&& dec.compareTo(BigDecimal.valueOf(dec.doubleValue())) == 0)) {
					if (v <= Integer.MAX_VALUE && v >= Integer.MIN_VALUE) {
						obj = dec.intValue();
					} else {
						obj = v;
					}
				} else if (dec.abs().compareTo(min_d) >= 0 && dec.abs().compareTo(max_d) <= 0) {
					obj = dec.doubleValue();
				}
			}
			retArgs[i++] = obj;
		}
		return retArgs;
	}

	/**
	 * get weight for Class matches, zero for not match
	 * 
	 * @param paramTypes
	 * @param args
	 * @return
	 */
	private static MatchResult getMatchWeight(final Class<?>[] paramTypes, final Object[] args) {
		// Up to three attempts, stopping at the first nonzero weight: the narrowed arguments as
		// they are, then each value run through one-argument js2java and narrowed again, then
		// those values with array matching on, which may replace entries of newArgs with typed
		// arrays. A nonzero result gets NOT_MATCH_ARRAY unless the array attempt was needed.
		final Object[] unWrapped_args = unwrapBigDecimalForMatch(args);
		Object[] retArgs = unWrapped_args;
		int w = doGetMatchWeight(paramTypes, unWrapped_args, false);
		boolean matchArray = false;
		// Null or empty args get no retry, so a method with parameters stays unmatched.
		if (w == 0 && unWrapped_args != null && unWrapped_args.length > 0) {
			Object[] newArgs = new Object[unWrapped_args.length];
			int n = unWrapped_args.length;
			for (int i = 0; i < n; i++) {
				newArgs[i] = KJsType.js2java(unWrapped_args[i]);
			}
			newArgs = unwrapBigDecimalForMatch(newArgs);
			w = doGetMatchWeight(paramTypes, newArgs, false); // sometimes we had to set result of js2java to args
			if (w == 0) {// maybe match a typed arrays
				w = doGetMatchWeight(paramTypes, newArgs, true);
				matchArray = true;
			}
			retArgs = newArgs;
		}
		return w == 0 ? null : new MatchResult(w + (matchArray ? 0 : NOT_MATCH_ARRAY), retArgs, paramTypes);
	}

	/**
	 * get weight for Class matches, zero for not match
	 * 
	 * @param paramTypes
	 *            method parameter types
	 * @param args
	 *            java args
	 * @return
	 */
	private static int doGetMatchWeight(final Class<?>[] paramTypes, Object[] args, boolean matchArray) {
		// Parameter and argument counts must be equal. Each per-argument score scales with len, so
		// with two arguments an exact match adds 2,000,000 and a NativeObject for an interface
		// adds 20,200.
		int len = args == null ? 0 : args.length;
		if (paramTypes.length != len) {
			return 0;
		}
		if (len == 0) {
			return UNIT;
		}
		Class<?>[] argClasses = new Class[len];
		for (int i = 0; i < len; i++) {
			Object arg = args[i];
			argClasses[i] = arg == null ? null : arg.getClass();
		}
		int ret = 0;
		int full_dd = FULL_UNIT * len;
		int maybe_dd = 10000 * len;
		int one_unit_dd = UNIT * len;
		for (int i = 0; i < len; i++) {
			Class<?> pcls = paramTypes[i];
			Class<?> argCls = argClasses[i];
			// A null argument fits any reference parameter fully and rejects a primitive one.
			if (argCls == null) {
				if (pcls.isPrimitive()) {
					return 0;
				} else {
					ret += full_dd;
				}
			} else if (pcls.isEnum() && argCls == String.class) {
				ret += full_dd;
			} else if (pcls == argCls) {
				ret += full_dd;
			} else if (pcls.isAssignableFrom(argCls)) {
				ret += full_dd;
				// An Object parameter loses 1 against a more specific argument, so an exact type
				// wins a tie; a sole empty Object[] argument keeps the full weight. Example: "a"
				// for one Object parameter scores 999,999.
				if (pcls.isAssignableFrom(argCls) && pcls == Object.class && argCls != Object.class && !(len == 1 // if the array is not empty
						&& argCls.isArray() && argCls.getComponentType() == Object.class && args[0] != null
						&& Array.getLength(args[0]) == 0)) {
					ret--;
				}
			} else if (matchArray && pcls.isArray()) {
				Class<?> cType = pcls.getComponentType();
				boolean matched = true;
				Object argValue = args[i];
				if (argValue == null) {
					if (cType.isPrimitive()) {
						matched = false;
					}
				} else if (argCls.isArray()) {
					int an = Array.getLength(argValue);
					for (int j = 0; j < an; j++) {
						// An element passes if it is null for a reference component, is assignable
						// after js2java, or is a Number where the mapped component type is a
						// Number.
						Object obj = KJsType.js2java(Array.get(argValue, j));
						if (!((obj == null && !cType.isPrimitive())// null elements only for non-primitive element types
								|| (obj != null && cType.isAssignableFrom(obj.getClass()))
								|| Number.class.isAssignableFrom(KObjectConverter.getObjectType(cType))
										&& obj != null
										&& Number.class.isAssignableFrom(KObjectConverter.getObjectType(obj.getClass())))) {
							matched = false;
							break;
						}
					}
					if (matched) {
						// write back to args
						Object argValueArray = Array.newInstance(cType, an);
						for (int j = 0; j < an; j++) {
							Array.set(argValueArray, j, KJsType.js2java(Array.get(argValue, j), cType));
						}
						args[i] = argValueArray;
					}
				} else {
					// Only one clear assignable is allowed
					if ((argValue == null && !cType.isPrimitive()) || cType.isAssignableFrom(argValue.getClass())
							|| cType.isPrimitive() && KObjectConverter.getObjectType(cType) == argValue.getClass()
							|| argValue.getClass().isPrimitive()
									&& KObjectConverter.getObjectType(argValue.getClass()) == cType) {
						Object argValueArray = Array.newInstance(cType, 1);
						Array.set(argValueArray, 0, argValue);
						args[i] = argValueArray;
					} else {
						matched = false;
					}
				}
				if (!matched) {
					return 0;
				} else {
					ret += full_dd;
				}
			} else {
				// The remaining cases compare types mapped by KObjectConverter.getObjectType, and
				// keep the unmapped ones for the primitive test and canConvert.
				Class<?> original_pcls = pcls;
				Class<?> original_argCls = argCls;
				pcls = KObjectConverter.getObjectType(pcls);
				argCls = KObjectConverter.getObjectType(argCls);
				if (pcls == argCls) {
					ret += full_dd;
				} else if (pcls.isAssignableFrom(argCls)) {
					if (!original_pcls.isPrimitive() && !original_argCls.isPrimitive()) {
						// 存在不精确可能，因为任意对象都可能转换为map
						// 这里让其值最大只有maybe_dd + 2*one_unit_dd，不会产生比其还高的权重的混淆。该无法确认绝对精确
						// 的匹配也应该在可精确匹配的匹配之后，但可能在其它弱匹配之前
						ret += maybe_dd + 2 * one_unit_dd;
					} else {
						ret += full_dd;
					}
				} else if (pcls == String.class && argCls == Character.class) {
					// These weak scores stay far below full_dd. With one argument, Character to
					// String scores 10,400, a one-character String to Character scores 10,300, and
					// a longer String is rejected.
					ret += maybe_dd + 4 * one_unit_dd;
				} else if (pcls == Character.class && argCls == String.class) {
					if (((String) args[i]).length() != 1) {
						return 0;
					} else {
						ret += maybe_dd + 3 * one_unit_dd;
					}
				} else if (pcls.isInterface() && NativeObject.class.isAssignableFrom(argCls)) {
					// 针对部分无法成功转成interface的NativeObject
					ret += maybe_dd + one_unit_dd;
				} else if (NativeJavaObject.canConvert(args[i], original_pcls)) {
					Integer from = clsOrderMap.get(args[i].getClass());
					Integer to = clsOrderMap.get(original_pcls);
					if (from != null && to != null && from <= to) {
						ret += full_dd - 1;
					} else {
						ret += maybe_dd;
					}
				} else if (Number.class.isAssignableFrom(pcls) && Number.class.isAssignableFrom(argCls)) {
					ret += one_unit_dd;
				} else {
					return 0;
				}
				if (pcls.isAssignableFrom(argCls) && pcls == Object.class && argCls != Object.class) {
					ret--;
				}
			}
		}
		return ret;
	}

	/**
	 * Replaces each argument with its conversion to the parameter type at the same index, so
	 * paramTypes must be at least as long as args; null or empty args are left alone.
	 */
	private static void jsToJava(final Class<?>[] paramTypes, final Object[] args) {
		if (args != null && args.length > 0) {
			int i = 0;
			for (Object arg : args) {
				args[i] = KJsType.js2java(arg, paramTypes[i]);
				i++;
			}
		}
	}
}
