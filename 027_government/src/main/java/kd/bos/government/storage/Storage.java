package kd.bos.government.storage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Backend for reported governance data and the queries over it.
 */
public interface Storage {
    /**
     * Stores the reported requests.
     * @param storageRequests reporter request
     */
    void execute(List<StorageRequest> storageRequests);

    /**
     * Queries topology data in the time range.
     * @param startTime start time
     * @param endTime end time
     * @return data list
     */
    List<Map<String,Object>> queryTopology(Date startTime, Date endTime, String appid);

    /**
     * Queries service instance topology data in the time range.
     * @param startTime start time
     * @param endTime end time
     * @return data list
     */
    List<Map<String,Object>> queryServiceInstTopology(Date startTime, Date endTime, String appid);

    /**
     * clear retentionDays of history data
     *
     * @param retentionDays Days of data retention
     */
    void clearHistoryData(int retentionDays);

    /**
     * Implementations receive these arguments by position.
     */
    Map<String, Map<String,Object>> apiCallStats(Date startTime, Date endTime,String elapsedRange,String isHasError);

    List<Map<String, Object>> apiCallDetail(Date startTime, Date endTime,String rowKey);

    /**
     * Query parameters are passed as a free-form map, and the keys are read by the implementation.
     */
    Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> paramMap);

    Map<String, Object> traceList(Date fromDate,Date endDate,Map<String, String> paramMap);

    /**
     * May return null, as the no-op implementations do.
     */
    JSONObject queryMetrics(Map<String, Object> paramMap);
}
