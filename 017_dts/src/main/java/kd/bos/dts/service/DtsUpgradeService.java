/*
 * Runs a single background loop that applies the DTS upgrade to each account of the current
 * environment. Only the elected master does work. Each round visits the accounts in turn, under
 * the account's request context, a transaction and a per-account lock, and records finished
 * accounts in upgradeMap. The loop ends once every account fetched at startup is recorded.
 */
package kd.bos.dts.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.lock.Lock;
import kd.bos.dts.lock.LockFactory;
import kd.bos.dts.service.upgrade.Upgrader;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

/**
 * DTS升级,所有账套升级完成后结束
 */
public class DtsUpgradeService {

    public static void start() {
        ThreadPools.executeOnce("DtsUpgradeService", () -> {
            // 一个账套一个账套的处理,不使用多线程
            List<Account> accounts = DtsUtils.getAllAccountsOfCurrentEnv();
            while (true) {
                try {
                    if (!DtsService.isMaster()) {
                        // continue still runs the finally block, so a non-master node waits 10
                        // minutes before checking again.
                        continue;
                    }
                    if ("true".equals(System.getProperty("dts.upgrade.enable", "true"))) {
                        // Completion is judged by count: the loop breaks when upgradeMap holds as
                        // many entries as accounts. If the property is not "true", the loop keeps
                        // waking without upgrading.
                        if (accounts.size() != upgradeMap.size()) {
                            upgrade(accounts);
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    ExceptionLogger.log(DtsUpgradeService.class, "run DtsUpgradeService error ", e);
                } finally {
                    // 每轮间隔10分钟
                    LockSupport.parkNanos(10L * 1000 * 1000 * 1000 * 60);
                }
            }
        });
    }

    private static void upgrade(List<Account> accounts) {
        accounts.forEach(account -> {
            // Mastership is rechecked per account, so losing it mid-round skips the remaining
            // accounts.
            if (!DtsService.isMaster()) {
                return;
            }
            ThreadLifeCycleManager.start();
            // Upgrader calls take no account argument; the account is set on the request context
            // created here.
            RequestContext context = RequestContext.create();
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());
            try {
                // This check skips taking the lock for accounts that are already done; the repeat
                // check after locking covers a holder that finished in between.
                if (Upgrader.hasFinish()) {
                    setUpgraded(account);
                    return;
                }
                String lockKey = "dts_upgrade_" + account.getAccountId();
                try (TXHandle tx = TX.required("dts_upgrade_");
                        Lock lock = LockFactory.create(lockKey)) {
                    // If the lock is not obtained, the account is left unrecorded and is retried
                    // in a later round.
                    if (lock.lock()) {
                        if (Upgrader.hasFinish()) {
                            setUpgraded(account);
                            return;
                        }
                        Upgrader.upgrade();
                        setUpgraded(account);
                    }
                }
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }

    private static Map<String, Boolean> upgradeMap = new ConcurrentHashMap<>();

    private static void setUpgraded(Account account) {
        upgradeMap.put(account.getAccountId(), true);
    }
}
