/*
 * Reads the current global transaction's type and status from the transaction table by the
 * thread's xid and turns them into a state object, so that implementing actions can branch on the
 * stored state.
 */
package kd.bos.kdtx.server.action;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.factory.StateFactory;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.kdtx.server.state.TcState;

public interface BaseAction {
    default TcState getStateObject() {
        Object[] params = {TcContext.get().getXid()};
        // Column 1 is the transaction type and column 2 the status: the status selects the state
        // class through StateFactory, and the type is then set on that object.
        int[] ret = DB.query(DBRoute.base,
                "SELECT ftx_type, fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?",
                params,
                rs -> {
                    rs.next();

                    int[] retArray = new int[2];
                    retArray[0] = rs.getInt(1);
                    retArray[1] = rs.getInt(2);

                    return retArray;
                });

        BaseTcState baseTcState = StateFactory.getInstance(ret[1]);
        baseTcState.setTxType(ret[0]);
        return baseTcState;
    }


}
