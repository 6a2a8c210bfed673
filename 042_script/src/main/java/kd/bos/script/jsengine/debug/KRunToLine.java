/*
 * Holds a run-to-line target and the action that clears it once that line is reached.
 */
package kd.bos.script.jsengine.debug;

class KRunToLine {

	@FunctionalInterface
	interface Reset {
		void reset();
	}

	private Reset resetOpt;

	private int lineNo;

	public KRunToLine(int lineNo, Reset reset) {
		this.lineNo = lineNo;
		this.resetOpt = reset;
	}

	public void reset() {
		this.resetOpt.reset();
	}

	public int getLineNo() {
		return lineNo;
	}
}
