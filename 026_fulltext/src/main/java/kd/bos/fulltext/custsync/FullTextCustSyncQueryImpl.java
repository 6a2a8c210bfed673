package kd.bos.fulltext.custsync;

import java.util.List;

import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTStatuEnum;
import kd.bos.fulltext.FullTextCustSyncQuery;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.MonitorValue;
import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.fulltext.impl.FullTextMonitorImpl;
import kd.bos.fulltext.impl.FullTextQueryImpl;
import kd.bos.util.StringUtils;

/**
 * The query of entities a configured sync writes to the region's index: an entity counts as
 * configured when the region is set up and enabled and the monitor holds an added property of it.
 * Nothing touches Elasticsearch until the region is found enabled.
 */
public class FullTextCustSyncQueryImpl implements FullTextCustSyncQuery {
	private String region;

	public FullTextCustSyncQueryImpl(String region) {
		this.region = region;
	}

	@Override
	public boolean isConfigFullText(String entityName) {
		if (StringUtils.isEmpty(System.getProperty(ConstantKeys.SERVER_PREFIX + "." + region))
				|| !FullTextFactory.isFullTextEanble(region)) {
			return false;
		}
		List<MonitorValue> mvs = new FullTextMonitorImpl(region).entityNamesMonitor(entityName).get(entityName);
		for (MonitorValue mv : mvs) {
			if (mv.getStatus() == FTStatuEnum.ADDED) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String[] query(String entityName, FTFilter filter) {
		return new FullTextQueryImpl(region).query(entityName, filter);
	}
}
