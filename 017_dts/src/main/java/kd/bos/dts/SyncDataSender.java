package kd.bos.dts;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.db.tx.TX;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncAgent;

/**
 * Puts the writes the ORM captured for data sync (DataSyncAgent) on the sync queue
 * (kd.bos.service.dts.sync_data_queue of region dts, per account), published once the write's DB
 * transaction commits (at once outside a transaction), as SyncDataConsumer reads them: {"optype", "destination", "datasyncvalue"}.
 */
public class SyncDataSender implements Consumer<Map<String, Object>> {
    private static final SyncDataSender instance = new SyncDataSender();

    /**
     * Hands the node's captured writes to the queue (once).
     */
    public static void register() {
        DataSyncAgent.get().removeConsumer(instance);
        DataSyncAgent.get().addConsumer(instance);
    }

    @Override
    public void accept(Map<String, Object> captured) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("optype", ((OperationType) captured.get("operation")).getName());
        msg.put("destination", captured.get("destination"));
        msg.put("datasyncvalue", captured.get("datasyncvalue"));
        if (TX.inTX()) {
            DtsMsgSender.sendWithTranscation(Constant.DTS_REGION, Constant.DATA_SYNC_QUEUE, msg, (String) captured.get("route"));
        } else {
            DtsMsgSender.send(Constant.DTS_REGION, Constant.DATA_SYNC_QUEUE, msg);
        }
    }
}
