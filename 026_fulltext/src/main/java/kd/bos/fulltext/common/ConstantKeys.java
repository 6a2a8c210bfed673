/*
 * Shared names and defaults: system property keys, server configuration keys for a region, fixed
 * table layouts and default index sizes.
 */
package kd.bos.fulltext.common;

/**
 * 常量值类
 * 
 *
 */
public class ConstantKeys {
	
	public final static String FT_ENABLE = "ft.enable";
	/**
	 * Kept as text because it is the default passed to System.getProperty in
	 * CommonUtil.getMaxMatchSize, which then parses it.
	 */
	public final static String DEFULT_MAX_MATCH_SIZE = "1000";
	public final static int BATCH_SIZE = 5000;
	public final static int MAX_LIKESTR_LEN=50;
	public final static String TABLE_MONITOR = "t_monitor";
	/**
	 * Pairs by position with TABLE_MONITOR_FIELDS: eleven types for eleven names, so fid is long
	 * and the rest are strings. The two lists must change together.
	 */
	public final static String TABLE_MONITOR_FIELDS_TYPE = "long,string,string,string,string,string,string,string,string,string,string";
	public final static String TABLE_MONITOR_FIELDS = "fid,entityName,fpropertyName,fdataType,fbeginTime,fendTime,fstatus,finitLog,flang,tableName,fieldName";
	public final static String TABLE_DATA = "t_data";
	public final static String TABLE_DATA_FIELDS = "entityname,pkid";
	public final static String TABLE_DATA_FIELDS_TYPE = "string,string";
	
	public final static String ENTITY_NAME_FIELD = "entityname";
	public final static String ENTITY_PKID_FIELD = "pkid";
	/**
	 * CommonUtil.getPinyinPN appends this after an underscore, so name maps to name_py.
	 */
	public final static String PINYIN_FIELD_SUFFIX = "py";	
	public final static String ESID_FIELD="_id";
	public final static int ES_MAX_QUERY_SIZE = 10000;
	public final static int DEFAULT_TOTAL_FIELDS = 8000;
	public final static int DEFAULT_SHARDS_NUMBER = 5;
	public final static int DEFAULT_REPLICAS_NUMBER= 2;
	
	public final static String MAX_MATCH_SIZE_STR = "fulltext.maxmatchsize";
	public final static String FT_OPT_LOG_OUT="fulltext.withoptlogout";
	public final static String FT_SERVER_LIST="fulltext.serverlist";
	public final static String FT_STORAGE_TYPE="fulltext.storagetype";
	
	/**
	 * The keys below are looked up in the map from ElasticSearchFactory.getServerConfig.
	 * CommonUtil.getIndexSettings uses the same texts as literals for total fields, shards and
	 * replicas.
	 */
	public final static String SERVER_PREFIX = "elasticsearch.server";
	public final static String SERVER_IP = "ip";
	public final static String SERVER_PORT = "port";
	public final static String SERVER_HTTP_PORT = "httpport";
	public final static String SERVER_INDEX = "index";
	public final static String SERVER_ENABLE = "enable";
	public final static String SERVER_CLUSTERNAME = "clustername";
	public final static String SERVER_TOTAL_FIELDS = "totalfields";
	public final static String SERVER_SHARDS_NUMBER = "shardsnumber";
	public final static String SERVER_REPLICAS_NUMBER = "replicasnumber";
	public final static String SERVER_USERNAME = "username";
	public final static String SERVER_PW = "password";
	

}
