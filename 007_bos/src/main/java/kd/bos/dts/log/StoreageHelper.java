/*
 * Holds the shared Elasticsearch client and index name for the monitor. A static initializer opens
 * the client for a configurable region and probes it once. The ready flag is set only if both
 * steps succeed, and it never changes after class load. On any failure, the error is logged and
 * the reporter type property is forced to "empty".
 */
package kd.bos.dts.log;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class StoreageHelper {
	
	/**
	 * Lowercased because Elasticsearch rejects upper-case index names; for example, cluster "Prod"
	 * gives "dts_monitor_prod".
	 */
	public static final String indexName = "dts_monitor_"+Instance.getClusterName().toLowerCase();
	public static final String esType = "doc";
	
	private static RestHighLevelClient client = null;
	
	private static boolean ES_CLIENT_IS_INIT = false;
	public static RestHighLevelClient getRestClient() {
		return client;
	}
	
	static {
		try {
			initClient();
			check();
			ES_CLIENT_IS_INIT = true;
		} catch (Exception e) {
			ExceptionLogger.error(StoreageHelper.class, "DtsStatusESReporter init client error,will not report", e);
			System.setProperty(DtsStatusReporterFactory.reportType, "empty");
		}
	}

	

	/**
	 * 检测
	 * @return 索引地址是否起效
	 */
	private static boolean check() {
		// Fetches all aliases as a round trip. Any failure is rethrown as a KDException, which the
		// static initializer catches, so a normal return is always true.
		try {
			GetAliasesRequest request = new GetAliasesRequest();
		    client.indices().getAlias(request, RequestOptions.DEFAULT);
		    return true;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
	}
	
	public static boolean isEsClientIsInit() {
		return ES_CLIENT_IS_INIT;
	}
	/**
	 * 初始化连接客户端
	 */
	private static void initClient() {
		String region = System.getProperty("dts.monitor.es.region", "dtsmonitor");  //未配置时默认使用"dtsmonitor"
		client = ElasticSearchFactory.getEsClient(region);
		
	}
	
	@Deprecated
	public static DestinationRuleConfig getDestinationConfig(String businessType,String region,String destinationType,String entityNumber){
		DestinationTransRule rule = new DestinationTransRule();
		rule.setBusinessType(businessType);
		rule.setRegion(region);
		rule.setType(DestinationType.getType(destinationType));
		return DestinationRuleConfig.get(entityNumber, rule);
	}

}
