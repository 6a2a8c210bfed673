/*
 * Reads data-sync status, counts and exceptions from an Elasticsearch index through one ESQuery
 * client and exposes them as a singleton DtsStatusQuery. Each public query builds a filter string
 * with getQueryFilter and the set*Filter helpers, which append clauses joined by " and " to a
 * StringBuilder. The filter then goes to the client for a plain search, a paged search, a sum
 * aggregation or an average. Most queries are scoped to the account of the current RequestContext,
 * while queryCountsGroupByAccount and the paged exception list take the account as an argument.
 * Time-window queries get their range from getBetweenTime, and sums are split into insert, update
 * and delete counts by matching text in the aggregation keys.
 */
package kd.bos.dts.log.query;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.log.Pair;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.dts.storage.es.ESQuery;
import kd.bos.util.StringUtils;

import org.elasticsearch.common.util.CollectionUtils;

public class DtsStatusQueryImpl implements DtsStatusQuery {
    private static DtsStatusQuery instance = new DtsStatusQueryImpl();

    public static DtsStatusQuery getInstance() {
        return instance;
    }

    private DtsStatusQueryImpl() {
    }

    /**
     * Marker substrings looked for in aggregation keys to classify a sum as an insert, update or
     * delete; a key matching none of them is dropped.
     */
    private final static String INSERTTAG = "insert..";
    private final static String UPDATETAG = "update..";
    private final static String DELETETAG = "delete..";
    /**
     * Client bound to StoreageHelper's index and the "doc" type, created once together with the
     * singleton.
     */
    private ESQuery client = ESQuery.create(StoreageHelper.getRestClient(), StoreageHelper.indexName, "doc");
    /**
     * The arrays below serve as select lists, aggregation groupings, and the values for the
     * log-type and status filters.
     */
    private static final String[] DTSARR_INIT_ONLINE = new String[] { "initconfig", "online" };
    private static final String[] DTSARR_ENTITY_BUSINESSTYPE_DESTINATION = new String[] { "entity_number", "businesstype", "destination_type" };
    private static final String[] DTSARR_ENTITY_DESTINATION_REGION_STATUS_TIMESTAP_DELAY = new String[] {
            "entity_number", "destination_type", "region", "dts_status", "dts_timestap", "dts_delay",
            "dts_exception", "businesstype" };
    private static final String[] DTSARR_ENTITY_DESTINATION_REGION_STATUS_TIMESTAP_EXCEPTION_BUSINESSTYPE_ACCOUNT = new String[] {
            "entity_number", "destination_type", "region", "dts_status", "dts_timestap", "dts_exception",
            "businesstype", "dts_account" };

    /**
     * Configuration lifecycle statuses, used as the status filter by getStatusInfo.
     */
    private static final String[] DTSARR_SENDER_RECIVER_BEGININIT_FINISHINIT = new String[] { "config_sended",
            "config_recived", "config_begin_init", "config_finish_init", "config_init_exception" };
    private static final String[] DTSARR_DATASYNCED = new String[] { "data_synced" };
    private static final String[] DTSARR_DATASENDED = new String[] { "data_sended" };
    private static final String[] DTSARR_ONLINE = new String[] { "online" };
    private static final String[] DTSARR_EXCEPTION_EXCEPTIONINIT = new String[] { "exception", "exception_init" };
    private static final String[] DTSARR_ACCOUNT = new String[] { "dts_account" };
    private static final String[] DTSARR_OPTYPE_ENTITY_DESTINATION_REGION = new String[] { "dts_optype", "entity_number",
            "destination_type", "region" };
    private static final String[] DTSARR_TIMESTAP_ACCOUNT = new String[] { "dts_timestap", "dts_account" };
    private static final String[] DTSARR_ACCOUNT_OPTYPE = new String[] { "dts_account", "dts_optype" };
    /**
     * Columns returned by querySyncLog.
     */
    private static final String[] SYNC_LOG = new String[] { "dts_timestap", "businesstype", "dts_optype" , "dts_logtype", "dts_status", "dts_count"
        , "dts_exception", "destination_type"};

    @Override
    public List<Map<String, Object>> getConfigStatusList() {
        // Filters on log types initconfig and online for the current account, aggregates on
        // dts_timestap, and groups by entity, business type and destination.
        StringBuilder where = getQueryFilterWithAccount(DTSARR_INIT_ONLINE, null, null);
        return client.searchConditionAndAgg(where.toString(), "dts_timestap",
                DTSARR_ENTITY_BUSINESSTYPE_DESTINATION);
    }

