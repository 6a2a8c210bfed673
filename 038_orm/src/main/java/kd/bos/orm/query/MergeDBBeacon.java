package kd.bos.orm.query;

/**
 * Marks, for the current thread, that a query met a property it could not resolve, so the filter,
 * order and group by must be handled on the merged rows.
 */
public class MergeDBBeacon {

    private static final ThreadLocal<Boolean> handleAll = new ThreadLocal<>();

    public static void markAboutHandleAllFilterAndOrderAndGroupBy() {
        handleAll.set(Boolean.TRUE);
    }
}
