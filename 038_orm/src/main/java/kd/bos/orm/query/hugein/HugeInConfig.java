/*
 * Keeps the huge-in settings in static fields that start at their defaults. Configuration
 * observers, registered once when the class is first loaded, keep the fields current, and the
 * getters return the latest observed values.
 */
package kd.bos.orm.query.hugein;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings for in-filters with many values: orm.hugein.enable, orm.hugein.opttype (split_in),
 * orm.hugein.threshold (values per in list, default 1000), orm.hugein.paramwithsql (numbers
 * written into the SQL).
 */
public class HugeInConfig {

    public enum OptType {
        split_in
    }

    private static boolean enableOpt = true;
    private static OptType optType = OptType.split_in;
    private static int threshold = 1000;
    private static boolean paramWithSql = false;

    static {
        ConfigurationUtil.observeBoolean("orm.hugein.enable", enableOpt, v -> enableOpt = v);
        // The observed text must match an OptType constant name exactly, because Enum.valueOf
        // accepts no other spelling or case.
        ConfigurationUtil.observeString("orm.hugein.opttype", optType.name(), v -> optType = OptType.valueOf(v));
        ConfigurationUtil.observeInteger("orm.hugein.threshold", threshold, v -> threshold = v);
        ConfigurationUtil.observeBoolean("orm.hugein.paramwithsql", paramWithSql, v -> paramWithSql = v);
    }

    public static boolean isEnableOpt() {
        return enableOpt;
    }

    public static OptType getOptType() {
        return optType;
    }

    public static int inThreshold() {
        return threshold;
    }

    public static boolean isParamWithSql() {
        return paramWithSql;
    }
}
