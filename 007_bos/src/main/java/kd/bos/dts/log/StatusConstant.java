/*
 * Field names and fixed values for status records in the monitor. They cover entity and
 * destination identity fields, dts_-prefixed report fields, allowed log-type values, and status
 * strings.
 */
package kd.bos.dts.log;

public class StatusConstant {

	public static final String ENTITY_NUMBER = "entity_number"; 
	public static final String ENTITY_NAME = "entity_name"; 
	public static final String DESTINATION_TYPE = "destination_type"; 
	public static final String REGION = "region"; 
	public static final String BUSINESSTYPE = "businesstype"; 
	

	/**
	 * Keys for the report fields themselves; each starts with dts_ so they stay apart from the
	 * entity fields above.
	 */
	public static final String DTS_TIMESTAP = "dts_timestap"; 
	public static final String DTS_STATUS = "dts_status"; 
	public static final String DTS_STATUS_DESCRIPTION = "dts_status_description";
	public static final String DTS_TPS = "dts_tps"; 
	public static final String DTS_TPS_INSERT = "dts_tps_insert";
	public static final String DTS_TPS_UPDATE = "dts_tps_update";
	public static final String DTS_TPS_DELETE = "dts_tps_delete";
	
	
	public static final String DTS_TPS_DELAY = "dts_tps_delay";
	public static final String DTS_GID = "dts_gid"; 
	public static final String DTS_COUNT = "dts_count"; 
	public static final String DTS_DELAY = "dts_delay"; 
	public static final String DTS_OPTYPE = "dts_optype"; 
	/**
	 * The Java name lacks the DTS_ prefix, but the stored key still has it.
	 */
	public static final String ACCOUNT = "dts_account"; 
	public static final String DTS_EXCEPTION = "dts_exception"; 
	public static final String DTS_DESCRIPTION = "dts_description"; 
	public static final String DTS_LOGTYPE = "dts_logtype";

	

	/**
	 * Allowed values of the DTS_LOGTYPE field: "online" and "initconfig", each with an exception
	 * counterpart.
	 */
	public static class Logtype {

		public static final String DTS_ONLINE = "online"; 
		public static final String DTS_INIT = "initconfig"; 
		public static final String DTS_EXCEPTION_INIT = "exception_init"; 
		public static final String DTS_EXCEPTION = "exception";
	}

	/**
	 * These equal DtsStatusType tags. For example, DTS_CONFIG_SENDER is "config_sended", the tag
	 * of CONFIG_SENDED, so DtsStatusType.getType can map a stored value back.
	 */
	public static final String DTS_CONFIG_CHANGED = "config_changed"; 
	public static final String DTS_CONFIG_SENDER = "config_sended"; 
	public static final String DTS_CONFIG_RECIVER = "config_recived"; 
	public static final String DTS_CONFIG_BEGIN_INIT = "config_begin_init"; 
	public static final String DTS_CONFIG_FINISH_INIT = "config_finish_init"; 
	

	/**
	 * "working" matches no DtsStatusType tag, so getType returns null for it.
	 */
	public static final String DTS_WORKING = "working";
	public static final String DTS_DATA_SYNCED = "data_synced";
	public static final String DTS_DATA_SENDED = "data_sended";
	
	
	public static final String DTS_CONFIG_DOINIT_COUNT = "config_doinit_count";
	public static final String DTS_CONFIG_INIT_EXCEPTION = "config_init_exception";
	
}
