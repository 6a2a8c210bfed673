package kd.bos.db.temptable.pk;

import java.util.Collections;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The accounts whose temp tables the cleaners look after; none when the accounts can not be read.
 */
public final class PKTempTableAccountUtils {
    private static final Log log = LogFactory.getLog("DB");

    private PKTempTableAccountUtils() {
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        try {
            return AccountUtils.getAllAccountsOfCurrentEnv();
        } catch (RuntimeException e) {
            log.error("PKTempTable get accounts failed: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }
}
