package kd.bos.script.util;

/**
 * The script languages an executor can be made for.
 */
public enum ScriptType {
	JAVASCRIPT
}
