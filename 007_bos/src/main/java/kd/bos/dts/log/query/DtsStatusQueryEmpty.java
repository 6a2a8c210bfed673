/*
 * Provides a DtsStatusQuery that answers every query with an empty result without reading any
 * store, reachable as one shared instance through getInstance. Callers get empty collections, an
 * empty page or a blank SyncStatusInfo, never null.
 */
package kd.bos.dts.log.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.DtsStatusQuery;

public class DtsStatusQueryEmpty implements DtsStatusQuery {
    /**
     * Shared instance. The class holds no state, so any other instance behaves the same.
     */
    private static DtsStatusQuery instance = new DtsStatusQueryEmpty();
    public static DtsStatusQuery getInstance() {
        return instance;
    }

    @Override
    public List<Map<String, Object>> getConfigStatusList() {
        return Collections.emptyList();
    }


    public List<Map<String, String>> getStatusInfo(long configItemid) {
        return Collections.emptyList();
    }

    @Override
    public List<Map<String, String>> getStatusInfo(DestinationRuleConfig ruleconfig) {
        // Delegates to the id-based overload, so the rule config is ignored and the result is the
        // same empty list.
        return getStatusInfo(0L);
    }

    @Override
    public List<SyncStatistics> queryCounts(int[] times, DestinationRuleConfig ruleconfig) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, String> queryLastStatusInfo(DestinationRuleConfig ruleconfig) {
        // A new HashMap, unlike the Collections.emptyList results elsewhere, so callers may add
        // entries to it; the ArrayList below behaves the same way.
        return new HashMap<>(0);
    }

    @Override
    public List<Map<String, String>> queryStatusExceptionList() {
        return new ArrayList<>(0);
    }

    @Override
    public List<Map<String, String>> queryCountsGroupByAccount(String accountId, Date fromDate, Date toDate) {
        return Collections.emptyList();
    }

    @Override
    public PageInfo<Map<String, String>> queryStatusExceptionList(String account, String entityNumber, String businessType, Date fromDate, Date toDate, int page, int size) {
        // The page wraps a new empty list rather than null.
        return new PageInfo<>(new ArrayList<>(0));
    }

    @Override
    public List<Map<String, String>> querySyncLog(String entityNumber, String businessType) {
        return Collections.emptyList();
    }

    @Override
    public SyncStatusInfo queryLastSyncStatusInfo(String entityNumber, String businessType, String region,
        String destinationType) {
        // A fresh SyncStatusInfo with every field left at its default.
        return new SyncStatusInfo();
    }
}
