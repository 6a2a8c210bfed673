package kd.bos.script.jsengine.debug;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class tests for showing debug values.
 */
final class KClassUtils {

	private static final Set<Class<?>> WRAPPERS = new HashSet<>(Arrays.asList(Boolean.class, Byte.class,
			Character.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Void.class));

	private KClassUtils() {
	}

	static boolean isPrimitiveOrWrapper(Class<?> cls) {
		return cls.isPrimitive() || WRAPPERS.contains(cls);
	}

	/**
	 * An array of a primitive wrapper type, such as Integer[].
	 */
	static boolean isPrimitiveWrapperArray(Class<?> cls) {
		return cls.isArray() && WRAPPERS.contains(cls.getComponentType());
	}
}
