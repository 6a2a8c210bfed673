package kd.bos.script;

import java.util.Set;

import kd.bos.script.util.ScriptLookup;

/**
 * The variables and classes a script sees: Java values set here are converted to script values,
 * values read are converted back.
 */
public interface ScriptContext {

	<T> T get(String var);

	void set(String var, Object value);

	void setConst(String var, Object value);

	/**
	 * Imports classes by name, or modules (define files) by a resource path containing '/'.
	 */
	void require(String... modulesOrClasses);

	void setScriptLookup(ScriptLookup scriptLookup);

	void setVarProvider(VarProvider vp);

	Set<ScriptClassInfo> getDefinedClasses();

	Set<ScriptClassInfo> getAllDefinedClasses();
}
