package kd.bos.script;

/**
 * Prepares a script context when its executor begins: sets variables, imports classes, limits.
 */
@FunctionalInterface
public interface Initializer {

	void init(ScriptContext context);
}
