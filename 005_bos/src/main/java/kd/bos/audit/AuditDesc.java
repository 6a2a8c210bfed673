/*
 * Maps cost item names to localized descriptions for display. Fixed names are looked up in a table
 * filled at class load. Names starting with "function_" or "operation_" get a localized prefix
 * plus the text after that prefix. A match comes back as the bracketed name followed by its
 * description, and any other name comes back unchanged.
 */
package kd.bos.audit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.Resources;

/**
 * CostItem名称的描述说明
 * 
 */
class AuditDesc {

    /**
     * Keyed by exact, case-sensitive item name; the three redis names below share one description.
     */
    private static final Map<String, String> costItemNameDescMap = new HashMap<>();
    private static final String BOS_APM = "bos-apm";
    private static final String AUDIT_DESC_FIVE = "AuditDesc_5";

    static {
        costItemNameDescMap.put("db_cost", Resources.getString("bos-apm", "AuditDesc_0", null));
        costItemNameDescMap.put("tx_duration", Resources.getString("bos-apm", "AuditDesc_1", null));
        costItemNameDescMap.put("tx_times", Resources.getString("bos-apm", "AuditDesc_2", null));
        costItemNameDescMap.put("connection_cost", Resources.getString("bos-apm", "AuditDesc_3", null));
        costItemNameDescMap.put("connection_holding", Resources.getString("bos-apm", "AuditDesc_4", null));
        costItemNameDescMap.put("redis", Resources.getString("bos-apm", "AuditDesc_5", null));
        costItemNameDescMap.put("redis_sessionable", Resources.getString("bos-apm", "AuditDesc_5", null));
        costItemNameDescMap.put("redis_sessionless", Resources.getString("bos-apm", "AuditDesc_5", null));
        costItemNameDescMap.put("mservice_cost", Resources.getString("bos-apm", "AuditDesc_6", null));
        costItemNameDescMap.put("dubbo_cost", Resources.getString("bos-apm", "AuditDesc_7", null));
        costItemNameDescMap.put("sql", Resources.getString("bos-apm", "AuditDesc_8", null));
        costItemNameDescMap.put("sql_null_filter", Resources.getString("bos-apm", "AuditDesc_9", null));
        costItemNameDescMap.put("sql_pk_range_filter", Resources.getString("bos-apm", "AuditDesc_10", null));
        costItemNameDescMap.put("sql_express_property_filter", Resources.getString("bos-apm", "AuditDesc_11", null));
        costItemNameDescMap.put("dlock_cost", Resources.getString("bos-apm", "AuditDesc_12", null));
        costItemNameDescMap.put("id_cost", Resources.getString("bos-apm", "AuditDesc_13", null));
        costItemNameDescMap.put("function", Resources.getString("bos-apm", "AuditDesc_14", null));
        costItemNameDescMap.put("operation", Resources.getString("bos-apm", "AuditDesc_15", null));
        costItemNameDescMap.put("datasource", Resources.getString("bos-apm", "AuditDesc_16", null));
    }

    /**
     * Tries an exact match first, then the two prefixes: "function_" is 9 characters and
     * "operation_" is 10, so "function_save" becomes "[function_save]", the function description
     * and "save". Unmatched names return without brackets. A null name finds no entry and then
     * throws NullPointerException at startsWith.
     */
    static String getCostItemNameDesc(String costItemName) {
        String ret = costItemNameDescMap.get(costItemName);
        if (ret == null) {
            if (costItemName.startsWith("function_")) {
                ret = Resources.getString("bos-apm", "AuditDesc_17", null) + costItemName.substring(9);
            } else if (costItemName.startsWith("operation_")) {
                ret = Resources.getString("bos-apm", "AuditDesc_18", null) + costItemName.substring(10);
            } else {
                return costItemName;
            }
        }
        return "[" + costItemName + "]" + ret;
    }
}
