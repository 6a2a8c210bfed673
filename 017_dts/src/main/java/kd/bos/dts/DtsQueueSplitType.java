/*
 * Enumerates the ways queue names can be split and looks a type up by its name.
 */
package kd.bos.dts;

import java.util.HashMap;

public enum  DtsQueueSplitType {
    /**
     * 账号
     */
    account("account"),
    /**
     * 集群
     */
    cloud("cloud"),
    /**
     * 实体
     */
    entity("entity"),
	region("region"),
	/**
	 * 业务类型
	 */
	businesstype("businesstype");
	
	private String name = "";
	/**
	 * Filled by each constructor through getMap; enum constants are built before other static
	 * initializers, so the map is created lazily there.
	 */
	private static HashMap<String, DtsQueueSplitType> map;
	
	DtsQueueSplitType(String name) {
		this.name = name;
		getMap().put(name, this);
	}
	
	public String getName() {
        return name;
    }
	private static synchronized HashMap<String, DtsQueueSplitType> getMap(){
	    if (map == null ) {
	        map = new HashMap<String, DtsQueueSplitType>(4);
	    }
	    return map;
	}
	public static DtsQueueSplitType getType(String name) {
	    // Returns null for a name no constant registered.
	    return map.get(name);
	}
}
