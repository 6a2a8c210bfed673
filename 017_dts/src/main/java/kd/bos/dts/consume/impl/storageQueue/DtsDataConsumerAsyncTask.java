/*
 * Runnable that consumes one batch from a StorageQueue on behalf of a single account. It binds the
 * thread's RequestContext to the account and tenant held in CAccountInfo. It then dequeues the
 * pending items and passes each item's value, cast to a message map, to ConsumeExecutor.consume.
 * Each item is acknowledged by its message id only after consume returns.
 */
package kd.bos.dts.consume.impl.storageQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dts.consume.CAccountInfo;
import kd.bos.dts.consume.impl.ConsumeExecutor;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DeleteDataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.InsertDataSyncValue;
import kd.bos.orm.datasync.UpdateDataSyncValue;

public class DtsDataConsumerAsyncTask<E> implements Runnable {

    private final StorageQueue<E> storageQueue;
    private CAccountInfo cinfo;



    /**
     * Keeps the account info and the queue that run() later drains; neither is checked for null
     * here.
     */
    public DtsDataConsumerAsyncTask(CAccountInfo cinfo,
                                    StorageQueue<E> storageQueue) {
        this.storageQueue = storageQueue;
        this.cinfo = cinfo;
    }

    @Override
    public void run() {
        // Locking on the task instance serializes overlapping run() calls on the same task object,
        // so two threads never drain the same queue through it at once.
        synchronized (this){
            RequestContext rc=RequestContext.getOrCreate();
            // The account and tenant must be set before consuming, because downstream code reads
            // them from the RequestContext.
            rc.setAccountId(cinfo.getAccountid());
            rc.setTenantId(cinfo.getTenantid());
            List<QueueItem<E>> ls=storageQueue.dequeue();
            List<Object> rls=new ArrayList<>();
            Map<String,Object>rmap=new HashMap<>();
            for(QueueItem<E> qi:ls){
                Map<String,Object> message=(Map<String, Object>) qi.getValue();
                parse(rls,rmap,message);
                ConsumeExecutor.consume(message);
                // Ack comes after consume, so if consume throws, this item and the rest of the
                // batch stay unacknowledged and the exception leaves run().
                storageQueue.ack(qi.getMessageId());
            }
        }

    }
    private void parse(List<Object> rls,  Map<String,Object>rmap,Map<String,Object> message ){
        DestinationTransRule transRule = (DestinationTransRule) message.get("destination");
        DataSyncValue value = (DataSyncValue) message.get("datasyncvalue");
        String destination=transRule.getType().name();
        String region=transRule.getRegion();
        String mappingRule=transRule.getMappingrule();
        String entityNumber=value.getEntityNumber();
        String valuetype=value.getClass().getSimpleName();
        String key=destination+region+mappingRule+entityNumber+valuetype;
        rmap.get(key);
        if (!(value instanceof InsertDataSyncValue) && !(value instanceof UpdateDataSyncValue)
                && !(value instanceof DeleteDataSyncValue)) {
              rls.add(value);
        }
    }

}
