package kd.bos.xdb.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Date formats per pattern, one instance per thread since SimpleDateFormat is not thread-safe.
 */
public final class DateUtil {
	private static final ThreadLocal<Map<String, SimpleDateFormat>> formats = ThreadLocal.withInitial(HashMap::new);

	private DateUtil() {
	}

	public static SimpleDateFormat getDateFormat(String pattern) {
		return formats.get().computeIfAbsent(pattern, SimpleDateFormat::new);
	}
}
