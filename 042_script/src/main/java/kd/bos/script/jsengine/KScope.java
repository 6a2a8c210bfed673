/*
 * Serves as the top-level scope that scripts run in, and exposes its @JSFunction methods to them
 * as global functions. These cover value conversion, date parsing and formatting, console output
 * and dumping, lookup of this scope's own properties, and loading of modules, resources and Java
 * classes through the current KContext. The date helpers share one static per-pattern cache of
 * SimpleDateFormat templates and format through a copy of the template. The loaders process their
 * arguments in order and wrap any failure with KRuntime.wrapRuntimeException.
 */
package kd.bos.script.jsengine;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.util.io.IO;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * 顶级域名对象，所有 K-JSEngine 脚本的祖先
 */
@SuppressWarnings("restriction")
public class KScope extends TopLevel {

	private static final long serialVersionUID = -5697881829560064995L;

	/**
	 * Class-name prefix of functions compiled from script source; functions() keeps only functions
	 * whose class starts with it, so Java-bound members of this scope are left out.
	 */
	private static final String SCRIPT_FUNCTION_PREFIX = "org.mozilla.javascript.gen.KScript";

	private static Map<String, SimpleDateFormat> sdfMap = new ConcurrentHashMap<>();

	/**
	 * The plain get on a hit avoids computeIfAbsent, and computeIfAbsent keeps one template per
	 * pattern when threads miss together; the clone gives each caller its own instance, because a
	 * SimpleDateFormat carries mutable parse/format state.
	 */
	private static SimpleDateFormat getSimpleDateFormat(String pattern) {
		SimpleDateFormat sdf = sdfMap.get(pattern);
		if (sdf == null) {
			sdf = sdfMap.computeIfAbsent(pattern, p -> new SimpleDateFormat(p));
		}
		return (SimpleDateFormat) sdf.clone();
	}

	// Scriptable接口方法重写
	@JSFunction
	@Override
	public String getClassName() {
		return this.getClass().getName();
	}

	/**
	 * Collects the script-compiled functions held in this scope's properties and returns them
	 * sorted by name, so the order does not depend on property order; no matches give an empty
	 * array.
	 */
	@JSFunction
	public BaseFunction[] functions() {
		List<BaseFunction> funcs = new ArrayList<>();
		for (Object obj : this.getAllIds()) {
			obj = this.get(obj);
			if (obj != null && (obj instanceof BaseFunction) && obj.getClass().getName().startsWith(SCRIPT_FUNCTION_PREFIX)) {
				funcs.add((BaseFunction)obj);
			}
		}
		Collections.sort(funcs, new Comparator<BaseFunction>() {
			@Override
			public int compare(BaseFunction f1, BaseFunction f2) {
				return f1.getFunctionName().compareTo(f2.getFunctionName());
			}
		});
		return funcs.toArray(new BaseFunction[funcs.size()]);
	}

	@JSFunction
	public String version() {
		return "K-SDK V0.1";
	}

	@JSFunction
	public Date now() {
		return new Date();
	}

