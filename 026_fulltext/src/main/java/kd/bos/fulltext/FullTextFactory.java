/*
 * Hands out query, updater and monitor objects for a search region, which defaults to
 * "quicksearch". Each getter first calls isFullTextEanble. When search is enabled it returns the
 * real implementation bound to the region, otherwise a DummyFullTextImpl, so callers need no
 * change when search is off. The custom sync query is created without that check.
 */
package kd.bos.fulltext;

import java.util.Map;

import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.fulltext.custsync.FullTextCustSyncQueryImpl;
import kd.bos.fulltext.impl.DummyFullTextImpl;
import kd.bos.fulltext.impl.FullTextMonitorImpl;
import kd.bos.fulltext.impl.FullTextQueryImpl;
import kd.bos.fulltext.impl.FullTextUpdaterImpl;

/**
 * 全文检索工厂类
 * 
 *
 */
public class FullTextFactory {
	public static final String BASE_SERVER_REGION = "quicksearch";

	/**
	 * 获取全文检索查询器
	 * 
	 * @return
	 */
	public static FullTextQuery getFullTextQuery() {
		return getFullTextQuery(BASE_SERVER_REGION);
	}

	/**
	 * 获取域全文检索查询器
	 * @return
	 */
	public static FullTextQuery getFullTextQuery(String region) {
		if (isFullTextEanble(region)) {
			return new FullTextQueryImpl(region);
		} else {
			return new DummyFullTextImpl();
		}
	}

	/**
	 * 获取全文检索更新器
	 * 
	 * @return
	 */
	public static FullTextUpdater getFullTextUpdater() {
		return getFullTextUpdater(BASE_SERVER_REGION);
	}

	/**
	 * 获取域全文检索更新器
	 * @return
	 */
	public static FullTextUpdater getFullTextUpdater(String region) {
		if (isFullTextEanble(region)) {
			return new FullTextUpdaterImpl(region);
		} else {
			return new DummyFullTextImpl();
		}
	}

	/**
	 * 获取全文检索监控器
	 * 
	 * @return
	 */
	public static FullTextMonitor getFullTextMonitor() {
		return getFullTextMonitor(BASE_SERVER_REGION);
	}

	/**
	 * 获取域全文检索监控器
	 * 
	 * @return
	 */
	public static FullTextMonitor getFullTextMonitor(String region) {
		if (isFullTextEanble(region)) {
			return new FullTextMonitorImpl(region);
		} else {
			return new DummyFullTextImpl();
		}
	}

	/**
	 * 是否启用全文检索
	 * 
	 * @return
	 */
	public static boolean isFullTextEanble() {
		return isFullTextEanble(BASE_SERVER_REGION);
	}

	/**
	 * 是否启用域全文索引
	 * @return
	 */
	public static boolean isFullTextEanble(String region) {
		// Two switches must both be on. The first is the JVM property ft.enable, which defaults to
		// "true" and must equal it exactly. The second is the region's "enable" setting, where a
		// missing value or anything other than true (in any letter case) gives false.
		if ("true".equals(System.getProperty(ConstantKeys.FT_ENABLE, "true"))) {
			Map<String, String> configMap = ElasticSearchFactory.getServerConfig(region);
			String bStr = configMap.get(ConstantKeys.SERVER_ENABLE);
			return Boolean.parseBoolean(bStr);
		} else {
			return false;
		}
	}
	
	
	
	/**
	 * 获取自定义同步查询器
	 * @return
	 */
	public static FullTextCustSyncQuery getFullTextCustSyncQuery() {
		return getFullTextCustSyncQuery(BASE_SERVER_REGION);
	}
	
	public static FullTextCustSyncQuery getFullTextCustSyncQuery(String region) {
		return new FullTextCustSyncQueryImpl(region);
	}

}
