package kd.bos.trace.instrument.jdbc;

import java.util.regex.Pattern;

import kd.bos.trace.util.TraceIdUtil;

final class SQLTraceId {

    private static final String dialect_prefix = "/*dialect*/";

    private static final int dialectPrefixLength = dialect_prefix.length();

    private static final Pattern tracePattern = Pattern.compile("[a-zA-Z0-9]{1,16}");

    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean appendTraceId = Boolean.getBoolean("db.sql.withTraceId");

    static String wrapWithTraceId(String sql) {
        if (appendTraceId) {
            String traceId = TraceIdUtil.getCurrentTraceIdString();
            if (traceId != null && !traceId.isEmpty()) {
                boolean isDialect = false;
                // The SQL is trimmed only when a trace id is present; otherwise it is returned
                // unchanged.
                sql = sql.trim();
                if (sql.startsWith(dialect_prefix)) {
                    isDialect = true;
                    sql = sql.substring(dialectPrefixLength);
                    while (sql.startsWith(dialect_prefix)) {
                        sql = sql.substring(dialectPrefixLength);
                    }
                }
                if (!tracePattern.matcher(traceId).matches()) {
                    throw new IllegalArgumentException("uncorrect traceId: " + traceId);
                }
                if (isDialect) {
                    return dialect_prefix + "/*+" + traceId + "*/" + sql;
                }
                return "/*+" + traceId + "*/" + sql;
            }
            return sql;
        }
        return sql;
    }
}
