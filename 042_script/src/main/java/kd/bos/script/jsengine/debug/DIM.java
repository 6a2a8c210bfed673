/*
 * Debugs the scripts run through one context factory. A Listener on the factory gives each new
 * context its own ContextData and turns on debug generation, so every compiled top-level script is
 * registered by source name and each of its functions gets a StackFrame. StackFrame callbacks push
 * and pop frames in the context's list and call into the DIM to stop. interrupted hands the frame
 * to the callback, then waits on a shared monitor until setReturnValue bumps a command counter or
 * the wait runs out, and turns the command into stepping state. While a frame is stopped, eval and
 * the object readers look into it through a context they enter themselves.
 */
package kd.bos.script.jsengine.debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import kd.bos.script.ScriptException;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableObject;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * The debugger of a debug session, after Rhino's tools.debugger.Dim. Attached to a context
 * factory it becomes the debugger of every context the factory makes: it registers each compiled
 * script (SourceInfo: its breakable lines and a breakpoint array by line number, which the session
 * fills), keeps each context's frames, and stops the script's thread at a breakpoint, at the next
 * line while stepping, on entering or leaving a function and on exceptions (as set), handing the
 * frame to its GuiCallback. The callback returns when the script may go on; the command given
 * with setReturnValue (STEP_OVER, STEP_INTO, STEP_OUT, GO, EXIT) then decides how. With
 * skipAllBreakpoints set, breakpoints and debugger statements are passed over.
 */
public class DIM {

	/**
	 * interrupted treats any value other than STEP_OVER, STEP_INTO, STEP_OUT and EXIT like GO: the
	 * script simply runs on.
	 */
	public static final int STEP_OVER = 0;
	public static final int STEP_INTO = 1;
	public static final int STEP_OUT = 2;
	public static final int GO = 3;
	public static final int EXIT = 5;

	/**
	 * A command resumes a stopped script and then sends its value; the script waits this long for
	 * it, and when none comes (the front end let it pass) keeps the last one.
	 */
	private static final long COMMAND_WAIT_MILLIS = 500;

	/**
	 * Held by reference, so the session can switch breakpoint skipping while scripts run; it is
	 * read at every line change and debugger statement.
	 */
	private final AtomicBoolean skipAllBreakpoints;
	private volatile GuiCallback callback;
	/**
	 * Used by eval only when no frame is stopped.
	 */
	private KScopeProvider scopeProvider;
	private ContextFactory contextFactory;
	private Listener listener;

	private volatile boolean breakOnEnter;
	private volatile boolean breakOnExceptions;
	private volatile boolean breakOnReturn;

	/**
	 * Guards returnValue and commandSeq; a stopped script thread waits on it, and setReturnValue
	 * wakes it.
	 */
	private final Object monitor = new Object();
	/**
	 * Starts as GO, so if no command arrives before the first wait runs out, the script continues.
	 */
	private int returnValue = GO;
	/**
	 * Counts the commands given. A stopped script compares it with the value it read before
	 * entering the callback, so a command sent earlier does not count, but any later one does,
	 * even one that repeats the last value.
	 */
	private long commandSeq;
	/**
	 * Set only while interrupted runs; eval reads it from other threads, hence volatile.
	 */
	private volatile StackFrame interruptedFrame;

	/**
	 * A script compiled again under the same name replaces its entry, with a fresh, empty
	 * breakpoint array.
	 */
	private final Map<String, SourceInfo> urlToSourceInfo = new ConcurrentHashMap<>();
	/**
	 * Lets getFrame find the SourceInfo of any compiled function; weak keys let entries go once a
	 * script is no longer referenced.
	 */
	private final Map<DebuggableScript, SourceInfo> functionToSource = Collections
			.synchronizedMap(new WeakHashMap<>());

	public DIM(AtomicBoolean skipAllBreakpoints) {
		this.skipAllBreakpoints = skipAllBreakpoints;
	}

	public void setGuiCallback(GuiCallback callback) {
		this.callback = callback;
	}

	public void setScopeProvider(KScopeProvider scopeProvider) {
		this.scopeProvider = scopeProvider;
	}

