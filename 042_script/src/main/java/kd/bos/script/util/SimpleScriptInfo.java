package kd.bos.script.util;

import kd.bos.script.ScriptInfo;
import kd.bos.script.jsengine.KConst;

/**
 * A script given as text; the n-th of a call is named "KScript" + n.
 */
public class SimpleScriptInfo implements ScriptInfo {

	private final String name;
	private final String content;

	public SimpleScriptInfo(int no, String content) {
		this.name = KConst.script_source_name + no;
		this.content = content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return name;
	}
}
