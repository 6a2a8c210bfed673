/*
 * Runs a database update callback inside a new transaction from `TX.requiresNew` when Dubbo local
 * lookup is enabled; otherwise it calls the callback directly and returns its result.
 */
package kd.bos.kdtx.server.tx;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mservice.rpc.dubbo.DubboServiceLookup;

public class MultiDBWriteHandler {

    public static Object execute(TxHandler txHandler) {

        if (DubboServiceLookup.getCanlooluplocal()) {
            try (TXHandle tx = TX.requiresNew()) {
                return txHandler.updateDb();
            }
        }

        return txHandler.updateDb();
    }

    public interface TxHandler {
        Object updateDb();
    }
}
