package kd.bos.script.debug;

import java.io.Serializable;

/**
 * When a debugged script stops besides its breakpoints: on entering a function, on an exception,
 * on returning from a function (all off by default).
 */
public class DebugParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean breakOnEnter;
	private boolean breakOnException;
	private boolean breakOnReturn;

	public boolean isBreakOnEnter() {
		return breakOnEnter;
	}

	public void setBreakOnEnter(boolean breakOnEnter) {
		this.breakOnEnter = breakOnEnter;
	}

	public boolean isBreakOnException() {
		return breakOnException;
	}

	public void setBreakOnException(boolean breakOnException) {
		this.breakOnException = breakOnException;
	}

	public boolean isBreakOnReturn() {
		return breakOnReturn;
	}

	public void setBreakOnReturn(boolean breakOnReturn) {
		this.breakOnReturn = breakOnReturn;
	}
}
