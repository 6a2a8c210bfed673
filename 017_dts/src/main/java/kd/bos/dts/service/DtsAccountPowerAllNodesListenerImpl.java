package kd.bos.dts.service;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.datasync.DtsAccountPowerListener;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * On every node: when an account's data sync is switched on or off, the account's sync configs
 * are read again, so its writes are captured (or not) from then on.
 */
public class DtsAccountPowerAllNodesListenerImpl implements DtsAccountPowerListener {

    @Override
    public void enable(Account account) {
        reload(account);
    }

    @Override
    public void disable(Account account) {
        reload(account);
    }

    private void reload(Account account) {
        ThreadLifeCycleManager.start();
        try {
            RequestContext rc = RequestContext.create();
            rc.setAccountId(account.getAccountId());
            rc.setTenantId(account.getTenantId());
            DataSyncConfigCache.get().removeCache();
        } finally {
            ThreadLifeCycleManager.end();
        }
    }
}
