/*
 * Links a DIM debugger to a command-driven client. A command thread calls executeCmd with a
 * command that usually resumes the paused script and sets DIM's next action. It then polls until
 * enterInterrupt, arriving through the GuiCallback interface, publishes a new KStackFrame and
 * pauses in it, or until the debugger stops. The step field, guarded by stepLock, is the handoff
 * between the two threads. cmdStart must be called before the breakpoint methods, because it waits
 * for onRegist to supply the source info they use. stopListener ends the session when the script
 * context ends.
 */
package kd.bos.script.jsengine.debug;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kd.bos.script.ScriptExecutor;
import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugParameter;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.jsengine.KExecutor;
import kd.bos.script.jsengine.KExecutorListener;
import kd.bos.util.StringUtils;

/**
 * java调试辅助类
 */
final class KDebugger implements GuiCallback {

	private KDebugManager dm;
	private DebugExecutor debugExecutor;

	private String debugId;

	private DIM dim;

	private KDebugTerminalHandler terminalHandler;

	private DebugParameter debugParam;

	private ScriptExecutor executor;

	private final Object sourceInfoLock = new Object();
	/**
	 * Set under sourceInfoLock by onRegist and awaited by cmdStart; volatile so the waiting loop
	 * sees the change.
	 */
	private volatile DIM.SourceInfo sourceInfo;

	/**
	 * Highest breakpoint line; starting at Integer.MIN_VALUE lets the first added line always
	 * raise it.
	 */
	private int maxBreakpointLine = Integer.MIN_VALUE;

	private Set<String> watches;

	/**
	 * The frame of the current pause, set by enterInterrupt and cleared by clearStep; volatile
	 * because executeCmd polls it outside the lock.
	 */
	private volatile KStackFrame step;
	private Object stepLock = new Object();

	private Thread attachedThread;

	private Thread cmdThread;

	/**
	 * Pending run-to-line target, or null when none is active.
	 */
	private KRunToLine runTo = null;

	/**
	 * Released by stop or by the end of the script context; later countDown calls have no effect.
	 */
	private CountDownLatch cdStop = new CountDownLatch(1);

	// 当前调试是否已停止
	private volatile boolean stopped = false;

	/**
	 * 具有脚本线程终止中断调试功能
	 */
	private KExecutorListener stopListener = new KExecutorListener() {
		@Override
		public void onStop() {
		}

		@Override
		public void onEndContext() {
			// The end of the script context releases cdStop and stops debugging, which also lets a
			// waiting executeCmd return.
			doStop();
		}

		private void doStop() {
			cdStop.countDown();
			cmdStop();
		}
	};

	/**
	 * @param debugId
	 *            调试脚本实例id
	 * @param debugParam
	 *            调试参数 {@code DebugParameter}
	 * @param watches
	 *            被观察变量
	 */
	public KDebugger(String debugId, DebugParameter debugParam, String[] watches, KDebugManager dm,
			KDebugTerminalHandler terminalHandler) {
		this.dm = dm;
		this.debugExecutor = dm.getDebugExecutor();
		this.debugParam = debugParam;
		this.executor = dm.getScriptExecutor();
		this.terminalHandler = terminalHandler;

		// A blank id is replaced by a random UUID.
		this.debugId = StringUtils.isBlank(debugId) ? UUID.randomUUID().toString() : debugId;

		this.dim = dm.getDIM();

		if (watches != null) {
			setWatch(watches);
		}

		// Registering as the GUI callback routes DIM's pause and source registration events to
		// this object.
		this.dim.setGuiCallback(this);

		dm.setDebugCommander(this);

		// Records the thread that created the debugger.
		this.attachedThread = Thread.currentThread();
	}

	public DebugManager getDebugManager() {
		return dm;
	}