    private String getAccountId() {
        // If RequestContext.get() returns null, this throws NullPointerException;
        // queryStatusExceptionList checks for a context before reaching this path.
        return RequestContext.get().getAccountId();
    }

    @Override
    public List<Map<String, String>> getStatusInfo(DestinationRuleConfig ruleconfig) {
        String[] selectfields = DTSARR_ENTITY_DESTINATION_REGION_STATUS_TIMESTAP_DELAY;
        // Filters on the configuration lifecycle statuses and on the rule's entity, destination
        // type and region, and returns up to 1000 rows, oldest first.
        StringBuilder where = getQueryFilterWithAccount(null, DTSARR_SENDER_RECIVER_BEGININIT_FINISHINIT,
                ruleconfig);
        return client.searchCondition(selectfields, null, null, null, where.toString(), 0,
                1000,
                "dts_timestap",
                "asc");
    }

    @Override
    public List<SyncStatistics> queryCounts(int[] times, DestinationRuleConfig ruleconfig) {
        // Produces one entry per element of times, in the same order; an empty array yields an
        // empty list.
        List<SyncStatistics> syncs = new ArrayList<>(4);
        for (int time : times) {
            // The argument order is statuses, then log types, so this counts data_synced rows of
            // log type online within the last time seconds.
            SyncStatistics synced = queryCount(time, ruleconfig, DTSARR_DATASYNCED, DTSARR_ONLINE);
            double avgDelay = queryAvg(time, ruleconfig);
            synced.setAvgDelay(avgDelay);
            // syncedTotal is copied from the insert/update/delete sum, while sendedTotal comes
            // from a second count over data_sended rows; the per-operation breakdown of that
            // second count is discarded.
            synced.setSyncedTotal(synced.getTotal());
            SyncStatistics sended = queryCount(time, ruleconfig, DTSARR_DATASENDED, DTSARR_ONLINE);
            synced.setSendedTotal(sended.getTotal());
            syncs.add(synced);
        }
        return syncs;
    }

    @Override
    public Map<String, String> queryLastStatusInfo(DestinationRuleConfig ruleconfig) {
        String[] selectfields = DTSARR_ENTITY_DESTINATION_REGION_STATUS_TIMESTAP_DELAY;
        StringBuilder where = getQueryFilterWithAccount(DTSARR_ONLINE, null, ruleconfig);
        // Fetches the newest online record for this rule and account.
        List<Map<String, String>> result = client.searchCondition(selectfields, null, null, null, where.toString(), 0,
                1,
                "dts_timestap",
                "desc");
        // Gets the synced count over the last 60 seconds, which is reported whatever the latest
        // record holds.
        SyncStatistics syncStatistics = queryCount(60, ruleconfig, DTSARR_DATASYNCED, DTSARR_ONLINE);
        // Both branches overwrite dts_status with "working", so the stored status is never
        // returned. With no record, the map holds only dts_count and dts_status; otherwise the
        // client's row map is modified in place.
        if (result.isEmpty()) {
            Map<String, String> mp = new HashMap<>(1);
            mp.put("dts_count", String.valueOf(syncStatistics.getTotal()));
            mp.put("dts_status", "working");
            return mp;
        } else {
            Map<String, String> mp = result.get(0);
            mp.put("dts_count", String.valueOf(syncStatistics.getTotal()));
            mp.put("dts_status", "working");
            return mp;
        }
    }
    @Override
    public List<Map<String, String>> queryStatusExceptionList() {
        String[] selectfields = DTSARR_ENTITY_DESTINATION_REGION_STATUS_TIMESTAP_EXCEPTION_BUSINESSTYPE_ACCOUNT;
        StringBuilder where = null;
        // Without a request context, the filter omits the account clause and matches exceptions of
        // every account; otherwise it is limited to the current account.
        if (RequestContext.get() == null) {
            where = getQueryFilterNoAccount(DTSARR_EXCEPTION_EXCEPTIONINIT, null, null);
        } else {
            where = getQueryFilterWithAccount(DTSARR_EXCEPTION_EXCEPTIONINIT, null, null);
        }
        // Returns at most 1000 rows.
        return client.searchCondition(selectfields, where.toString(), 0, 1000);
    }

