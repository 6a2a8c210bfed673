/*
 * Assigns consecutive ids starting at 1 to prototype member names and looks them up by name or by
 * id.
 */
package kd.bos.script.jsengine.def;

import java.util.HashMap;
import java.util.Map;

class PrototypeIdMap {
	static class ID {
		protected int value;
		protected String name;
		protected int arity;
	}
	
	private Map<String, ID> nameMap = new HashMap<>();
	private Map<Integer, ID> idMap = new HashMap<>();
	
	public void clear() {
		this.nameMap.clear();
		this.idMap.clear();
	}

	public boolean has(String name) {
		return this.nameMap.containsKey(name);
	}
	
	public int add(String name, int arity) {
		// Ids stay unique and consecutive only while each name is added once; in that case
		// maxPrototypeId equals the highest id given out.
		int id = this.nameMap.size() + 1;
		ID idObj = new ID();
		idObj.name = name;
		idObj.arity = arity;
		idObj.value = id;
		this.nameMap.put(name, idObj);
		this.idMap.put(id, idObj);
		return id;
	}
	
	public ID get(String name) {
		return this.nameMap.get(name);
	}
	
	public ID get(int id) {
		 return this.idMap.get(id);
	}
	
	public int maxPrototypeId() {
		return this.nameMap.size();
	}
}
