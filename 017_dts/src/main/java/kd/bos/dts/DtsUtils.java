/*
 * Collects static helpers for the sync code: cached lookups of entity metadata, on/off switches
 * read from system properties, the queue-split suffix and the parsing of mapping rules. Entity
 * lookups go through DataCacheReader once per entity number and stay in concurrent maps that no
 * method here clears. The split types are read from a system property once at class load, and
 * getDtsQueueSplitKey turns them into a suffix for the current request's account.
 */
package kd.bos.dts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.exception.KDException;

public class DtsUtils {

	public static final String MULTTABLE_SUFFIX = "_l";
	public static final String LOCALFILEDNAME = "flocaleid";
	public static final String MULTTABLEPKFIELDNAME = "fpkid";
	public static final String CONNECTSTR = "_";
	/**
	 * Read once when the class loads, unlike dtsEnable and the other switches, which read their
	 * property on every call.
	 */
	private static final boolean IS_QUEUE_SPILT = Boolean
			.parseBoolean(System.getProperty(Constant.DTS_QUEUE_SPLIT, "true"));

	private static ConcurrentHashMap<String, String> tableNameMap = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, String> entityRouteKeyMap = new ConcurrentHashMap<>();

	/**
	 * Shared by getEntityPKName and getEntityPKFiled: the cached primary-key property gives its
	 * name to one and its alias to the other.
	 */
	private static ConcurrentHashMap<String, ISimpleProperty> entityPKMap = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, LocaleString> entityLocaleMap = new ConcurrentHashMap<>();
	private static List<DtsQueueSplitType> queuetypes = new ArrayList<>();
	private static final String FIELDSPLITSTR = "#";
	
	static {
		// With the property unset the list holds only account.
		String[] types = System.getProperty(Constant.DTS_QUEUE_SPLIT_TYPE, "account").split(",|;");
		for (String type: types) {
			queuetypes.add(DtsQueueSplitType.getType(type));
		}
	}
	
	public static String getTableNameByEntityNumber(String number) {
		return tableNameMap.computeIfAbsent(number,
				k -> DataCacheReader.get().getDataEntityType(number).getAlias().toLowerCase());
	}

	public static String getEntityPKName(String number) {
		return entityPKMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number)
				.getPrimaryKey()).getName();
	}

	public static String getEntityPKFiled(String number) {
		return entityPKMap.computeIfAbsent(number, k -> DataCacheReader.get().getDataEntityType(number)
				.getPrimaryKey()).getAlias();
	}

	public static String getDBRoutKeyByEntityNumber(String number) {
		return entityRouteKeyMap.computeIfAbsent(number,
				k -> DataCacheReader.get().getDataEntityType(number).getDBRouteKey());
	}

    public static String getDisplayNameLocaleValue(String number) {
    	if (StringUtils.isEmpty(number))
    		return null;

        return entityLocaleMap.computeIfAbsent(number, k -> {
            LocaleString ls = null;
            try {
                ls = DataCacheReader.get().getDataEntityType(number).getDisplayName();
            } catch (Exception e) {
                // A failed metadata lookup falls back to the entity number itself as the display
                // name, and that fallback stays cached.
                ls = new LocaleString(number);
            }

            return ls;
        }).getLocaleValue();
    }
    
	public static String getEntitySplitKey(String entityNumber, String desttype, String region, String mappingRule) {
		return entityNumber + desttype + region + mappingRule;
	}

	public static boolean dtsEnable() {
		return Boolean.parseBoolean(System.getProperty(Constant.DATA_SYNC_ENABLE, "true"));
	}

	/**
	 * 是否启动队列切分
	 */
	public static boolean isDtsQueueSplit() {
		return DtsUtils.IS_QUEUE_SPILT;
	}

	public static String getDtsQueueSplitKey() {

		StringBuilder sb = new StringBuilder();
		
		for(DtsQueueSplitType type: queuetypes) {
			switch(type) {
			case account:
				// Example: for account id 123 under the default types the key is -123, so the sync
				// queue becomes kd.bos.service.dts.sync_data_queue-123.
				sb.append("-").append(RequestContext.get().getAccountId());
				break;
			case cloud:
				sb.append("-").append("cloudid");
				break;
			// entity, region and businesstype add nothing to the key.
			default:
				break;
			}
		}
		
		return sb.toString();
	}

	/**
	 * 是否开启初始化导入异步化
	 */
	public static boolean isAsyncInitImportData() {
		return Boolean.parseBoolean(System.getProperty(Constant.DATA_INIT_ASYNC_ENABLE, "true"));
	}

	/**
	 * 是否启动gauss记录数据同步ksql
	 */
	public static boolean isKsqlLog() {
		return Boolean.parseBoolean(System.getProperty(Constant.RECORD_SQL_ENABLE, "true"));
	}

	/**
	 * 获取当前es微服务的选举模式
	 */
	public static String getDTSElectMode() {
		return System.getProperty(Constant.DTS_ELECT_MODE, "zookeeper");
	}

	/**
	 * 映射规则同步es中间transmitter字段映射解析。
	 *
	 * @param rule
	 */
	public static Map<String,Map<String,String>> parseMappingRule(String rule) {
		Map<String,Map<String,String>> val= new HashMap<>(1);
		// Only a # after the first character starts a field list; a rule without one, or starting
		// with #, maps to an empty field map.
		if(rule.indexOf(DtsUtils.FIELDSPLITSTR) > 0){
			String[] ruleDetail=rule.split(DtsUtils.FIELDSPLITSTR);
			String ruleMapping=ruleDetail[0];
			Map<String,String> fileds=new HashMap<String, String>(1);
			val.put(ruleMapping,fileds);
			// Exactly one # is allowed, with text after it: r#a=b#c or r# (split drops the
			// trailing empty part) both throw.
			if(ruleDetail.length != 2){
				throw new KDException(DtsErrorCode.unsupport, "unsupport EsTransmitter`s mappingRule type:" + rule+" ,filed error : "  );
			}
			// Example: orders#name=title;code=no yields {orders={name=title, code=no}}; each pair
			// needs exactly one =.
			String[] filedPairs=ruleDetail[1].split(",|;");
			for (String filedPairStr: filedPairs) {
				String[] filedKV=filedPairStr.split("=");
				if(filedKV.length != 2){
					throw new KDException(DtsErrorCode.unsupport, "unsupport EsTransmitter`s mappingRule type:" + rule+" ,filed error : "+filedPairStr);
				}
				fileds.put(filedKV[0],filedKV[1]);
			}
		}else{
			val.put(rule, Collections.<String,String>emptyMap());
		}

		return val;
	}
	public static List<Account> getAllAccountsOfCurrentEnv(){
		try{
			// A KDException is logged with its stack and turned into an empty list, so callers can
			// iterate without handling the failure.
			return AccountUtils.getAllAccountsOfCurrentEnv();
		}catch(KDException kdException){
			ExceptionLogger.log(DtsUtils.class, "can not get account info: "+ExceptionLogger.getStack(kdException));
			return Collections.emptyList();
		}
	}

	/**
	 * 是否使用searchafter查询模式
	 */
	public static boolean isSearchAfter() {
		// True unless elasticsearch.query.model is set to something other than searchafter.
		return "searchafter".equals(System.getProperty("elasticsearch.query.model", "searchafter"));
	}
}
