/*
 * Deletes local transaction log rows whose distributed transactions have status 4 or 5 and have
 * not been updated for longer than the configured number of days. clean() runs in two steps. First
 * it reads the expired xids from the base route, paired with each transaction's scene route key,
 * and groups them by route key. Then, for each route key, it probes that route's
 * t_dtx_local_tx_log table and deletes the xids in parameterized IN batches of at most LIMIT ids.
 * The read and the deletes are separate database calls with no shared transaction.
 */
package kd.bos.kdtx.server.tasks;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.util.StringUtils;

public class LocalHistoryCleaner {

    /**
     * 本地事务控制表删除的granular
     */
    private static final int LIMIT = 1000;
    /**
     * 本地事务控制表多条数据删除sql
     */
    private static final String SQL_DELETE = "DELETE FROM t_dtx_local_tx_log WHERE fxid IN (%s)";

    public void clean() {
        // The grouping is held only in this map, which is built fresh on every call, so nothing is
        // carried over between runs.
        Map<String, List<String>> routeXid = getExpiredData();
        clearRouteKeyHistory(routeXid);
    }

    /**
     * 获取过期本地事务控制表
     */
    private Map<String, List<String>> getExpiredData() {
        // The day count from config is converted to seconds: for example, 7 days times 86400 gives
        // 604800. That value is negated inside DATEADD against now().
        long expiredSeconds = TransCoordinatorConfig.getTaskClearExpiredTime() * TimeUnit.DAYS.toSeconds(1L);
        String selectSql = "select tc.fxid,ts.froutekey "
                + "from t_cbs_dtx_transaction tc "
                + "inner join t_cbs_dtx_tx_scenes ts "
                + "on tc.fscenes_tx_id=ts.fid "
                + "WHERE tc.fstatus in (4, 5) AND (DATEADD(now(), -" + expiredSeconds + ") > tc.fupdate_time) "
                + "ORDER BY tc.fupdate_time";
        // Each list keeps the query's fupdate_time order, because rows are appended as they are
        // read.
        Map<String, List<String>> routeXid = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("", DBRoute.base, selectSql, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String routeKey = row.getString("froutekey");
                String xid = row.getString("fxid");
                // A transaction without a route key cannot be matched to a local log database, so
                // it is skipped and its log rows are never deleted here.
                if (StringUtils.isEmpty(routeKey)) {
                    continue;
                }
                List<String> xIds = routeXid.get(routeKey);
                if (xIds == null) {
                    List<String> xidList = new ArrayList<>();
                    xidList.add(xid);
                    routeXid.put(routeKey, xidList);
                } else {
                    xIds.add(xid);
                }
            }
        }
        return routeXid;

    }


    private void clearRouteKeyHistory(Map<String, List<String>> routeXid) {
        for (Map.Entry<String, List<String>> entry : routeXid.entrySet()) {
            String routeKey = entry.getKey();
            List<String> xids = entry.getValue();


            /*
             * 先查询TOP 1探测本地事务控制表，查询异常时直接结束清理
             */

            String selectSql = "SELECT TOP 1 fid FROM t_dtx_local_tx_log";
            // The try body is empty; only a failure to run the probe matters. The return leaves
            // the whole loop, so the remaining route keys in this HashMap, taken in no defined
            // order, are not cleaned in this run.
            try (DataSet ds = DB.queryDataSet("", DBRoute.of(routeKey), selectSql, null)) {
            } catch (Exception e) {
                return;
            }

            deleteExpiredData(SQL_DELETE, routeKey, xids);
        }
    }

    /**
     * 删除过期的本地事务控制记录
     *
     * @param deleteSql 删除sql
     * @param routeKey  route key
     * @param xids      过期xid集合
     */
    private void deleteExpiredData(String deleteSql, String routeKey, List<String> xids) {
        List<Object[]> segment = splitSegment(xids);
        int size = segment.size();
        if (size == 0) {
            return;
        }

        // Every segment but the last holds exactly LIMIT ids, so one statement with 1000
        // placeholders serves all of them in one batch. For example, 2500 xids split into 1000,
        // 1000 and 500: the first two go here, and 500 is left for the next statement.
        if (segment.size() > 1) {
            String exeSql = String.format(deleteSql, constructPlaceHolder(LIMIT));
            List<Object[]> firstSubList = segment.subList(0, size - 1);
            DB.executeBatch(DBRoute.of(routeKey), exeSql, firstSubList);
            segment = segment.subList(size - 1, size);
        }
        // After the subList, segment holds exactly one array, the possibly shorter tail, which
        // gets its own placeholder count.
        Object[] secondSubList = segment.get(0);
        String exeSql = String.format(deleteSql, constructPlaceHolder(secondSubList.length));
        DB.executeBatch(DBRoute.of(routeKey), exeSql, segment);
    }

    /**
     * 按LIMIT分段拆分xid参数
     *
     * @param xids 过期xid集合
     * @return 分段后的参数
     */
    private List<Object[]> splitSegment(List<String> xids) {
        List<Object[]> param = new ArrayList<>();
        if (xids == null || xids.size() == 0) {
            return param;
        }
        // There is one array per full LIMIT block plus a possible tail: 2500 gives subs 3 (1000,
        // 1000, 500), 999 gives a single array of 999, and 2000 gives subs 3 but the empty tail is
        // skipped at 135, leaving two arrays.
        int subs = xids.size() / LIMIT + 1;
        for (int i = 0; i < subs; i++) {
            if (i != subs - 1 || i == 0) {
                if (subs == 1) {
                    param.add(new String[xids.size()]);
                } else {
                    param.add(new String[LIMIT]);
                }
            } else {
                if (xids.size() - (LIMIT * i) > 0) {
                    param.add(new String[xids.size() - (LIMIT * i)]);
                }
            }
        }
        for (int j = 0; j < xids.size(); j++) {
            // Xid j lands in array j / LIMIT at slot j % LIMIT. For example, j = 1500 goes to
            // array 1, slot 500.
            Object[] p = param.get(j / LIMIT);
            p[j % LIMIT] = xids.get(j);
        }
        return param;
    }


    /**
     * 构造占位符
     *
     * @param len 占位符数量
     * @return 占位符
     */
    private String constructPlaceHolder(int len) {
        // For example, len 3 yields "?,?,?".
        List<String> placeHolders = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
            placeHolders.add("?");
        }
        return Joiner.on(",").join(placeHolders);
    }

}
