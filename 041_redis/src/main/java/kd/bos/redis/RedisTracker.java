/*
 * Runs only when the system property redis.track.enable parses as true; otherwise it returns the
 * client unchanged. When on, it wraps a client in a JDK dynamic proxy that records the acquiring
 * thread, the time, a stack trace and each call made since. The tracker sits in a static map until
 * close is called through the proxy. So getTrackMessage lists clients still open, with where they
 * were taken and what was done with them. getOriginalObject unwraps a proxy back to the client.
 */
package kd.bos.redis;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RedisTracker implements InvocationHandler {
	/**
	 * Keyed by the wrapped client itself, so lookups follow its equals and hashCode. An entry
	 * leaves only when close goes through the proxy.
	 */
	private final static Map<Object, RedisTracker> proxyMap = new ConcurrentHashMap<>();
	private final long tsStart;
	private final Thread thread;
	private final String threadStack;
	private final Object jc;

	public static Object track(Object jc) {
		if (Boolean.parseBoolean(System.getProperty("redis.track.enable", Boolean.FALSE.toString()))) {
			RedisTracker tracker = new RedisTracker(jc);
			proxyMap.put(jc, tracker);
			return tracker.createProxy();
		}
		return jc;
	}

	public static Object getOriginalObject(Object proxy) {
		// Any JDK proxy passed here is cast to RedisTracker, so a proxy with another handler
		// throws ClassCastException.
		if (Proxy.isProxyClass(proxy.getClass())) {
			RedisTracker t = (RedisTracker) Proxy.getInvocationHandler(proxy);
			return t.jc;
		}
		return proxy;
	}

	public static String getTrackMessage() {
		// Copies the map into a HashMap before printing. Each value prints through toString below,
		// giving the count and then one block per open client.
		return "[" + proxyMap.size() + "]" + new HashMap<>(proxyMap).toString();
	}

	private final List<String> unclosedInvokes = Collections.synchronizedList(new LinkedList<>());

	private RedisTracker(Object jc) {
		this.jc = jc;
		this.thread = Thread.currentThread();
		StringWriter sw = new StringWriter();
		// Captures, as text, the stack of the code that asked for the client.
		new Exception("Stack trace").printStackTrace(new PrintWriter(sw));
		threadStack = sw.toString();
		tsStart = System.currentTimeMillis();
	}

	private Object createProxy() {
		// The proxy implements only the interfaces declared directly on the client's own class, so
		// callers must use it through one of those.
		return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), jc.getClass().getInterfaces(),
				this);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		// The record is dropped before the real close runs, so it is gone even if close throws.
		// Calls after close are still recorded, but the tracker is no longer in the map.
		if ("close".equals(name)) {
			proxyMap.remove(jc);
			unclosedInvokes.clear();
		} else {
			unclosedInvokes.add(name + (args == null ? "" : "#" + Arrays.deepToString(args)));
		}
		try {
			return method.invoke(jc, args);
		} catch (InvocationTargetException e) {
			// Rethrows the client's own exception rather than the reflection wrapper.
			throw e.getTargetException();
		}
	}

	@Override
	public String toString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		StringBuilder sb = new StringBuilder(512);
		sb.append(this.thread).append(" get redis client @").append(sdf.format(tsStart)).append(" ").append(this.jc);
		sb.append(" not closed yet,\n").append(this.threadStack).append(", invokes(").append(unclosedInvokes.size())
				.append("):\n");
		sb.append(this.unclosedInvokes);
		return sb.toString();
	}

}
