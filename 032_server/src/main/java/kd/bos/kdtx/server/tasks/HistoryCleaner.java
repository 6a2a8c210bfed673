/*
 * Deletes finished global transactions, those in status 4 or 5, that have not been updated for the
 * configured number of days. It pages the expired xids in chunks of LIMIT and deletes them from
 * the transaction table. Only if that step ran does it delete the matching branch, log and
 * retry-stat rows. It then finds expired EC transactions and groups them by scene route key. For
 * each route it deletes the matching local transaction log rows on that route's database. Every
 * delete binds one chunk of xids per batch entry as IN-list parameters.
 */
package kd.bos.kdtx.server.tasks;

import com.google.common.base.Joiner;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;

/**
 * 清除过期数据
 */
public class HistoryCleaner {
    // 每条delete sql删除的数据条目限制
    private static final long LIMIT = 1000;

    /**
     * 清理过期数据
     */
    public void clean() throws Exception {
        // 查询状态为已完成并且完成时间早于指定天数之前的XID
        List<Object[]> expiredList = getExpiredXids();
        // getExpiredXids returns null when the count is 0, so both the null and the empty checks
        // are needed.
        if (expiredList != null && expiredList.size() > 0) {
            String deleteSql = "DELETE FROM t_cbs_dtx_transaction WHERE fxid IN (%s)";
            // deleteExpiredData returns true for any non-empty list, so the dependent tables are
            // cleaned whenever expired transactions were found.
            boolean ret = deleteExpiredData(expiredList, deleteSql);
            if (ret) {
                deleteSql = "DELETE FROM t_cbs_dtx_branch WHERE fxid IN (%s)";
                deleteExpiredData(expiredList, deleteSql);
                deleteSql = "DELETE FROM t_cbs_dtx_logs WHERE fxid IN (%s)";
                deleteExpiredData(expiredList, deleteSql);
                deleteSql = "DELETE FROM t_cbs_dtx_retry_stat WHERE fxid IN (%s)";
                deleteExpiredData(expiredList, deleteSql);
            }
        }
        // Runs even when no base-table rows expired, since the local logs live on separate routes
        // and are selected independently.
        deleteLocalExpiredData();
    }

    /**
     * get expired xid list
     */
    private List<Object[]> getExpiredXids() {
        // fupdate_time must be older than now() minus the expiry offset from getExpiredSeconds.
        final String whereSql = "WHERE fstatus in (4, 5) AND (DATEADD(now(), -" + getExpiredSeconds() + ") > fupdate_time) ";
        final String countSql = "SELECT count(fid) FROM t_cbs_dtx_transaction " + whereSql;
        // "TOP LIMIT, %d" pages by offset; %d is filled with each page's start in the loop below.
        final String selectSql = "SELECT TOP " + LIMIT + ", %d fxid FROM t_cbs_dtx_transaction " + whereSql + "ORDER BY fupdate_time";
        return getExpiredXids(countSql, selectSql);
    }

