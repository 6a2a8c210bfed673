/*
 * Lets request-handling code read script-debug state without a compile-time dependency on the
 * script module. A static block looks up the debug methods by reflection once. getDebugId and
 * isCMDThread read the request context first and use those reflective calls only when no context
 * is bound. The class also formats invoker and argument text for debug output.
 */
package kd.bos.mservice.debug;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DebugUtil {
	private static final Log log = LogFactory.getLog(DebugUtil.class);
	
	public final static String debugAppId = "debug";
	public final static boolean dev_log_sysout = Boolean.getBoolean("dev.log.sysout");
	
	public static final Method getThreadDebugId;
	public static final Method getDebugThreadType;
	public static final Method runAtDebugMainThread;
	public static final Method runAtDebugCmdThread;
	public static final Class<? extends Enum> enumType;
	public static final Method setupThreadDebug;
	public static final Method clearThreadDebug;
	
	static {
		// Any missing class or method is rethrown unchecked, so loading DebugUtil fails outright
		// instead of leaving these finals unset.
		try {
			Class<?> clsScriptExecutorFactory = Class.forName("kd.bos.script.ScriptExecutorFactory");
			getThreadDebugId = clsScriptExecutorFactory.getMethod("getThreadDebugId");
			getDebugThreadType = clsScriptExecutorFactory.getMethod("getDebugThreadType");
			clearThreadDebug = clsScriptExecutorFactory.getMethod("clearThreadDebug", String.class);
			Class<?> clsDebugManager = Class.forName("kd.bos.script.debug.DebugManager");
			runAtDebugMainThread = clsDebugManager.getMethod("runAtDebugMainThread", String.class, Callable.class, Supplier.class);
			runAtDebugCmdThread = clsDebugManager.getMethod("runAtDebugCmdThread", String.class, Callable.class, Supplier.class);
			enumType = (Class<? extends Enum>) Class.forName("kd.bos.script.debug.DebugThreadType");
			setupThreadDebug = clsScriptExecutorFactory.getMethod("setupThreadDebug", String.class, enumType);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String getDebugId() {
		try {
			RequestContext rc = RequestContext.get();
			if (rc != null) {
				return rc.getDebugInfo() == null ? null : rc.getDebugInfo().getDebugId();
			} else {
				// Called with a null target, as a static method; any reflective failure yields
				// null, which isDebugMode reads as not debugging.
				return (String) getThreadDebugId.invoke(null);
			}
		} catch(Exception e) {
			return null;
		}
	}
	
	public static boolean isDebugMode() {
		return getDebugId() != null;
	}
	
	public static boolean isCMDThread() {
		try {
			RequestContext rc = RequestContext.get();
			if (rc != null) {
				return rc.getDebugInfo() == null ? false : rc.getDebugInfo().getDebugThreadType().equals("cmd");
			} else {
				// String.valueOf turns a null thread type into the text "null", so the comparison
				// is false instead of throwing.
				return String.valueOf(getDebugThreadType.invoke(null)).equals("cmd");
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static void debug(String msg) {
		log.info(msg);
	}
	
	private static final String DISPATCH_INVOKER_INFO_PREFIX = "kd.bos.service.DispatchService.invoke(kd.bos.service.ServiceFactory, ";
	private static final int DISPATCH_INVOKER_INFO_PREFIX_LEN = DISPATCH_INVOKER_INFO_PREFIX.length();
	
	public static Supplier<String> wrapInvokerInfoSupplier(Supplier<String> invokerInfo) {
		// The prefix is stripped lazily on each get, and the substring also drops the last
		// character, so the prefix followed by X) becomes X.
		return () -> {
			String info = invokerInfo.get();
			if (info.startsWith(DISPATCH_INVOKER_INFO_PREFIX)) {
				info = info.substring(DISPATCH_INVOKER_INFO_PREFIX_LEN, info.length() - 1);
			}
			return info;
		};
	}
	
	public static String argumentsInfo(Object[] args) {
		if (args == null || args.length == 0) {
			return "";
		}
		
		int max = 255;
		StringBuilder buf = new StringBuilder(max);
		
		for (Object arg : args) {
			buf.append(arg).append(",");
			if (buf.length() > max) {
				// Stops as soon as the text passes 255 characters, cuts it to 255 and appends the
				// total argument count, e.g. "...[3]" for three arguments.
				return buf.substring(0, max) + "...[" + args.length + "]";
			}
		}
		
		// Drops the final comma: arguments a and b build "a,b," and return "a,b".
		buf.setLength(buf.length() - 1);
		return buf.toString();
	}
}
