package kd.bos.formula.excel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Execute context over a map of variables (looked up by the name as written in the formula) and
 * the user-defined functions added to it (looked up by name, case-insensitive; a function added
 * later replaces one of the same name).
 */
public class MapExecuteContext implements ExecuteContext {

	private final Map<String, Object> variables;

	private final Map<String, UDFunction> functions = new HashMap<String, UDFunction>();

	public MapExecuteContext() {
		this(Collections.<String, Object> emptyMap());
	}

	public MapExecuteContext(Map<String, Object> variables) {
		this.variables = variables;
	}

	public void addUDFunction(UDFunction function) {
		functions.put(function.getName().toUpperCase(), function);
	}

	@Override
	public Object getValue(String name) {
		return variables.get(name);
	}

	@Override
	public boolean contains(String name) {
		return variables.containsKey(name);
	}

	@Override
	public UDFunction getUDFunction(String name) {
		return functions.get(name.toUpperCase());
	}
}