    @Override
    public List<Map<String, String>> queryCountsGroupByAccount(String accountId, Date fromDate, Date toDate) {
        List<Map<String, String>> retMap = new ArrayList<>(4);

        String[] aggNames = DTSARR_ACCOUNT;
        StringBuilder where = getQueryFilter(accountId, null, DTSARR_DATASENDED, null);
        // Sums dts_count per dts_account for data_sended rows between the given dates. A non-empty
        // accountId narrows this to one account, and a null or empty one covers all accounts.
        Map<String, Long> m1 = client.searchAgg(aggNames, "dts_count", fromDate, toDate, where.toString());

        where.setLength(0);
        where = getQueryFilter(accountId, null, DTSARR_DATASYNCED, null);
        // The same sum, for data_synced rows.
        Map<String, Long> m2 = client.searchAgg(aggNames, "dts_count", fromDate, toDate, where.toString());

        String[] selectFileds = DTSARR_TIMESTAP_ACCOUNT;
        String[] tpsAggs = DTSARR_ACCOUNT_OPTYPE;
        // Rows are produced only for accounts present in m1, so an account with synced but no
        // sended rows is left out. An account with no synced sum gets the text "null" as
        // syncedTotal, because String.valueOf of a null Long yields that.
        m1.forEach((k, v) -> {
            Map<String, String> map = new HashMap<>(4);
            map.put("accountId", k);
            map.put("syncedTotal", String.valueOf(m2.get(k)));
            map.put("sendedTotal", String.valueOf(v));
            // A filter for this account alone, used first to find the newest timestamp in the
            // range.
            StringBuilder queryFilter = getQueryFilter(k, null, null, null) ;
            List<Map<String, String>> maps = client.searchCondition(selectFileds, "dts_timestap", fromDate, toDate,
                queryFilter.toString(), 0,
                1,
                "dts_timestap",
                "desc");
            // timestamp stays absent when the account has no row in the range.
            if (maps != null && maps.size() > 0) {
                Map<String, String> timeMap = maps.get(0);
                map.put("timestamp", timeMap.get("dts_timestap"));
            }
            // Extends the same builder with a data_synced status clause, so the next aggregation
            // sees both account and status; the timestamp search above ran without it.
            setStatusFilter(queryFilter, DTSARR_DATASYNCED);
            Map<String, Long> m3 = client.searchAgg(tpsAggs, "dts_count", fromDate, toDate, queryFilter.toString());
            // Sums by account and operation type; a tag that matches no key leaves its insert,
            // update or delete entry absent from the map.
            m3.forEach((k1, v1) -> {
                if (k1.contains(INSERTTAG)) {
                    map.put("insert", v1.toString());
                } else if (k1.contains(UPDATETAG)) {
                    map.put("update", v1.toString());
                } else if (k1.contains(DELETETAG)) {
                    map.put("delete", v1.toString());
                }
            });
            retMap.add(map);
        });

        return retMap;
    }

    /**
     * Appends equality clauses for the rule's entity number, destination type name and region;
     * getRule() is dereferenced, so the rule must be set.
     */
    private void setConfigItemFilter(StringBuilder where, DestinationRuleConfig ruleconfig) {
        if (where.length() > 0) {
            where.append(" and ");
        }
        where.append("entity_number").append("=").append("'").append(escapeLiteral(ruleconfig.getEntityNumber())).append("'");
        where.append(" and ").append("destination_type").append("=").append("'")
                .append(escapeLiteral(ruleconfig.getRule().getType().getName())).append("'");
        where.append(" and ").append("region").append("=").append("'").append(escapeLiteral(ruleconfig.getRule().getRegion()))
                .append("'");

    }

    /**
     * Doubles single quotes so a value cannot end its quoted literal early, e.g. a'b becomes a''b;
     * null stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds an in-list: for {"a","b"} the loop yields dts_status in ('a','b',' and trimming two
     * characters then adding ")" gives dts_status in ('a','b'). The array needs at least one entry
     * for the trim to land on the loop's output, and getQueryFilter checks this before calling.
     * Values are appended without escaping.
     */
    private void setStatusFilter(StringBuilder where, String[] statusStrs) {
        if (where.length() > 0) {
            where.append(" and ");
        }
        where.append("dts_status").append(" in (").append("'");
        for (String status : statusStrs) {
            where.append(status).append("','");
        }
        where.setLength(where.length() - 2);
        where.append(")");
    }

