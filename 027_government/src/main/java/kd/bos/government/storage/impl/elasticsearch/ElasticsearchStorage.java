/*
 * Storage for StorageType.ELASTICSEARCH that adds no logic of its own: each method forwards its
 * arguments to the client obtained from ElasticsearchClientFactory, and execute only chooses
 * between the client's asynchronous and synchronous batch write.
 */
package kd.bos.government.storage.impl.elasticsearch;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;

/**
 * ES storage
 *
 */
public class ElasticsearchStorage implements Storage {

    /**
     * Initialising this class initialises the client factory, which builds its client once, so all
     * ElasticsearchStorage instances share that client.
     */
    private static final ElasticsearchClient esClient =ElasticsearchClientFactory.getElasticsearchClient();
    /**
     * Read once at class load; only the text "true" in any case, or an unset property, enables
     * async mode, so values such as "yes" or "1" turn it off.
     */
    private static final boolean IS_ASYNC = Boolean.parseBoolean(System.getProperty("apm.gov.invoke.report.storage.async", "true"));

    @Override
    public void execute(List<StorageRequest> storageRequests) {
        if (IS_ASYNC) {
            esClient.asyncExecute(storageRequests);
        } else {
            esClient.execute(storageRequests);
        }
    }

    /**
     * Queries topology data in the time range.
     * @param startTime start time
     * @param endTime end time
     * @return data list
     */
    @Override
    public List<Map<String,Object>> queryTopology(Date startTime, Date endTime, String appid) {
        return esClient.queryTopology(startTime,endTime,appid);
    }

    /**
     * Queries service instance topology data in the time range.
     * @param startTime start time
     * @param endTime end time
     * @return data list
     */
    @Override
    public List<Map<String,Object>> queryServiceInstTopology(Date startTime, Date endTime, String appid){
        return esClient.queryServiceInstTopology(startTime,endTime,appid);
    }

    @Override
    public void clearHistoryData(int retentionDays) {
        esClient.clearHistoryData(retentionDays);
    }

    /**
     * The two strings are passed on by position, so they arrive at the client's elapsedRange and
     * isHasError parameters whatever their names here.
     */
    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date startTime, Date endTime, String apiName, String apiType) {
        return esClient.apiCallStats(startTime,endTime,apiName,apiType);
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date startTime, Date endTime, String rowKey) {
        return esClient.apiCallDetail(startTime,endTime,rowKey);
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> paramMap) {
        return esClient.queryArmorLinkData(paramMap);
    }

    @Override
    public Map<String, Object> traceList(Date fromDate, Date endDate, Map<String, String> paramMap) {
        return esClient.traceList(fromDate,endDate,paramMap);
    }

    @Override
    public JSONObject queryMetrics(Map<String, Object> paramMap) {
        return esClient.queryMetrics(paramMap);
    }
}
