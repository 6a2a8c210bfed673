/*
 * Pages through DTS exception records filtered by account, entity number and an optional time
 * range taken from the query string. In each returned row, destination and business type codes are
 * replaced with display names and the timestamp is rewritten as text. The handler also gathers the
 * union of entity numbers from all DTS-enabled accounts, so the client can offer them as filter
 * choices. Failures are logged and answered with code -1.
 */
package kd.bos.eye.api.dts.handle;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dts.business.DtsBusinessTypeFactory;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusQuery;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.UriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * @Description Dts Exception Info
 */
public class DtsExcInfoHanle extends AbstractHttpHandler {


    private static final Log LOGGER = LogFactory.getLog(DtsExcInfoHanle.class);


    @Override
    protected void handle0(final HttpExchange exchange) throws IOException {

        Map<String, Object> response = new HashMap<>(2);
        try {
            Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
            // Page defaults to 1 and size to 100 when absent or empty. A non-numeric value throws
            // NumberFormatException and the reply becomes code -1.
            int page = StringUtils.isEmpty(params.get("page")) ? 1 : Integer.parseInt(params.get("page"));
            int size = StringUtils.isEmpty(params.get("size")) ? 100 : Integer.parseInt(params.get("size"));
            String account = params.get("account");
            String number = params.get("number");
            String beginTimeStr = params.get("beginTime");
            String endTimeStr = params.get("endTime");
            Date beginTime = null;
            Date endTime = null;
            // The time filter applies only when both bounds are given. Otherwise both stay null.
            // Each parsed bound is shifted forward 8 hours, so an input of 00:00 is queried as
            // 08:00.
            if (StringUtils.isNotEmpty(beginTimeStr) && StringUtils.isNotEmpty(endTimeStr)) {
                beginTime = DateUtil.utcDateToDate(beginTimeStr);
                endTime = DateUtil.utcDateToDate(endTimeStr);
                beginTime = DateUtil.addHours(beginTime, 8);
                endTime = DateUtil.addHours(endTime, 8);
            }

            // The third filter argument is always passed as null here.
            PageInfo<Map<String, String>> pageInfo = DtsStatusQuery.get().queryStatusExceptionList(account, number, null, beginTime, endTime, page, size);

            // Rows are edited in place under the same keys, so the page sent back carries display
            // names and formatted timestamps instead of raw codes.
            for (Map<String, String> mp : pageInfo.getList()) {
                mp.put("destination_type", DtsDestTypeEnum.getName(mp.get("destination_type")));
                mp.put("businesstype", DtsBusinessTypeFactory.getName(mp.get("businesstype")));
                mp.put("dts_timestap", DateUtil.utcDateToString(mp.get("dts_timestap")));
            }

            response.put("code", 0);
            response.put("data", pageInfo);
            // Computed on every request, independent of the filters above.
            response.put("entityNumbers", queryEntityNumberSet());
        } catch (Exception e) {
            LOGGER.error("query dts exception info error: ", e);
            response.put("code", -1);
            response.put("errorMsg", e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Merges the entity numbers of all DTS-enabled accounts. The HashSet drops numbers shared by
     * several accounts. An exception for any account aborts the whole set and the request.
     */
    private Set<String> queryEntityNumberSet(){
        Set<String> retSet = new HashSet<>(8);
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        accounts.forEach(account -> {
            // Same per-account pattern as elsewhere: a fresh lifecycle and context per account,
            // with end in finally.
            ThreadLifeCycleManager.start();
            RequestContext context = RequestContext.create();
            context.setAccountId(account.getAccountId());
            context.setTenantId(account.getTenantId());
            try{
                if(DtsAccountPower.isAccountDtsEnable()){
                    Set<String> entityNumberSet = DtsSnapConfigDao.instance.getEntityNumberSet();
                    retSet.addAll(entityNumberSet);
                }
            }finally {
                ThreadLifeCycleManager.end();
            }
        });
        return retSet;
    }
}
