/*
 * Read side of the sync status monitor. It covers configuration status, counts over time windows,
 * the last status per rule, exception lists (whole or paged with account, entity, business type
 * and date filters) and sync logs. The static get chooses the search-backed implementation only
 * when the Elasticsearch client started successfully, and the empty implementation otherwise.
 */
package kd.bos.dts.log;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.query.DtsStatusQueryEmpty;
import kd.bos.dts.log.query.DtsStatusQueryImpl;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.dts.log.query.SyncStatistics;
import kd.bos.dts.log.query.SyncStatusInfo;

public interface DtsStatusQuery {

	/**
	 * This is evaluated on every call, but the flag it reads is fixed once StoreageHelper's static
	 * initializer has run.
	 */
	static DtsStatusQuery get(){
		if(StoreageHelper.isEsClientIsInit()){
			return DtsStatusQueryImpl.getInstance();
		}
		return DtsStatusQueryEmpty.getInstance();
	}
	
	public List<Map<String,Object>> getConfigStatusList();
	
	public List<Map<String,String>> getStatusInfo(DestinationRuleConfig config);
	
	public List<SyncStatistics> queryCounts(int[] seconds, DestinationRuleConfig config);
	
	public Map<String,String> queryLastStatusInfo(DestinationRuleConfig config);
	
	public List<Map<String,String>> queryStatusExceptionList();
	
	public List<Map<String, String>> queryCountsGroupByAccount(String accountId, Date startDate, Date endDate);

	public PageInfo<Map<String, String>> queryStatusExceptionList(String account, String entityNumber, String businessType,
			Date startDate, Date endDate, int page, int pageSize);
	
	public List<Map<String,String>> querySyncLog(String entityNumber, String businessType);
	
	public SyncStatusInfo queryLastSyncStatusInfo(String entityNumber,String businessType,String region,String destinationType);
}