    /**
     * Uses the same in-list construction as setStatusFilter, on dts_logtype.
     */
    private void setLogTypeFilter(StringBuilder where, String[] logtypes) {
        if (where.length() > 0) {
            where.append(" and ");
        }
        where.append("dts_logtype").append(" in (").append("'");
        for (String logtype : logtypes) {
            where.append(logtype).append("','");
        }
        where.setLength(where.length() - 2);
        where.append(")");
    }

    /**
     * A blank accountId falls back to the current request's account.
     */
    private void setAccountFilter(StringBuilder where, String accountId) {
        if (where.length() > 0) {
            where.append(" and ");
        }
        where.append("dts_account").append("=").append("'")
            .append(escapeLiteral(StringUtils.isBlank(accountId) ? getAccountId() : accountId)).append("'");
    }

    /**
     * An empty entity number adds no clause and leaves the filter unchanged.
     */
    private void setEntityNumberFilter(StringBuilder where, String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        if (where.length() > 0) {
            where.append(" and ");
        }
        where.append("entity_number").append("=").append("'")
            .append(escapeLiteral(entityNumber)).append("'");
    }

    /**
     * An empty business type adds no clause and leaves the filter unchanged.
     */
    private void setBusinessTypeFilter(StringBuilder where, String businessType) {
        if (StringUtils.isEmpty(businessType)) {
            return;
        }
        if (where.length() > 0) {
            where.append(" and ");
        }
        where.append("businesstype").append("=").append("'")
            .append(escapeLiteral(businessType)).append("'");
    }


    /**
     * Averages dts_delay over online rows for this rule and account in the last second seconds,
     * grouped the same way as queryCount.
     */
    private double queryAvg(int second, DestinationRuleConfig ruleconfig) {
        Pair<Date, Date> betweenTime = getBetweenTime(second);
        String[] aggNames = DTSARR_OPTYPE_ENTITY_DESTINATION_REGION;
        StringBuilder where = getQueryFilterWithAccount(DTSARR_ONLINE, null, ruleconfig);
        return client.searchAvg(aggNames, "dts_delay", betweenTime.getLeft(), betweenTime.getRight(),
                where.toString());

    }

