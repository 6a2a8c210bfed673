package kd.bos.script;

/**
 * Supplies variables to a script context (set with ScriptContext.setVarProvider).
 */
public interface VarProvider {
}