	public void setBreakOnEnter(boolean breakOnEnter) {
		this.breakOnEnter = breakOnEnter;
	}

	public void setBreakOnExceptions(boolean breakOnExceptions) {
		this.breakOnExceptions = breakOnExceptions;
	}

	public void setBreakOnReturn(boolean breakOnReturn) {
		this.breakOnReturn = breakOnReturn;
	}

	/**
	 * Detaches from any earlier factory first, so one DIM listens to at most one factory; only
	 * contexts created after this get the debugger.
	 */
	public synchronized void attachTo(ContextFactory factory) {
		detach();
		this.contextFactory = factory;
		this.listener = new Listener();
		factory.addListener(listener);
	}

	/**
	 * Leaves contextFactory set, so withContext still enters contexts from the same factory after
	 * detaching.
	 */
	public synchronized void detach() {
		if (listener != null) {
			contextFactory.removeListener(listener);
			listener = null;
		}
	}

	/**
	 * With the callback cleared, interrupted returns at once and registration no longer notifies
	 * anyone.
	 */
	public void dispose() {
		detach();
		callback = null;
	}

	/**
	 * Bumps commandSeq even when the value is unchanged, so repeating STEP_OVER still wakes a
	 * waiting script.
	 */
	public void setReturnValue(int returnValue) {
		synchronized (monitor) {
			this.returnValue = returnValue;
			commandSeq++;
			monitor.notifyAll();
		}
	}

	public SourceInfo sourceInfo(String url) {
		return urlToSourceInfo.get(url);
	}

	/**
	 * Values that are not Scriptable, and undefined, have no ids; a DebuggableObject also lists
	 * its non-enumerable ids through getAllIds.
	 */
	public Object[] getObjectIds(Object object) {
		if (!(object instanceof Scriptable) || object == Undefined.instance) {
			return ScriptRuntime.emptyArgs;
		}
		Scriptable scriptable = (Scriptable) object;
		return withContext(cx -> scriptable instanceof DebuggableObject ? ((DebuggableObject) scriptable).getAllIds()
				: scriptable.getIds());
	}

	/**
	 * The pseudo names this, __proto__ and __parent__ give the object, its prototype and its
	 * parent scope. Any other id must be a String or a Number; a Number is read as an index
	 * truncated by intValue, so 2.7 reads index 2. A missing property comes back as undefined
	 * rather than NOT_FOUND.
	 */
	public Object getObjectProperty(Object object, Object id) {
		Scriptable scriptable = (Scriptable) object;
		return withContext(cx -> {
			Object result;
			if (id instanceof String) {
				String name = (String) id;
				if (name.equals("this")) {
					result = scriptable;
				} else if (name.equals("__proto__")) {
					result = scriptable.getPrototype();
				} else if (name.equals("__parent__")) {
					result = scriptable.getParentScope();
				} else {
					result = ScriptableObject.getProperty(scriptable, name);
				}
			} else {
				result = ScriptableObject.getProperty(scriptable, ((Number) id).intValue());
			}
			return result == Scriptable.NOT_FOUND ? Undefined.instance : result;
		});
	}

	public String objectToString(Object object) {
		if (object == Undefined.instance) {
			return "undefined";
		}
		if (object == null) {
			return "null";
		}
		// Call objects are shown by a fixed label instead of being converted by Context.toString.
		if (object instanceof NativeCall) {
			return "[object Call]";
		}
		return withContext(cx -> Context.toString(object));
	}

