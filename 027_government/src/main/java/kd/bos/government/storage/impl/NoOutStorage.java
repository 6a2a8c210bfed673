/*
 * Writes passed to execute and clearHistoryData have no effect, and the returned collections are
 * the shared empty ones from Collections, so a caller that tries to add to them gets
 * UnsupportedOperationException.
 */
package kd.bos.government.storage.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;

/**
 * Fallback for unsupported storage types: stores nothing and returns empty results.
 *
 */
public class NoOutStorage implements Storage {


    @Override
    public void execute(List<StorageRequest> storageRequests) {

    }

    @Override
    public List<Map<String, Object>> queryTopology(Date startTime, Date endDate, String from) {
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date startTime, Date endDate, String from) {
        return Collections.emptyList();
    }

    @Override
    public void clearHistoryData(int retentionDays) {

    }

    @Override
    public Map<String, Map<String, Object>> apiCallStats( Date startTime, Date endTime, String elapsedRange, String isHasError ) {
        return Collections.emptyMap();
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date startTime, Date endTime,String filter) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> paramMap){
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> traceList(Date fromDate, Date endDate, Map<String, String> paramMap){
        // The raw EMPTY_MAP constant is returned here, which compiles through an unchecked
        // conversion; it still behaves as an empty map that cannot be modified.
        return Collections.EMPTY_MAP;
    }

    @Override
    public JSONObject queryMetrics(Map<String, Object> paramMap) {
        // Unlike the other queries this returns null rather than an empty object, so callers must
        // check for null before reading metrics.
        return null;
    }

}
