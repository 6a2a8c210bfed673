/*
 * Lists DTS destination configurations with a live availability check. For every account in the
 * current environment that has DTS enabled, it reads the destination addresses inside a
 * per-account thread lifecycle and request context. Each address not already seen, compared by
 * AddressStatus equality, is checked once through a checker chosen by destination type and region.
 * The result becomes a VO holding the address, status 1 or 0 and any error text. The handler
 * answers code 0 with the list, or -1 with the error message.
 */
package kd.bos.eye.api.dts.handle;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.check.address.DestinationChecker;
import kd.bos.dts.check.address.DestinationCheckerFactory;
import kd.bos.dts.init.AddressStatus;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.eye.api.dts.vo.DtsConfigVO;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.JSONUtils;

/**
 * @Description Dts Config
 */
public class DtsConfigHandel extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(DtsConfigHandel.class);


    @Override
    protected void handle0(final HttpExchange exchange) throws IOException {

        Map<String, Object> response = new HashMap<>(2);
        try {
            List<DtsConfigVO> dtsConfigVOS = getDtsConfig();
            response.put("code", 0);
            response.put("data", dtsConfigVOS);
        } catch (Exception e) {
            LOGGER.error("query dts config error: ", e);
            response.put("code", -1);
            response.put("errorMsg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }


    private List<DtsConfigVO> getDtsConfig() {
        List<DtsConfigVO> dtsConfigVOS = new ArrayList<>(32);
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        // Shared across all accounts, so a destination reachable from two accounts yields one row
        // and one check, not two.
        Set<AddressStatus> allSet = new HashSet<>(10);
        accounts.forEach(account -> {
            // Each account runs in its own lifecycle with a fresh context. The finally block ends
            // the lifecycle even when the enable check or the DAO throws. That exception still
            // escapes forEach and turns the whole reply into code -1.
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());
            try {
                if (DtsAccountPower.isAccountDtsEnable()) {
                    List<AddressStatus> addresses = DtsSnapConfigDao.instance.getDestinationInfo();
                    addresses.forEach(address -> {
                        if (allSet.add(address)) {
                            addConfig(dtsConfigVOS, address);
                        }
                    });
                }
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
        return dtsConfigVOS;
    }

    /**
     * A checker failure is recorded as status 0 with the exception message instead of aborting the
     * listing, so every address passed in gets a row.
     */
    private void addConfig(List<DtsConfigVO> dtsConfigVOS, AddressStatus address) {
        String destype = address.getDestinationtype();
        String region = address.getRegion();
        DtsConfigVO dtsConfigVO = new DtsConfigVO();
        dtsConfigVO.setDestype(destype);
        try {
            DestinationChecker checker = DestinationCheckerFactory.getChecker(destype, region);
            // The address is set before the availability check so that unavailable destinations
            // still show where they point.
            dtsConfigVO.setAddress(checker.getAddrString());
            if (checker.isAvailable()) {
                dtsConfigVO.setStatus(1);
            } else {
                dtsConfigVO.setStatus(0);
                dtsConfigVO.setErrormsg(checker.getLastCheckInfo());
            }
        } catch (Exception e) {
            LOGGER.error("check dts config error: ", e);
            dtsConfigVO.setStatus(0);
            dtsConfigVO.setErrormsg(e.getMessage());
        }
        dtsConfigVOS.add(dtsConfigVO);
    }

    /**
     * Builds a stateful predicate that is true only the first time a key appears. putIfAbsent
     * returns null just for a new key. ConcurrentHashMap rejects null keys, so an extractor
     * returning null throws.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> {
            return seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
        };
    }
}