	/**
	 * Evaluates expr in the stopped frame (else in the provider's scope), with debugging off, on
	 * the calling thread. raw gives the value itself, otherwise its string form.
	 */
	public Object eval(String expr, boolean raw) {
		// The volatile field is read once, so a resume during the evaluation cannot switch scopes
		// halfway through.
		StackFrame frame = interruptedFrame;
		Scriptable scope = frame != null ? frame.scope : scopeProvider == null ? null : scopeProvider.getScope();
		if (expr == null || scope == null) {
			return raw ? Undefined.instance : "undefined";
		}
		// Without a this object, the scope itself serves as this.
		Scriptable thisObj = frame != null && frame.thisObj != null ? frame.thisObj : scope;
		Object result = withContext(cx -> {
			// The entered context may carry this DIM as its debugger, because factory contexts get
			// it on creation. Debugging is therefore switched off so the expression cannot stop in
			// its own frames, and every setting is restored in finally.
			Debugger savedDebugger = cx.getDebugger();
			Object savedData = cx.getDebuggerContextData();
			int savedLevel = cx.getOptimizationLevel();
			boolean savedGenerating = cx.isGeneratingDebug();
			cx.setDebugger(null, null);
			cx.setOptimizationLevel(-1);
			cx.setGeneratingDebug(false);
			try {
				Callable script = (Callable) cx.compileString(expr, "", 0, null);
				return script.call(cx, scope, thisObj, ScriptRuntime.emptyArgs);
			} finally {
				cx.setGeneratingDebug(savedGenerating);
				cx.setOptimizationLevel(savedLevel);
				cx.setDebugger(savedDebugger, savedData);
			}
		});
		return raw ? result : objectToString(result);
	}

	/**
	 * Each enterContext is paired with Context.exit, even when the action throws. The global
	 * factory is used when no factory was ever attached.
	 */
	private <T> T withContext(Function<Context, T> action) {
		ContextFactory factory = contextFactory == null ? ContextFactory.getGlobal() : contextFactory;
		Context cx = factory.enterContext();
		try {
			return action.apply(cx);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Sizes the breakable array to the highest line reported by the top script or any nested
	 * function, plus one, and marks every reported line. For example, lines {1,3} and {5} give
	 * length 6 with 1, 3 and 5 breakable.
	 */
	private void registerTopScript(DebuggableScript top, String source) {
		List<DebuggableScript> all = new ArrayList<>();
		collectFunctions(top, all);
		int maxLine = 0;
		for (DebuggableScript fn : all) {
			for (int line : fn.getLineNumbers()) {
				maxLine = Math.max(maxLine, line);
			}
		}
		boolean[] breakable = new boolean[maxLine + 1];
		for (DebuggableScript fn : all) {
			for (int line : fn.getLineNumbers()) {
				breakable[line] = true;
			}
		}
		// Scripts without a source name all register as <stdin>, each replacing the previous one.
		String url = top.getSourceName() == null ? "<stdin>" : top.getSourceName();
		SourceInfo si = new SourceInfo(url, source, breakable);
		urlToSourceInfo.put(url, si);
		for (DebuggableScript fn : all) {
			functionToSource.put(fn, si);
		}
		// Read once into a local because dispose can clear the field from another thread.
		GuiCallback cb = callback;
		if (cb != null) {
			cb.onRegist(si);
		}
	}

	/**
	 * Depth-first, with the parent before its nested functions.
	 */
	private static void collectFunctions(DebuggableScript fn, List<DebuggableScript> all) {
		all.add(fn);
		for (int i = 0; i < fn.getFunctionCount(); i++) {
			collectFunctions(fn.getFunction(i), all);
		}
	}

	private void handleBreakpointHit(StackFrame frame, Context cx) {
		interrupted(cx, frame, null);
	}

	/**
	 * Runs on the script's thread and blocks it: first inside the callback, then for up to
	 * COMMAND_WAIT_MILLIS after the callback returns. On time-out or interrupt it uses whatever
	 * returnValue already holds.
	 */
	private void interrupted(Context cx, StackFrame frame, Throwable scriptException) {
		GuiCallback cb = callback;
		if (cb == null) {
			return;
		}
		long seq;
		synchronized (monitor) {
			seq = commandSeq;
		}
		int command;
		// Set before the callback so eval sees the frame while the front end shows it; cleared in
		// finally even if the callback throws.
		interruptedFrame = frame;
		try {
			cb.enterInterrupt(frame, Thread.currentThread().toString(),
					scriptException == null ? null : scriptException.toString());
			synchronized (monitor) {
				long deadline = System.currentTimeMillis() + COMMAND_WAIT_MILLIS;
				long left;
				while (commandSeq == seq && (left = deadline - System.currentTimeMillis()) > 0) {
					try {
						monitor.wait(left);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and stops waiting; the current returnValue
						// is used.
						Thread.currentThread().interrupt();
						break;
					}
				}
				command = returnValue;
			}
		} finally {
			interruptedFrame = null;
		}
		ContextData data = frame.contextData;
		switch (command) {
		case STEP_OVER:
			// onLineChange skips lines while the stack is deeper than stopAtFrameDepth. Stopped at
			// depth 2, a call into depth 3 runs through, and the next line at depth 2 or 1 stops.
			data.breakNextLine = true;
			data.stopAtFrameDepth = data.frameCount();
			break;
		case STEP_INTO:
			data.breakNextLine = true;
			// -1 removes the depth limit, so the very next line in any frame stops.
			data.stopAtFrameDepth = -1;
			break;
		case STEP_OUT:
			// With a single frame there is no caller to stop in, so the script runs on as with GO.
			// From depth 3 it stops at the first line at depth 2 or less.
			if (data.frameCount() > 1) {
				data.breakNextLine = true;
				data.stopAtFrameDepth = data.frameCount() - 1;
			}
			break;
		case EXIT:
			// Thrown on the script's thread from inside the frame callback.
			throw new ScriptException("Script debugging stopped.");
		default:
			break;
		}
	}

	/**
	 * Makes each new context debugged by this DIM and receives its compile and frame events.
	 */
	private class Listener implements ContextFactory.Listener, Debugger {

		@Override
		public void contextCreated(Context cx) {
			// Each context gets its own ContextData, so frames and stepping are kept per context.
			// Optimization level -1 selects the interpreter, which is what produces the compile
			// and frame callbacks.
			cx.setDebugger(this, new ContextData());
			cx.setGeneratingDebug(true);
			cx.setOptimizationLevel(-1);
		}

		@Override
		public void contextReleased(Context cx) {
		}

		@Override
		public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
			// Only top-level scripts register; their nested functions are registered along with
			// them.
			if (fnOrScript.isTopLevel()) {
				registerTopScript(fnOrScript, source);
			}
		}

		@Override
		public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
			// Code not compiled under this DIM, or a context without its ContextData, gets no
			// frame and runs without debug callbacks.
			SourceInfo si = functionToSource.get(fnOrScript);
			ContextData data = (ContextData) cx.getDebuggerContextData();
			return si == null || data == null ? null : new StackFrame(DIM.this, data, si);
		}
	}

