/*
 * Contract for the Elasticsearch access layer that ElasticsearchStorage forwards to: synchronous
 * and asynchronous batch writes, queries for topology, API calls, link data, traces and metrics,
 * and removal of old data. The static getIndices helper turns a date range into per-day index
 * names built the same way ESReporter builds them, prefix plus yyyy-MM-dd.
 */
package kd.bos.government.storage.impl.elasticsearch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.government.Constant;
import kd.bos.government.storage.StorageRequest;

public interface ElasticsearchClient {

    /**
     *  ES 批量执行
     * @param storageRequests
     */
    void execute(List<StorageRequest> storageRequests);

    /**
     *  ES 批量执行异步
     * @param storageRequests
     */
    void asyncExecute(List<StorageRequest> storageRequests);

    /**
     *  ES search，返回  List<Map<String, Object>>数据
     * @param startTime start time
     * @param endTime end time
     * @return data list
     */
    List<Map<String,Object>> queryTopology(Date startTime, Date endTime, String appid);

    /**
     *  ES search，返回  List<Map<String, Object>>数据
     * @param startTime start time
     * @param endTime end time
     * @return data list
     */
    List<Map<String,Object>> queryServiceInstTopology(Date startTime, Date endTime, String appid);

    void clearHistoryData(int retentionDays);

    Map<String, Map<String, Object>> apiCallStats(Date startTime, Date endTime, String elapsedRange, String isHasError);

    List<Map<String, Object>> apiCallDetail(Date startTime, Date endTime, String filter);

    Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> paramMap);

    Map<String, Object> traceList(Date fromDate, Date endDate, Map<String, String> paramMap);

    JSONObject queryMetrics(Map<String, Object> paramMap);

    /**
     * Dates are read in the default time zone. For a start at 10:30 on some day and an end at
     * 08:00 three days later, the result is four names, one per day, in date order. If the start
     * falls after the end, only the end day's name is returned.
     */
    static String[] getIndices(Date sdate, Date edate, String indexPre) {
        Set<String> indices = new TreeSet<>();
        try {
            SimpleDateFormat outformat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTime(sdate);
            int year = sCalendar.get(Calendar.YEAR);
            int month = sCalendar.get(Calendar.MONTH);
            int day = sCalendar.get(Calendar.DAY_OF_MONTH);
            // Clearing hours, minutes and seconds lets whole days be stepped; milliseconds keep
            // their old values, but any duplicate end-day name that causes is merged away by the
            // set.
            sCalendar.set(year, month, day, 0, 0, 0);
            Calendar eCalendar = Calendar.getInstance();
            eCalendar.setTime(edate);
            year = eCalendar.get(Calendar.YEAR);
            month = eCalendar.get(Calendar.MONTH);
            day = eCalendar.get(Calendar.DAY_OF_MONTH);
            eCalendar.set(year, month, day, 0, 0, 0);
            while (sCalendar.before(eCalendar)) {
                indices.add(indexPre + outformat.format(sCalendar.getTime()));
                sCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            indices.add(indexPre + outformat.format(eCalendar.getTime()));
            // With a shared prefix, yyyy-MM-dd names sort alphabetically in date order, so
            // trimming keeps the earliest SEARCH_RANGE_MAX days and drops the latest.
            if (indices.size() > Constant.SEARCH_RANGE_MAX) {
                indices = ImmutableSet.copyOf(Iterables.limit(indices, Constant.SEARCH_RANGE_MAX));
            }
        } catch (Exception e) {
            // On any exception the names collected so far, possibly none, are returned instead of
            // propagating the error.
            return indices.toArray(new String[]{});
        }
        return indices.toArray(new String[]{});
    }
}
