/*
 * Keeps custom aggregate functions by lower-cased name, so lookups ignore case and registering a
 * name again replaces the earlier function; DEFAULT is one shared instance.
 */
package kd.bos.algo;

import java.util.HashMap;

public class SqlHint {

	public static final SqlHint DEFAULT = new SqlHint();
	private HashMap<String, CustomAggFunction<?>> udfs;

	public SqlHint() {
		this.udfs = new HashMap<>(1);
	}
	
	public void registerAggFunction(CustomAggFunction<?> func) {
		udfs.put(func.getFunName().toLowerCase(), func);
	}
	
	public CustomAggFunction<?> getAggFunction(String name) {
		return udfs.get(name.toLowerCase());
	}
	
	public boolean containsAggFunction(String name) {
		return udfs.containsKey(name.toLowerCase());
	}
}