	/**
	 * The frames of one context and its stepping state.
	 */
	private static class ContextData {
		private final List<StackFrame> frames = new ArrayList<>();
		private boolean breakNextLine;
		private int stopAtFrameDepth = -1;

		int frameCount() {
			return frames.size();
		}
	}

	/**
	 * A registered script: its name, text, the lines that can stop and the breakpoints, both
	 * arrays indexed by line number.
	 */
	public static class SourceInfo {
		private final String url;
		private final String source;
		private final boolean[] breakableLines;
		private final boolean[] breakpoints;

		SourceInfo(String url, String source, boolean[] breakableLines) {
			this.url = url;
			this.source = source;
			this.breakableLines = breakableLines;
			// Same length as breakableLines and all false at first, so both arrays share one index
			// range.
			this.breakpoints = new boolean[breakableLines.length];
		}

		public String url() {
			return url;
		}

		public String source() {
			return source;
		}

		/**
		 * Gives the array itself, so changes made through it are seen by running scripts at once.
		 */
		public boolean[] getBreakpoints() {
			return breakpoints;
		}

		public boolean breakableLine(int line) {
			return line >= 0 && line < breakableLines.length && breakableLines[line];
		}

		/**
		 * Reads without the lock; lines out of range or not breakable are never breakpoints.
		 */
		public boolean breakpoint(int line) {
			return breakableLine(line) && breakpoints[line];
		}