    /**
     * First counts the matches, then reads them page by page. Each page becomes one Object[] of
     * xids. A count of 2500 gives starts 0, 1000 and 2000 and pages of up to 1000, 1000 and 500.
     */
    private List<Object[]> getExpiredXids(String countSql, String selectSql) {
        // 获取过期数据条数
        long count = DB.query(DBRoute.base, countSql, null, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            }
        });
        if (count == 0) {
            return null;
        }

        List<Object[]> expiredList = new ArrayList<>();
        // 循环多次查询
        for (long start = 0; start < count; start = start + LIMIT) {
            String exeSql = String.format(selectSql, start);
            List<String> xids = new ArrayList<>();

            try (final DataSet ds = DB.queryDataSet("", DBRoute.base, exeSql, null)) {
                final Iterator<Row> iter = ds.iterator();

                while (iter.hasNext()) {
                    final Row row = iter.next();
                    xids.add(row.getString("fxid"));
                }
            } catch (Exception e) {
                // A failed page is logged and skipped, so one bad query loses only that chunk, not
                // the whole run.
                ExceptionLogger.error(HistoryCleaner.class, "SELECT t_cbs_dtx_transaction error. loop continue", e);
                continue;
            }

            // Empty pages are dropped so that no delete is ever run with an empty IN list.
            if (xids.size() == 0) {
                continue;
            }

            Object[] objArray = new Object[xids.size()];
            for (int i = 0; i < xids.size(); i++) {
                objArray[i] = xids.get(i);
            }

            expiredList.add(objArray);
        }
        return expiredList;
    }

    private void deleteLocalExpiredData() {
        // 根据不同的路由分别删除数据
        String selectRouteKey = " s.froutekey AS routekey ";
        // The same paging form as the base query, applied within the joined EC transaction query.
        String selectFid = " TOP " + LIMIT + ", %d t.fxid AS fxid ";
        String count = " count(t.fxid) ";
        // One template serves three queries: the first %s picks the select list, and the second
        // adds a GROUP BY or a route filter with ordering.
        String templateSql = "SELECT %s" +
                "FROM t_cbs_dtx_transaction t INNER JOIN t_cbs_dtx_tx_scenes s ON t.fscenes_tx_id = s.fid  WHERE t.fstatus IN (4, 5) "
                + " AND t.ftx_type = " + DtxType.EC.getCode()
                + " AND (DATEADD(now(), -" + getExpiredSeconds() + ") > t.fupdate_time)"
                + " %s ";
        String groupBy = "GROUP BY s.froutekey";
        // Lists the distinct route keys of expired EC transactions, one route per database that
        // holds local logs.
        String selectDBRouteSql = String.format(templateSql, selectRouteKey, groupBy);
        List<String> routeKeys = new ArrayList<>();
        // An error here is not caught inside this method; it propagates to clean and then to
        // CleanUpTask's handler.
        try (DataSet ds = DB.queryDataSet("", DBRoute.base, selectDBRouteSql, null)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                routeKeys.add(row.getString("routekey"));
            }
        }
        // Each route is handled in its own try, so a failure on one route does not stop cleanup of
        // the others.
        for (String routeKey : routeKeys) {
            try {
                // escape quotes so the route key cannot break out of the SQL literal
                String whereAnd = "AND s.froutekey = '" + String.valueOf(routeKey).replace("'", "''") + "'";
                String countSql = String.format(templateSql, count, whereAnd);
                String selectLocalExpiredSql = String.format(templateSql, selectFid, whereAnd + " ORDER BY t.fupdate_time");
                List<Object[]> localExpiredXids = getExpiredXids(countSql, selectLocalExpiredSql);
                String deleteSql = "DELETE FROM t_dtx_local_tx_log WHERE fxid IN (%s)";
                // The delete runs on the route's own database, while the xids were read from the
                // base route.
                deleteExpiredData(localExpiredXids, deleteSql, DBRoute.of(routeKey));
            } catch (Exception e) {
                ExceptionLogger.error(HistoryCleaner.class, "delete local tx log error.", e);
            }

        }
    }

    /**
     * 构造 sql占位符
     */
    private String constructPlaceHolder(int len) {
        // Builds "?,?,?" for a len of 3, so the IN list matches the size of one chunk.
        List<String> placeHolders = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            placeHolders.add("?");
        }
        return Joiner.on(",").join(placeHolders);
    }

    private boolean deleteExpiredData(List<Object[]> expiredList, String deleteSql) {
        return deleteExpiredData(expiredList, deleteSql, DBRoute.base);
    }

    /**
     * Every chunk except the last is sent in one batch with LIMIT placeholders. The last chunk,
     * which may be shorter, gets a batch sized to its own length. For chunks of 1000, 1000 and
     * 500, this runs a 1000-placeholder batch of two entries and then a 500-placeholder batch of
     * one.
     */
    private boolean deleteExpiredData(List<Object[]> expiredList, String deleteSql, DBRoute dbRoute) {
        if (expiredList == null || expiredList.size() == 0) {
            return false;
        }
        int size = expiredList.size();

        if (size > 1) {
            String exeSql = String.format(deleteSql, constructPlaceHolder((int) LIMIT));
            List<Object[]> firstSubList = expiredList.subList(0, size - 1);
            DB.executeBatch(dbRoute, exeSql, firstSubList);

            // Reduces the list to just its final chunk so the code below handles both the
            // single-chunk and the multi-chunk case.
            expiredList = expiredList.subList(size - 1, size);
        }
        Object[] secondSubList = expiredList.get(0);
        String exeSql = String.format(deleteSql, constructPlaceHolder(secondSubList.length));
        DB.executeBatch(dbRoute, exeSql, expiredList);
        return true;
    }


    /**
     * Converts the configured retention days to seconds: 7 days gives 7 × 86400 = 604800.
     */
    private long getExpiredSeconds() {
        return TransCoordinatorConfig.getTaskClearExpiredTime() * TimeUnit.DAYS.toSeconds(1);
    }
}
