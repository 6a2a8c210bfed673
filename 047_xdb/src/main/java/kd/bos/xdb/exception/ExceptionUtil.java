package kd.bos.xdb.exception;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

/**
 * Turns checked exceptions into the kind a caller declares.
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	public static RuntimeException wrap(String message) {
		return new XdbException(message);
	}

	public static RuntimeException wrap(String message, Throwable t) {
		return new XdbException(message, unwrap(t));
	}

	/**
	 * A RuntimeException is returned as it is; anything else is wrapped.
	 */
	public static RuntimeException wrap(Throwable t) {
		t = unwrap(t);
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new XdbException(t.getMessage(), t);
	}

	public static RuntimeException asRuntimeException(Throwable t) {
		return wrap(t);
	}

	public static RuntimeException asRuntimeException(String message, Throwable t) {
		return wrap(message, t);
	}

	/**
	 * Returns t as the given type when it is one (after unwrapping execution wrappers), else a new
	 * exception of that type with t as cause: an SQLException stays visible to JDBC-style callers.
	 */
	public static <T extends Throwable> T as(Class<T> type, Throwable t) {
		t = unwrap(t);
		if (type.isInstance(t)) {
			return type.cast(t);
		}
		if (type == SQLException.class) {
			Throwable c = t;
			while (c != null) {
				if (c instanceof SQLException) {
					return type.cast(new SQLException(t.getMessage(), ((SQLException) c).getSQLState(),
							((SQLException) c).getErrorCode(), t));
				}
				c = c.getCause();
			}
		}
		try {
			return type.getConstructor(String.class, Throwable.class).newInstance(t.getMessage(), t);
		} catch (ReflectiveOperationException e) {
			throw wrap(t);
		}
	}

	private static Throwable unwrap(Throwable t) {
		while ((t instanceof ExecutionException || t instanceof InvocationTargetException) && t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}
}
