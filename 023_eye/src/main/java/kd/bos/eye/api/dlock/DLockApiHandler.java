/*
 * Lists the distributed locks of every account that the lock backend knows and, on request,
 * force-unlocks or force-clears one lock path. The POST JSON names an account and optionally an
 * unlock path or a clear path. For each account, the thread's request context is switched to that
 * account. Its locks are then read sorted by path, and the action is applied to the path that
 * matches. Each lock becomes one table row. The reply carries the rows, their count, this
 * handler's own monitor URL and the configured lock type, or code -1 with the message if anything
 * before the reply fails.
 */
package kd.bos.eye.api.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * 返回各账套的 DLock 信息，并按请求强制解锁或清理指定路径的锁
 */
public class DLockApiHandler extends AbstractHttpHandler {

    /**
     * Path suffix appended to the node's monitor URL so the reply can tell the client where this
     * handler lives.
     */
    private String context;

	public DLockApiHandler(final String context) {
        this.context = context;
    }

    @Override
    protected void handle0(final HttpExchange exchange) throws IOException {
        DlockRequest params = null;
        Map<String, Object> response = new HashMap<>(8);
        try {
            params = ExchangeVueUtils.parsePostJson(exchange, DlockRequest.class);
            String requestAccountId = params.getAccountId();
            String unLockPath = params.getUnLockPath();
            String clearPath = params.getClearPath();
            // The instance serves only to reach the account id list through the AbstractDLock
            // cast. If the cast fails, the exception lands in the outer catch and the reply is
            // code -1.
            DLock dlock = DLock.create("none");
            String[] accountIds = ((AbstractDLock) dlock).getLockAccountIds();// 本身所有的accountIds
            String monitorUrl = getInnerHandlerUrl();
            List<Map<String, Object>> tableList = new ArrayList<>(accountIds.length);
            int count = 0;
            for (String accountId : accountIds) {
                // Binds the current thread's request context to this account before the static
                // DLock calls in this iteration.
                RequestContext.create().setAccountId(accountId);
                // Copying into a TreeMap orders the rows of each account by lock path.
                Map<String, DLockInfo> map = new TreeMap<>(DLock.getAllLockInfo());
                int mapSize = map.size();
                if (mapSize > 0) {
                    // An exception while building rows drops the remaining locks of this account
                    // only. The loop still goes on to the next account.
                    try {
                        Account account = AccountUtils.getAccountById(accountId);
                        for (Map.Entry<String, DLockInfo> entry : map.entrySet()) {
                            count++;
                            Map<String, Object> lockInfo = new HashMap<>(12);
                            String path = entry.getKey();
                            // An action needs both the account id and the path to match. If
                            // unLockPath and clearPath are the same path, only the unlock runs.
                            // The row below still shows the lock info read before the action.
                            if (accountId.equals(requestAccountId) && path.equals(unLockPath)) {
                                DLock.forceUnlock(new String[] {path});// 强制解锁
                            } else if (accountId.equals(requestAccountId) && path.equals(clearPath)) {
                                DLock.forceClear(new String[] {path});// 强制清理
                            }
                            DLockInfo di = entry.getValue();
                            // The account lookup may return null, and then the three account
                            // fields are sent as null.
                            lockInfo.put("tenantId", account != null ? account.getTenantId() : null);
                            lockInfo.put("accountName", account != null ? account.getAccountName() : null);
                            lockInfo.put("accountNumber", account != null ? account.getAccountNumber() : null);
                            lockInfo.put("accountId", accountId);
                            // Both keys hold the same path so the client can send a row back as
                            // either an unlock or a clear request.
                            lockInfo.put("unLockPath", path);
                            lockInfo.put("clearPath", path);
                            lockInfo.put("pttl", di.getPttl());
                            lockInfo.put("createTime", di.getCreateTime());
                            lockInfo.put("desc", di.getDesc());
                            lockInfo.put("instance", di.getInstance());
                            lockInfo.put("key", di.getKey());
                            lockInfo.put("owner", di.getOwner());
                            lockInfo.put("storePath", di.getStorePath());
                            lockInfo.put("waitingLocks", di.getWaitingLocks());
                            tableList.add(lockInfo);
                        }
                    } catch (Exception e) {
                        // 跳过这些异常
                    }
                }
            }
            response.put("url", monitorUrl);
            // Defaults to zookeeper when the property is unset. The performance flag is reported
            // only for backends other than redis.
            String dlockType = System.getProperty("DLock.type", "zookeeper");
            response.put("dlockType", dlockType);
            if (!"redis".equals(dlockType)) {
                response.put("performance", System.getProperty("DLock.performance", "false"));
            }
            response.put("code", 0);
            response.put("data", tableList);
            response.put("count", count);
        } catch (Exception e) {
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }
        // Runs on success and on failure, so the client always gets a JSON body.
        writeJson(JSONUtils.toString(response), exchange);

    }

    private String getInnerHandlerUrl() {
        return EyeConfig.getNodeInfo().getMonitorUrl(false) + this.context;
    }
}