    /**
     * Returns [now - second, now] with both ends moved forward eight hours by DateUtil.addHours;
     * e.g. second 60 at 12:00:00 gives 19:59:00 to 20:00:00. The clock is read at each call, so
     * each query gets its own window.
     */
    private Pair<Date, Date> getBetweenTime(int second) {
        Date dateNow = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNow);
        cal.add(Calendar.SECOND, -second);
        Date fromDate = cal.getTime();
        return new Pair<>(DateUtil.addHours(fromDate, 8), DateUtil.addHours(dateNow, 8));
    }

    private StringBuilder getQueryFilterWithAccount(String[] logTypes, String[] statusStrs,
            DestinationRuleConfig ruleconfig) {
        return getQueryFilter(getAccountId(), logTypes, statusStrs, ruleconfig);
    }

    private StringBuilder getQueryFilterNoAccount(String[] logTypes, String[] statusStrs,
            DestinationRuleConfig ruleconfig) {
        return getQueryFilter(null, logTypes, statusStrs, ruleconfig);
    }

    /**
     * Adds clauses in the order account, log types, rule, statuses, skipping each when its input
     * is null or empty; an empty builder means no filter. For account A, log type online and
     * status data_synced with no rule, the result is dts_account='A' and dts_logtype in ('online')
     * and dts_status in ('data_synced'). A non-empty but blank account is replaced by the current
     * one. The builder is returned so callers can append more clauses.
     */
    private StringBuilder getQueryFilter(String accountId, String[] logTypes, String[] statusStrs,
            DestinationRuleConfig ruleconfig) {
        StringBuilder where = new StringBuilder();
        if (StringUtils.isNotEmpty(accountId)) {
            setAccountFilter(where, accountId);
        }
        if (!CollectionUtils.isEmpty(logTypes)) {
            setLogTypeFilter(where, logTypes);
        }
        if (ruleconfig != null) {
            setConfigItemFilter(where, ruleconfig);
        }
        if (!CollectionUtils.isEmpty(statusStrs)) {
            setStatusFilter(where, statusStrs);
        }
        return where;
    }

    /**
     * Sums dts_count grouped by operation type, entity, destination and region within the window,
     * then adds each group's sum into the insert, update or delete counter according to its key;
     * the long sums are narrowed with intValue.
     */
    private SyncStatistics queryCount(int second, DestinationRuleConfig ruleconfig, String[] statusStrs,
            String[] logTypes) {
        Pair<Date, Date> betweenTime = getBetweenTime(second);
        String[] aggNames = DTSARR_OPTYPE_ENTITY_DESTINATION_REGION;
        StringBuilder where = getQueryFilterWithAccount(logTypes, statusStrs, ruleconfig);
        SyncStatistics syncStatistics = new SyncStatistics();
        Map<String, Long> m1 = client.searchAgg(aggNames, "dts_count", betweenTime.getLeft(), betweenTime.getRight(),
                where.toString());
        m1.forEach((k, v) -> {
            if (k.contains(INSERTTAG)) {
                syncStatistics.addInsert(v.intValue());
            } else if (k.contains(UPDATETAG)) {
                syncStatistics.addUpdate(v.intValue());
            } else if (k.contains(DELETETAG)) {
                syncStatistics.addDelete(v.intValue());
            }
        });
        return syncStatistics;
    }

    @Override
    public PageInfo<Map<String, String>> queryStatusExceptionList(String account, String entityNumber,
        String businessType, Date fromDate, Date toDate, int page, int size) {
        String[] selectfields = DTSARR_ENTITY_DESTINATION_REGION_STATUS_TIMESTAP_EXCEPTION_BUSINESSTYPE_ACCOUNT;
        StringBuilder where;

        where = getQueryFilter(account, DTSARR_EXCEPTION_EXCEPTIONINIT, null,null);
        setEntityNumberFilter(where, entityNumber);
        setBusinessTypeFilter(where, businessType);

        // The client applies the date range and paging.
        return client.searchConditionPage(selectfields, where.toString(), fromDate, toDate, page, size);
    }

    @Override
    public List<Map<String, String>> querySyncLog(String entityNumber, String businessType) {
        // Scopes to the current account and returns the 200 newest rows with the SYNC_LOG columns.
        StringBuilder where = getQueryFilter(getAccountId(), null, null,null);
        setEntityNumberFilter(where, entityNumber);
        setBusinessTypeFilter(where, businessType);
        return client.searchCondition(SYNC_LOG, null, null, null, where.toString(), 0,
            200,
            "dts_timestap",
            "desc");
    }

    @Override
    public SyncStatusInfo queryLastSyncStatusInfo(
        String entityNumber, String businessType, String region, String destinationType) {
        String[] selectfields = DTSARR_ENTITY_DESTINATION_REGION_STATUS_TIMESTAP_DELAY;
        // If this returns null, the filter holds only the account clause.
        DestinationRuleConfig ruleConfig = StoreageHelper.getDestinationConfig(businessType, region, destinationType, entityNumber);
        StringBuilder where = getQueryFilterWithAccount(null, null, ruleConfig);
        List<Map<String, String>> result = client.searchCondition(selectfields, null, null, null, where.toString(), 0,
            1,
            "dts_timestap",
            "desc");
        SyncStatusInfo syncStatusInfo = new SyncStatusInfo();
        // No matching record yields an empty SyncStatusInfo rather than null.
        if (result.isEmpty()) {
            return syncStatusInfo;
        }
        Map<String, String> map = result.get(0);
        syncStatusInfo.setBusinessType(map.get("businesstype"));
        syncStatusInfo.setDestinationType(map.get("destination_type"));
        syncStatusInfo.setEntityNumber(map.get("entity_number"));
        syncStatusInfo.setExceptionInfo(map.get("dts_exception"));
        syncStatusInfo.setRegion(map.get("region"));
        // A timestamp that fails to parse is logged and leaves syncDate unset; the other fields
        // are still filled.
        try {
            syncStatusInfo.setSyncDate(DateUtil.utcDateToString(map.get("dts_timestap")));
        } catch (ParseException e) {
            ExceptionLogger.log(this.getClass(), "parse date error: " + ExceptionLogger.getStack(e));

        }
        syncStatusInfo.setSyncStatus(map.get("dts_status"));

        return syncStatusInfo;
    }
}
