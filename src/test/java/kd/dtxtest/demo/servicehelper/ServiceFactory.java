package kd.dtxtest.demo.servicehelper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.entity.McpResult;
import kd.bos.kdtx.common.factory.ManualCompensate;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.api.TCCService;

/**
 * The branch services of the test app (cloud dtxtest, app demo), found by the branch dispatch
 * as kd.dtxtest.demo.servicehelper.ServiceFactory.getService(name); each writes its step into
 * t_dtxjob_steps.
 */
public class ServiceFactory {
    public static final String TABLE = "t_dtxjob_steps";
    /** While set, Pay fails. */
    public static volatile boolean payDown;

    public static Object getService(String name) {
        return "PayService".equals(name) ? new Pay() : new Stock();
    }

    static void step(Object param, String step) {
        DB.execute(DBRoute.base, "INSERT INTO " + TABLE + " (fbill, fstep) VALUES (?, ?)", new Object[] { ((Bill) param).getBill(), step });
    }

    /** The branches' parameter. */
    public static class Bill implements Param {
        private String bill;

        public Bill() {
        }

        public Bill(String bill) {
            this.bill = bill;
        }

        public String getBill() {
            return bill;
        }

        public void setBill(String bill) {
            this.bill = bill;
        }
    }

    /** An EC branch: its work runs when the global transaction commits. */
    public static class Pay extends EventualConsistencyService {
        public DtxResponse execute(Object param, Object doTryReturn) {
            if (payDown) {
                throw new IllegalStateException("pay down");
            }
            step(param, "pay");
            return null;
        }
    }

    /** A TCC branch; a bill named fail... fails its try. */
    public static class Stock implements TCCService {
        public void doTry(Object param) {
            if (((Bill) param).getBill().startsWith("fail")) {
                throw new IllegalStateException("no stock");
            }
            step(param, "try");
        }

        public DtxResponse doConfirm(Object param, Object doTryReturn) {
            step(param, "confirm");
            return null;
        }

        public void doCancel(Object param) {
            step(param, "cancel");
        }
    }

    /** A manual compensation plugin of the console. */
    public static class Refund implements ManualCompensate {
        public McpResult doCompensate(Object userInput) {
            step(userInput, "refund");
            return McpResult.getSuccessInstance();
        }
    }
}
