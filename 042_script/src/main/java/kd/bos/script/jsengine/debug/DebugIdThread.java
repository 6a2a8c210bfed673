/*
 * Keeps a per-thread debug context in thDC, holding a debug id and a thread type, and exposes it
 * through static getters that return null on a thread with no context. set keeps the current
 * context when id and type already match and otherwise replaces it. The removal overloads clear
 * the calling thread's entry, a given thread's entry, or the entry of each thread whose context
 * carries a given debug id.
 */
package kd.bos.script.jsengine.debug;

import java.util.function.Function;

import kd.bos.script.debug.DebugThreadType;
import kd.bos.script.util.ThreadLocalEx;

public class DebugIdThread {

	//DebugManager ThreadGroup
	protected static ThreadGroup debugThreadGroup = new ThreadGroup("DEBUG");
		
	private static ThreadLocalEx<DebugContext> thDC = new ThreadLocalEx<>();

	public static void set(String debugId,DebugThreadType threadType) {
		DebugContext ctx = thDC.get();
		// A matching id and type keeps the existing context object instead of allocating a new
		// one.
		boolean sameContext = ctx != null && ctx.debugId.equals(debugId) && ctx.threadType == threadType;
		if(!sameContext) {
			ctx = new DebugContext(debugId,threadType);
			thDC.set(ctx);
		}
	}
	
	public static String getDebugId() {
		DebugContext ctx = thDC.get();
		return ctx == null ?null : ctx.debugId;
	}
	
	public static DebugThreadType getDebugThreadType() {
		DebugContext ctx = thDC.get();
		return ctx == null ?null : ctx.threadType;
	}

	public static void remove() {
		DebugContext ctx = thDC.get();
		if(ctx != null) {
			thDC.remove();
		}
	}
	
	
	public static void remove(Thread t) {
		KDebugLog.info("DebugIdThread.remove thread: " + t);
		thDC.remove(t);
	}
	
	public static void remove(String debugId, Function<Thread, Void> onRemoved) {
		// Walks every thread in thDC.keys(). When onRemoved is given, it receives each thread
		// whose entry was dropped, and its return value is ignored.
		for(Thread t : thDC.keys()) {
			DebugContext ctx = thDC.get(t);
			if(ctx != null && ctx.debugId.equals(debugId)) {
				KDebugLog.info("DebugIdThread.remove by debugId " + debugId + ": " + t);
				thDC.remove(t);
				if(onRemoved != null) {
					onRemoved.apply(t);
				}
			}
		}
	}	

	private static class DebugContext{
		private String debugId;
		private DebugThreadType threadType;
		
		DebugContext(String debugId,DebugThreadType threadType){
			this.debugId = debugId;
			this.threadType = threadType;
		}
		
		public String toString() {
			return threadType + "-" + debugId;
		}
		
	}
	
}
