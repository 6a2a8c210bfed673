/*
 * Stores nothing for StorageType.DB: execute and clearHistoryData have empty bodies, each list or
 * map query returns an empty collection from Collections, and queryMetrics returns null.
 * StorageFactory keeps one shared instance for that type, so writes routed there are dropped and
 * reads come back empty.
 */
package kd.bos.government.storage.impl.db;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DBStorage implements Storage {
    private static Log logger = LogFactory.getLog(DBStorage.class);

    @Override
    public void execute(List<StorageRequest> storageRequests) {

    }

    @Override
    public List<Map<String,Object>> queryTopology(Date startTime, Date endTime, String appid){
        return Collections.emptyList();
    }

    @Override
    public List<Map<String,Object>> queryServiceInstTopology(Date startTime, Date endTime, String appid){
        return Collections.emptyList();
    }

    @Override
    public void clearHistoryData(int retentionDays) {

    }

    @Override
    public Map<String, Map<String,Object>> apiCallStats(Date startTime, Date endTime,String elapsedRange,String isHasError) {
        // EMPTY_MAP is the raw-typed constant, so this line relies on an unchecked conversion; the
        // map is empty and cannot be modified.
        return Collections.EMPTY_MAP;
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date startTime, Date endTime,String filter) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> paramMap) {
        return Collections.EMPTY_MAP;
    }

    @Override
    public Map<String, Object> traceList(Date fromDate, Date endDate, Map<String, String> paramMap){
        return Collections.EMPTY_MAP;
    }

    @Override
    public JSONObject queryMetrics(Map<String, Object> paramMap) {
        // Null rather than an empty JSONObject, so callers reading metrics through this storage
        // must guard against it.
        return null;
    }

}