	/**
	 * 执行 cmd
	 * 
	 * @param cmdDesc
	 *            命令描述
	 * @param debugCmd
	 *            调试命令
	 * @return DebugResult 返回执行过程中的最后一堆栈, 不会为null
	 */
	public DebugResult executeCmd(String cmdDesc, Runnable debugCmd) {

		this.cmdThread = Thread.currentThread();

		KDebugLog.info("execute cmd=" + cmdDesc);

		if (debugCmd != null) {
			debugCmd.run();
		}

		// Waits until enterInterrupt publishes a paused frame, or the debugger stops (stopped, or
		// the script ended), which gives a result that is not running; the loop guards against
		// spurious wakeups. A frame still set from an earlier pause returns at once, so clearStep
		// must come first to wait for a new one.
		while (step == null && !stopped) {
			synchronized (stepLock) {
				try {
					stepLock.wait(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		KStackFrame frame = step;
		// A null frame here means the debugger stopped without a new pause, which gives a
		// not-running result.
		return frame == null ? KDebugVars.buildNone(this, null) : frame.getDebugResult();
	}

	@Override
	public void enterInterrupt(DIM.StackFrame lastFrame, String threadTitle, String alertMessage) {

		int line = lastFrame.getLineNumber();

		// While a run-to-line target is pending, pauses on any other line are ignored and
		// execution goes on. Reaching the target clears it.
		if (runTo != null) {
			if (line != runTo.getLineNo()) {
				return;
			}
			runTo.reset();
		}

		// Stores the paused line on the frame so the DebugResult reports it as the current line.
		lastFrame.setBreakPointLineNumber(line);
		// Publishing under the lock and notifying wakes a waiting executeCmd at once instead of at
		// its next timeout.
		synchronized (stepLock) {
			step = new KStackFrame(lastFrame, this);
			stepLock.notifyAll();
		}
		// pause is called after leaving the lock, since resumeStep must take the same lock to wake
		// this frame.
		step.pause();// 暂停事件线程
	}

	public KStackFrame getStackFrame() {
		return step;
	}

	public void clearStep() {
		synchronized (stepLock) {
			step = null;
		}

	}

	// 恢复调试事件线程
	private void resumeStep() {
		synchronized (stepLock) {
			// Does nothing when no frame is paused.
			if (step != null) {
				step.resume();
			}
		}
	}

	@Override
	public void onResumed() {
	}

	/**
	 * 设置是否可中断脚本
	 * 
	 * @param enableBreak
	 *            是否可以中断
	 */
	public void enableBreak(boolean enableBreak) {
		if (enableBreak) {
			((KExecutor) executor).addExecutorListener(stopListener);
		} else {
			((KExecutor) executor).removeExecutorListener(stopListener);
		}
	}

	@Override
	public void onRegist(DIM.SourceInfo sourceInfo) {
		synchronized (sourceInfoLock) {
			// Breakpoints are synced before notify, so cmdStart returns only after they are in
			// place.
			this.setCurrentSourceInfo(sourceInfo);// 先设置当前，并初始化断点
			sourceInfoLock.notify();
		}
	}

	public void setCurrentSourceInfo(DIM.SourceInfo sourceInfo) {
		// Registering the same source again does not sync breakpoints a second time.
		if (this.sourceInfo != sourceInfo) {
			this.sourceInfo = sourceInfo;
			syncBreakPoints();

		}
	}

	private void syncBreakPoints() {
		KBreakPoints breakPoints = dm.getBreakPoints();
		String scriptName = sourceInfo.url();

		KDebugLog.info("setBreakPoints to " + scriptName);

		// Stored breakpoints for this script's url are applied to the source before the break-on
		// flags from the parameters.
		breakPoints.setupExecutingBreakPoints(scriptName, sourceInfo.getBreakpoints());

		if (debugParam != null) {
			setBreakOnEnter(debugParam.isBreakOnEnter());
			setBreakOnExceptions(debugParam.isBreakOnException());
			setBreakOnReturn(debugParam.isBreakOnReturn());
		}
	}

	private void setBreakOnEnter(boolean breakOnEnter) {
		dim.setBreakOnEnter(breakOnEnter);
	}

	private void setBreakOnExceptions(boolean breakOnExceptions) {
		dim.setBreakOnExceptions(breakOnExceptions);
	}

	public void setBreakOnReturn(boolean breakOnReturn) {
		dim.setBreakOnReturn(breakOnReturn);
	}

	private void resetMaxBreakPointLine() {

		// Removing a breakpoint can lower the maximum, so it is recomputed from the source.
		this.maxBreakpointLine = sourceInfo.calcMaxBreakpointLine();
	}

	private void setMaxBreakPointLine(int maxBreakpointLine) {
		// Only raises the value, never lowers it.
		if (maxBreakpointLine > this.maxBreakpointLine) {
			this.maxBreakpointLine = maxBreakpointLine;
		}
	}

	/**
	 * 添加断点
	 * 
	 * @param line
	 *            行号
	 */
	public void addBreakPoint(int line) {
		// Lines that cannot take a breakpoint are ignored without error.
		if (sourceInfo.breakableLine(line)) {
			KDebugLog.info("addBreakPoint: " + line);

			boolean changed = sourceInfo.breakpoint(line, true);

			if (changed) {
				setMaxBreakPointLine(line);
			}
		}
	}

	/**
	 * 设置断点，以此为准，如果以前有断点，清空
	 * 
	 * @param breakPointLines
	 *            断点行号集合
	 */
	public void setBreakPoint(int[] breakPointLines) {
		KDebugLog.info("setBreakPoint: " + Arrays.toString(breakPointLines));
		// Existing breakpoints are removed first, so the given lines replace them.
		sourceInfo.removeAllBreakpoints();

		for (int i = 0, n = breakPointLines.length; i < n; i++) {
			int line = breakPointLines[i];
			if (sourceInfo.breakableLine(line)) {

				boolean changed = sourceInfo.breakpoint(line, true);

				if (changed) {
					setMaxBreakPointLine(line);
				}
			}
		}
	}

	/**
	 * 移除断点
	 * 
	 * @param line
	 *            行号
	 */
	public void removeBreakPoint(int line) {
		if (sourceInfo.breakableLine(line)) {
			KDebugLog.info("removeBreakPoint line=" + line);

			boolean changed = sourceInfo.breakpoint(line, false);
			if (changed) {
				resetMaxBreakPointLine();
			}
		}
	}

	/**
	 * 清除断点
	 */
	public void clearBreakPoint() {
		KDebugLog.info("clearBreakPoint");
		sourceInfo.removeAllBreakpoints();
	}

	public ScriptExecutor getScriptExecutor() {
		return executor;
	}

	/**
	 * 脚本调试实例id
	 * 
	 * @return debugId
	 */
	public String getDebugId() {
		return debugId;
	}

	public DIM getDim() {
		return dim;
	}

	/**
	 * 获取观察变量表达式集合
	 * 
	 * @return Set<String>
	 */
	public Set<String> getWatches() {
		// The set is created on first use; insertion order is kept and duplicates collapse.
		return watches == null ? (watches = new LinkedHashSet<>(1)) : watches;
	}

	public void addWatch(String... expressiones) {
		List<String> list = Arrays.asList(expressiones);
		KDebugLog.info("addWatch: " + list);
		getWatches().addAll(list);
	}

	public void setWatch(String... expressiones) {
		List<String> list = Arrays.asList(expressiones);
		KDebugLog.info("setWatch: " + list);
		Set<String> watchSet = getWatches();
		watchSet.clear();
		watchSet.addAll(list);
	}

	public boolean removeWatch(String... expressiones) {
		List<String> list = Arrays.asList(expressiones);
		KDebugLog.info("removeWatch: " + list);
		// Returns false without creating the set when no watches exist.
		if (this.watches == null) {
			return false;
		}
		return watches.removeAll(list);
	}

	public void clearWatches() {
		KDebugLog.info("clearWatches ");
		if (watches != null) {
			watches.clear();
		}
	}

	public DebugExecutor getDebugExecutor() {
		return debugExecutor;
	}

	@Override
	public boolean isGuiEventThread() {
		return false;
	}

	@Override
	public void dispatchNextGuiEvent() throws InterruptedException {
	}

	/////////////////////// 命令 ////////////////////

	public void cmdStart() {
		// Blocks until onRegist supplies the source. The loop rechecks after every wakeup, and an
		// interrupt is ignored so waiting goes on.
		while (this.sourceInfo == null) {
			synchronized (sourceInfoLock) {
				try {
					sourceInfoLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void cmdStepOver() {
		resumeStep();
		// The paused thread is resumed, then DIM is told to step over.
		dim.setReturnValue(DIM.STEP_OVER);
	}

	public void cmdStepInto() {
		resumeStep();
		dim.setReturnValue(DIM.STEP_INTO);
	}

	public void cmdStepOut() {
		resumeStep();
		dim.setReturnValue(DIM.STEP_OUT);
	}

	public void cmdRunToLine(int lineNo) {
		resumeStep();

		// The target line gets a temporary breakpoint. changed records whether this command added
		// it, so reset removes only a breakpoint it created.
		final boolean changed = sourceInfo.breakpoint(lineNo, true);

		this.runTo = new KRunToLine(lineNo, new KRunToLine.Reset() {
			@Override
			public void reset() {
				KDebugger.this.runTo = null;
				if (changed) {
					KDebugger.this.sourceInfo.breakpoint(lineNo, false);
				}
			}
		});
		// Runs freely; enterInterrupt ignores pauses on other lines until the target is reached
		// and then calls reset.
		dim.setReturnValue(DIM.GO);
	}

	public void cmdResume() {
		resumeStep();
		final int returnValue = 6;
		dim.setReturnValue(returnValue);
	}

	public void cmdGo() {
		resumeStep();
		dim.setReturnValue(DIM.GO);
	}

	public void cmdStop() {
		stop(false);
	}

	public boolean isStopped() {
		return this.stopped;
	}

	/**
	 * 停止当前调试执行
	 * 
	 * @param exist
	 *            是否退出调试环境
	 */
	public void stop(boolean exist) {
		// stopped is set first so executeCmd's loop ends. EXIT is then set as DIM's next action
		// before the paused thread is resumed. The exist flag is only logged.
		this.stopped = true;
		cdStop.countDown();
		KDebugLog.info("stopping..., exist=" + exist);
		dim.setReturnValue(DIM.EXIT);
		resumeStep();
		onResumed();
		KDebugLog.info("stopped, exist=" + exist);
	}

	/**
	 * 停止调试，移除监听器，释放调试环境并通知终止
	 */
	public void clearDebug() {
		// Stops, detaches the context listener, disposes DIM, then tells the terminal handler the
		// session has ended.
		stop(true);
		clearDebugListener();
		dim.dispose();
		terminalHandler.terminaled();
	}

	/**
	 * 清除当前附加的监听器
	 */
	public void clearDebugListener() {
		((KExecutor) executor).removeExecutorListener(stopListener);
	}

	public DIM.SourceInfo getCurrentSourceInfo() {
		return sourceInfo;
	}

  public Thread getAttachedThread() {
    return attachedThread;
  }
  
  public Thread getCmdThread() {
    return cmdThread;
  }

}
