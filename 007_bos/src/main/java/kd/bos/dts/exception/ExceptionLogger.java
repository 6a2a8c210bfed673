/*
 * Static logging helpers that keep one logger per class name. Errors are written at error level
 * and plain messages at warn level, each after a default operation context named "dts" has been
 * obtained or created. Two further helpers turn a throwable into one message-plus-trace string.
 */
package kd.bos.dts.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.OperationContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExceptionLogger {
	
	/**
	 * computeIfAbsent on this concurrent map creates at most one logger per class name, even when
	 * several threads log at once.
	 */
	private static Map<String,Log> logs = new ConcurrentHashMap<>();

	private static Log getLog(Class<?> cla) {
		return logs.computeIfAbsent(cla.getName(), k -> {
			return LogFactory.getLog(k);
		});
	}
	
	public static void log(Class<?> cla, String message, Throwable t) {
		error(cla,message,t);
	}
	
	public static void error(Class<?> cla, String message, Throwable t) {
		
		OperationContextCreator.getOrCreateDefault("dts");
		
		getLog(cla).error(message, t);
	}
	
	public static void log(Class<?> cla, String message) {
		
		OperationContextCreator.getOrCreateDefault("dts");
		
		getLog(cla).warn(message);
	}
	
	public static void log(Class<?> cla, String message,Object ... objects) {
		
		OperationContextCreator.getOrCreateDefault("dts");
		
		getLog(cla).warn(message,objects);
	}
	
	/**
	 * Reports only the deepest cause. For a wrapper around an IOException, the result is the
	 * IOException's message, a comma, then its trace.
	 */
	public static String getStack(Throwable t){
		// 取最底层的异常
		Throwable cause = t;
		while(cause.getCause() != null){
			cause = cause.getCause();
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		cause.printStackTrace(pw);
		pw.flush();
		return cause.getMessage() +","+ sw.toString();
	}
	
	/**
	 * Unlike getStack, this keeps the outermost throwable, whose printed trace also lists its
	 * causes.
	 */
	public static String getFullStack(Throwable t){
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return t.getMessage() +","+ sw.toString();
	}
	
}