	@JSFunction
	public static int toInt(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number)value).intValue();
		}
		return Integer.parseInt(String.valueOf(value));
	}

	@JSFunction
	public static long toLong(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number)value).longValue();
		}
		return Long.parseLong(String.valueOf(value));
	}

	@JSFunction
	public static float toFloat(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number)value).floatValue();
		}
		return Float.parseFloat(String.valueOf(value));
	}

	@JSFunction
	public static double toDouble(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number)value).doubleValue();
		}
		return Double.parseDouble(String.valueOf(value));
	}

	/**
	 * Strings of at most 10 characters are parsed as date only (yyyy-MM-dd); longer ones must also
	 * carry HH:mm:ss, else parse throws ParseException.
	 */
	@JSFunction
	public Date toDate(String s) throws ParseException {
		if (s == null) {
			return null;
		}
		if (s.length() <= 10) {
			return getSimpleDateFormat("yyyy-MM-dd").parse(s);
		}
		return getSimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
	}

	@JSFunction
	public String dateToString(Scriptable scriptable, String pattern) {
		// The script value is first turned into a java.util.Date by KJsType, then formatted with a
		// private copy of the cached pattern.
		Date date = (Date)KJsType.js2java(scriptable, Date.class);
		return getSimpleDateFormat(pattern).format(date);
	}

	@JSFunction
	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal)value;
		}
		// Integral wrappers go through longValue, so no precision is lost; other Numbers go
		// through BigDecimal.valueOf(double), whose string form turns 0.1 into 0.1 rather than its
		// binary expansion; other values use the string constructor and may throw.
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number)value).longValue());
		}
		if (value instanceof Number) {
			return BigDecimal.valueOf(((Number)value).doubleValue());
		}
		return new BigDecimal(String.valueOf(value));
	}

	@JSFunction
	public static String toString(Object value) {
		return Context.toString(value);
	}

	@JSFunction
	public static Boolean toBoolean(Object value) {
		if (value == null) {
			return Boolean.FALSE;
		}
		if (value instanceof Boolean) {
			return (Boolean)value;
		}
		// Boolean.valueOf is true only for "true" in any letter case; numbers and other types,
		// including 1, give FALSE.
		if (value instanceof String) {
			return Boolean.valueOf((String)value);
		}
		return Boolean.FALSE;
	}

	@JSFunction
	public static boolean isNull(Object value) {
		return value == null;
	}

	@JSFunction
	public static boolean isEmpty(Object value) {
		return value == null || (value instanceof String && ((String)value).length() == 0);
	}

	@JSFunction
	public static boolean isBlank(Object value) {
		// Unlike isEmpty, a whitespace-only string such as "  " counts here; non-string values are
		// blank only when null.
		return value == null || (value instanceof String && ((String)value).trim().length() == 0);
	}

	@JSFunction
	public static void print(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Rhino's variadic signature; the arguments' script string forms are written back to back
		// with no separator or newline.
		if ((args != null)) {
			for (int i = 0; i < args.length; ++i) {
				System.out.print(Context.toString(args[i]));
			}
		}
	}

	@JSFunction
	public static void println(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Each argument goes on its own line; with no arguments a single empty line is printed.
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; ++i) {
				System.out.println(Context.toString(args[i]));
			}
		} else {
			IO.out.println();
		}
	}

	@JSFunction
	public static void dump(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		if (args == null || args.length <= 0) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			KDumpper.dump(args[i]);
		}
	}

	@JSFunction
	public Object[] __vars() {
		return super.getIds();
	}

	@JSFunction
	public Object __getJSObject(Object key) {
		// The key is converted to a Java value first: String keys read a named property, Number
		// keys are truncated to an int index (2.7 reads index 2), and any other key gives null;
		// the raw script value is returned without conversion.
		key = KJsType.js2java(key);
		Object value = null;
		if (key instanceof String) {
			value = super.get((String)key, this);
		} else if (key instanceof Number) {
			value = super.get(((Number)key).intValue(), this);
		}
		return value;
	}

	@JSFunction
	public Object __get(Object key) {
		key = KJsType.js2java(key);
		// Unlike __getJSObject, the result is converted back to a Java value by KJsType.
		return KJsType.js2java(get(key));
	}

	/**
	 * 导入发布脚本
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return int
	 */
	@Deprecated
	@JSFunction
	public static int importModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		try {
			int c = 0, n = args == null ? 0 : args.length;
			if (n > 0) {
				KContext ctx = KContext.get();
				for (Object arg : args) {
					// Each argument names a resource resolved relative to KScope's class; the
					// counts returned by the context are summed.
					c += ctx.importModule(KScope.class.getResource(String.valueOf(arg)));
				}
			}
			return c;
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * 逐个加载参数指定的资源（跳过null参数）
	 */
	@JSFunction
	public static void require(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		try {
			int n = args == null ? 0 : args.length;
			if (n <= 0) {
				return;
			}
			KContext ctx = KContext.get();
			for (Object arg : args) {
				// Null arguments are skipped, the rest are required in order, and the first
				// failure stops the remaining ones.
				if (arg != null) {
					String res = String.valueOf(arg);
					ctx.require(res);
				}
			}
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * 导入Java类
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 */
	@Deprecated
	@JSFunction
	public static void importClass(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		try {
			int n = args == null ? 0 : args.length;
			if (n > 0) {
				KContext ctx = KContext.get();
				for (Object arg : args) {
					String className = String.valueOf(arg);
					// A null argument becomes the text "null" and fails in Class.forName; the
					// ClassNotFoundException is wrapped like any other failure.
					Class<?> clasz = Class.forName(className);
					ctx.importClass(clasz);
				}
			}
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

}
