package kd.bos.script.jsengine.debug;

/**
 * What DIM tells the debugger's front end: a script was registered (compiled), the script stopped
 * at a frame, it was resumed.
 */
interface GuiCallback {

	void onRegist(DIM.SourceInfo sourceInfo);

	/**
	 * Called on the script's thread when it stops; returns when the script may go on.
	 */
	void enterInterrupt(DIM.StackFrame lastFrame, String threadTitle, String alertMessage);

	void onResumed();

	boolean isGuiEventThread();

	void dispatchNextGuiEvent() throws InterruptedException;
}
