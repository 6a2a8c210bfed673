package kd.bos.script;

/**
 * A script object standing for a Java value; scripts handing it back to Java pass the value.
 */
public interface ScriptWrapper<T> {

	T unwrap();
}
