/*
 * Enum of sync destination kinds, each holding a lowercase tag; the constructor registers each
 * constant in a shared static map so getType can turn a tag back into its constant.
 */
package kd.bos.orm.datasync;

import java.util.HashMap;

public enum DestinationType {
	FULLTEXT("fulltext"), ELASTICSEARCH("elasticsearch"), MONGODB("mongodb"), HBASE("hbase"), BUSINESSDB("businessdb");
	private String nameTag = "";
	private static HashMap<String, DestinationType> map;

	private DestinationType(String name) {
		this.nameTag = name;
		getMap().put(name, this);
	}

	public String getName() {
		return this.nameTag;
	}

	// Created lazily because enum constants are constructed before static fields are initialized
	private static synchronized HashMap<String, DestinationType> getMap() {
		if (map == null) {
			map = new HashMap<>(4);
		}
		return map;
	}

	public static DestinationType getType(String name) {
		// The lookup is exact and case-sensitive: "hbase" gives HBASE, while "HBase", null or any
		// unknown tag gives null.
		return map.get(name);
	}
}
