/*
 * Status codes for data sync and for configuration initialization. Each constant has a string tag
 * that is registered in a shared lookup map while the constant is built, so getType can turn a
 * stored tag back into its constant.
 */
package kd.bos.dts.log;

import java.util.HashMap;

public enum DtsStatusType {
	// 数据状态
	
	DATA_SEND("data_sended"),
	DATA_SYNCED("data_synced"),
	DATA_SYNCED_EXCEPTION("data_synced_exception"),
	
	// 配置状态
	CONFIG_CHANGED("config_changed"),
	CONFIG_CHANGED_NOT_FOUND("config_changed_not_found"),
	CONFIG_SENDED("config_sended"),
	CONFIG_NOT_SEND_UNAVAIABLE("config_not_send_unavaiable"),
	CONFIG_RECIVED("config_recived"),
	CONFIG_BEGIN_INIT("config_begin_init"),
	CONFIG_DOINIT_COUNT("config_doinit_count"),
	CONFIG_DOINIT_COUNT_SYNCSEND("config_doinit_count_syncsend"),
	CONFIG_DOINIT_COUNT_ASYNC("config_doinit_count_async"),
	CONFIG_FINISH_INIT("config_finish_init"),
	CONFIG_FINISH_INIT_ASYNC("config_finish_init_async"),
	CONFIG_FINISH_DELETE_INIT("config_finish_delete_init"),
	CONFIG_NOCHANGE_FINISH("config_nochange_finish"),
	CONFIG_end("config_end"),
	CONFIG_INIT_EXCEPTION("config_init_exception"),
	;
	
	private String nameTag = "";
	
	DtsStatusType(String name) {
		this.nameTag = name;
		// Enum constants are constructed before the class's other static initializers run, so the
		// map has to be created lazily through getMap here.
		getMap().put(name,this);
	}
	public String getName() {
		return this.nameTag;
	}
	
	// 不能带初始值，否则会在枚举常量构造之后被重置
	private static HashMap<String, DtsStatusType> map;

    private static synchronized HashMap<String, DtsStatusType> getMap() {
        if (map == null) {
            map = new HashMap<>(4);
        }
        return map;
    }
    /**
     * Returns null for a tag that no constant registered.
     */
    public static DtsStatusType getType(String name) {
        return map.get(name);
    }
}
