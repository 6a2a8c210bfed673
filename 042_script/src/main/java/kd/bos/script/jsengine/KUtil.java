/*
 * Holds static helpers for the engine. They list the script-exposed method names of a class, print
 * developer log lines, read classpath or URL resources as UTF-8 text, and parse definition text.
 * Both parsers split the text on CR and LF, then split each line on ';'. They trim lines and
 * segments and skip those that are empty or start with '#'. One parser keeps name=value pairs and
 * the other keeps the segments themselves. I/O failures are wrapped by
 * KRuntime.wrapRuntimeException.
 */
package kd.bos.script.jsengine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.util.io.IO;

import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;
import org.mozilla.javascript.annotations.JSStaticFunction;

@SuppressWarnings("restriction")
public final class KUtil {

	/**
	 * Includes every public method, inherited ones too, that carries any of the four Rhino
	 * annotations; the TreeSet merges overloads into one name and sorts the result.
	 */
	static String[] getExportNames(Class<?> objCls) {
		Set<String> set = new TreeSet<>();
		for (Method method : objCls.getMethods()) {
			if (method.getAnnotation(JSFunction.class) != null || method.getAnnotation(JSStaticFunction.class) != null
					|| method.getAnnotation(JSGetter.class) != null || method.getAnnotation(JSSetter.class) != null) {
				set.add(method.getName());
			}
		}
		return set.toArray(new String[set.size()]);
	}

	static void devLog(Object instance, String msg) {
		devLog(instance == null ? null : instance.getClass(), msg);
	}

	static void devLog(Class<?> cls, String msg) {
		if (cls != null) {
			// A class named KScope turns "msg" into "[KScope] msg"; a null class or instance logs
			// the message unchanged.
			msg = "[" + cls.getSimpleName() + "] " + msg;
		}
		IO.out.println(msg);
	}

	static String loadDefineFile(String path) {
		// The path is resolved relative to KScope's class; a missing resource gives a null stream,
		// which fails when the reader is built and surfaces wrapped.
		try (InputStream is = KScope.class.getResourceAsStream(path)) {
			return KUtil.loadDefineFile(is);
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	static String loadDefineFile(URL url) {
		try (InputStream is = url.openStream()) {
			return KUtil.loadDefineFile(is);
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * Reads the whole stream in 1024-char chunks, decoding it as UTF-8.
	 */
	private static String loadDefineFile(InputStream is) {
		try (InputStreamReader fr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[1024];
			int size;
			while ((size = fr.read(buf)) != -1) {
				sb.append(buf, 0, size);
			}
			fr.close();
			return sb.toString();
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * "a=1; b = 2 ;#c=3" yields [a,1] and [b,2]. Only the first '=' splits, so "k=x=y" gives
	 * [k,"x=y"], and segments without '=' are dropped.
	 */
	static List<String[]> toDefineVarConfig(String defs) throws IOException {
		String[] lines = KUtil.split(defs, true, '\r', '\n');
		List<String[]> ret = new ArrayList<>(lines.length);
		for (String line : lines) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] segs = KUtil.split(line, true, ';');
			for (String seg : segs) {
				seg = seg.trim();
				if (seg.length() == 0 || seg.startsWith("#")) {
					continue;
				}
				int pos = seg.indexOf('=');
				if (pos != -1) {
					String name = seg.substring(0, pos).trim();
					// A trailing '=', as in "x=", gives an empty value.
					String value = (pos == seg.length() - 1) ? "" : seg.substring(pos + 1).trim();
					ret.add(new String[] {name, value});
				}
			}
		}
		return ret;
	}

	/**
	 * "a.B; c.D" yields ["a.B","c.D"]; each remaining segment is kept whole, '=' included.
	 */
	static List<String> toDefineClassConfig(String defs) throws IOException {
		String[] lines = KUtil.split(defs, true, '\r', '\n');
		List<String> ret = new ArrayList<>(lines.length);
		for (String line : lines) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] segs = KUtil.split(line, true, ';');
			for (String seg : segs) {
				seg = seg.trim();
				if (seg.length() == 0 || seg.startsWith("#")) {
					continue;
				}
				ret.add(seg);
			}
		}
		return ret;
	}

	/**
	 * 分割字符串
	 * 
	 * @param value 要分割的字符串数据
	 * @param withoutEmpty 如果分割后的元素是空，是否不要
	 * @param delim 定义分割符（多个用逗号隔开）。
	 * @return 分割后的字符串数组
	 */
	static String[] split(String value, boolean withoutEmpty, char... delim) {
		// Null or empty input gives an empty array in drop-empty mode and [""] otherwise.
		if (value == null || value.length() == 0) {
			if (withoutEmpty) {
				return new String[0];
			}
			return new String[] {""};
		}
		// Every char in delim is a separator. In drop-empty mode tokens are trimmed and blank ones
		// are discarded; otherwise tokens are kept verbatim, empty ones included.
		if (delim.length > 0) {
			List<String> ret = new ArrayList<String>();
			String delimiters = new StringBuffer().append(delim).toString();
			char[] chs = value.toCharArray();
			StringBuilder token = new StringBuilder(16);
			int n = chs.length;
			for (int i = 0; i < n; i++) {
				char ch = chs[i];
				if (delimiters.indexOf(ch) != -1) {
					if (withoutEmpty) {
						if (token.toString().trim().length() > 0) {
							ret.add(token.toString().trim());
						}
					} else {
						ret.add(token.toString());
					}
					token.setLength(0);
				} else {
					token.append(ch);
				}
			}
			// Flushes the last token; value is non-empty here, so chs has a last char.
			// split("a,,b,", false, ',') gives ["a","","b",""], while true gives ["a","b"].
			if (delimiters.indexOf(chs[chs.length - 1]) != -1) {
				if (!withoutEmpty) {
					ret.add("");
				}
			} else if (withoutEmpty) {
				if (token.toString().trim().length() > 0) {
					ret.add(token.toString().trim());
				}
			} else {
				ret.add(token.toString());
			}
			return ret.toArray(new String[ret.size()]);
		}

		// With no delimiters the whole value is one element, trimmed in drop-empty mode, where an
		// all-blank value gives an empty array.
		if (withoutEmpty) {
			value = value.trim();
		}
		return (value.length() == 0) ? new String[0] : new String[] {value};
	}

}
