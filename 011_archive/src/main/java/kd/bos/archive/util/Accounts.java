/*
 * Keeps a process-wide list of RequestContexts, one per account and tenant pair. The static block
 * fills it from all accounts of the current environment. It then registers a tenant listener that
 * appends contexts for added accounts and drops them for removed ones, but only when the system
 * property mc.type equals ZK, ignoring case. getAccountRequestContext hands out the same live
 * list, so callers see later listener changes.
 */
package kd.bos.archive.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.archive.ArchiveLogable;
import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;

public class Accounts implements ArchiveLogable {
    /**
     * CopyOnWriteArrayList lets listener threads modify the list while callers iterate; each
     * iterator works on its own snapshot.
     */
    private static List<RequestContext> rcList = new CopyOnWriteArrayList<>();

    static {
        List<Account> allAccounts = new ArrayList<>();
        // If loading fails, the error is logged and the list starts empty, so only listener
        // additions can fill it later.
        try {
            allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
        }catch (Exception e){
            log.error("ScheduleService getAllAccountsOfCurrentEnv failed: " + e.getMessage(), e);
        }

        //初始化数据
        for (Account account : allAccounts) {
            RequestContext rc = RequestContext.create(false);
            rc.setAccountId(account.getAccountId());
            rc.setTenantId(account.getTenantId());
            rcList.add(rc);
        }

        TenantListenerManager.addTenantListener(new TenantListener() {
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                try {
                    String typeString = System.getProperty("mc.type");
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        // Each added account gets a fresh context carrying the listener's tenant
                        // number, not a tenant id read from the account.
                        for(Account account: tenantListenerInfo.getAccountList()){
                            RequestContext rc = RequestContext.create(false);
                            rc.setTenantId(tenantListenerInfo.getTenantnumber());
                            rc.setAccountId(account.getAccountId());
                            rcList.add(rc);
                        }
                    }
                } catch (Exception e){
                    OperationContextCreator.getOrCreateForBos();
                    ArchiveLogable.log.error("TenantListener onTenantAccountsAdded failed: " + e.getMessage(), e);
                }
            }

            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                try {
                    String typeString = System.getProperty("mc.type");
                    if ("ZK".equalsIgnoreCase(typeString)) {
                        for (Account account : tenantListenerInfo.getAccountList()) {
                            // A snapshot iterator does not support remove, so matches are removed
                            // through rcList itself, while the loop keeps walking the old
                            // snapshot.
                            Iterator<RequestContext> it = rcList.iterator();
                            while (it.hasNext()) {
                                RequestContext requestContext = it.next();
                                // A context matches only when both its account id and its tenant
                                // id equal those of the removed account.
                                if (requestContext.getAccountId().equals(account.getAccountId())
                                        && requestContext.getTenantId().equals(tenantListenerInfo.getTenantnumber())) {
                                    rcList.remove(requestContext);
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    OperationContextCreator.getOrCreateForBos();
                    ArchiveLogable.log.error("TenantListener onTenantAccountsRemoved failed: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List<RequestContext> getAccountRequestContext(){
        return rcList;
    }
}
