/*
 * Runs the wrapped task and turns its failures into ScriptException; the description is built on
 * first use and cached.
 */
package kd.bos.script.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.script.ScriptException;

/**
 * Callable包装类
 * 
 * <p>将执行中的异常统一转换为ScriptException，并提供延迟获取的描述信息</p>
 */
public class CallableWithInfo<T> implements Callable<T> {

	private final Callable<T> callable;

	private final Supplier<String> callableInfoSupplier;

	private String info = null;

	public CallableWithInfo(Callable<T> callable, Supplier<String> callableInfoSupplier) {

		this.callable = callable;
		this.callableInfoSupplier = callableInfoSupplier;
	}

	@Override
	public T call() throws ScriptException {
		try {
			return callable.call();
		} catch (Exception e) {
			// A ScriptException passes through unchanged so it is not wrapped twice; any other
			// exception becomes its cause.
			if (e instanceof ScriptException) throw ((ScriptException) e);
			throw new ScriptException(e);
		}
	}

	public String getInfo() {
		// A null description is not cached, so the supplier runs again on the next call.
		if (info == null) info = callableInfoSupplier.get();
		return info;
	}

	@Override
	public String toString() {
		return getInfo();
	}
}