		/**
		 * Sets or clears the breakpoint of a breakable line; true when that changed it.
		 */
		public boolean breakpoint(int line, boolean value) {
			// Returns false when the line is refused or already holds the value, e.g. setting a
			// breakpoint on a line that has one.
			if (!breakableLine(line)) {
				return false;
			}
			synchronized (breakpoints) {
				if (breakpoints[line] == value) {
					return false;
				}
				breakpoints[line] = value;
				return true;
			}
		}

		public void removeAllBreakpoints() {
			synchronized (breakpoints) {
				Arrays.fill(breakpoints, false);
			}
		}

		/**
		 * The last line with a breakpoint, Integer.MIN_VALUE when there is none.
		 */
		public int calcMaxBreakpointLine() {
			// Scans from the highest line down, so the first hit is the last breakpoint.
			for (int i = breakpoints.length - 1; i >= 0; i--) {
				if (breakpoints[i]) {
					return i;
				}
			}
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * A running function or script: its scope and this object, and the line it is at (and the one
	 * it stopped at).
	 */
	public static class StackFrame implements DebugFrame {
		private final DIM dim;
		private final ContextData contextData;
		private final SourceInfo sourceInfo;
		private Scriptable scope;
		private Scriptable thisObj;
		private int lineNumber;
		private int breakPointLineNumber = -1;

		StackFrame(DIM dim, ContextData contextData, SourceInfo sourceInfo) {
			this.dim = dim;
			this.contextData = contextData;
			this.sourceInfo = sourceInfo;
		}

		@Override
		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
			// Pushes this frame; onExit pops the last one, so enter and exit must pair in stack
			// order.
			contextData.frames.add(this);
			this.scope = activation;
			this.thisObj = thisObj;
			if (dim.breakOnEnter) {
				dim.handleBreakpointHit(this, cx);
			}
		}

		@Override
		public void onLineChange(Context cx, int lineNumber) {
			this.lineNumber = lineNumber;
			// A breakpoint stops unless skipping is on. Otherwise a pending step stops only once
			// the stack is no deeper than stopAtFrameDepth.
			boolean atBreakpoint = !dim.skipAllBreakpoints.get() && sourceInfo.breakpoint(lineNumber);
			if (!atBreakpoint) {
				if (!contextData.breakNextLine) {
					return;
				}
				if (contextData.stopAtFrameDepth >= 0 && contextData.frameCount() > contextData.stopAtFrameDepth) {
					return;
				}
			}
			// Stepping state is cleared before stopping, so only the command given at this stop
			// sets it anew.
			contextData.breakNextLine = false;
			contextData.stopAtFrameDepth = -1;
			dim.handleBreakpointHit(this, cx);
		}

		@Override
		public void onExceptionThrown(Context cx, Throwable ex) {
			// Passes the exception on, so its string becomes the alert message.
			if (dim.breakOnExceptions) {
				dim.interrupted(cx, this, ex);
			}
		}

		@Override
		public void onExit(Context cx, boolean byThrow, Object resultOrException) {
			try {
				// Stops only on a normal return. The pop in finally runs even when the stop throws
				// on EXIT, which keeps the frame list in step.
				if (dim.breakOnReturn && !byThrow) {
					dim.handleBreakpointHit(this, cx);
				}
			} finally {
				contextData.frames.remove(contextData.frames.size() - 1);
			}
		}

		@Override
		public void onDebuggerStatement(Context cx) {
			// Debugger statements obey skipAllBreakpoints but ignore the breakpoint arrays.
			if (!dim.skipAllBreakpoints.get()) {
				dim.handleBreakpointHit(this, cx);
			}
		}

		public SourceInfo sourceInfo() {
			return sourceInfo;
		}

		public Scriptable scope() {
			return scope;
		}

		public Scriptable thisObj() {
			return thisObj;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public int getBreakPointLineNumber() {
			return breakPointLineNumber;
		}

		public void setBreakPointLineNumber(int breakPointLineNumber) {
			this.breakPointLineNumber = breakPointLineNumber;
		}

		@Override
		public String toString() {
			// Used as the frame's label, in the form source name:line.
			return sourceInfo.url() + ":" + lineNumber;
		}
	}
}
