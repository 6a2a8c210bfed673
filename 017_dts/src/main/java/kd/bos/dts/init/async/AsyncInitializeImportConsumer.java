/*
 * Consumes one batch message of an asynchronous initial import. It rewrites the batch's rows
 * through Retry and acks on success. On failure it logs, hands the ids to the retry failure path
 * and discards the message.
 */
package kd.bos.dts.init.async;

import java.util.List;
import java.util.Map;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.latch.BatchLatchFactory;
import kd.bos.dts.retry.Retry;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * Imports one batch of an asynchronous initial import ({"destination", "entityNumber", "ids"}): the
 * rows are written again from the source; the config key's batch latch counts the batch done.
 */
public class AsyncInitializeImportConsumer implements MessageConsumer {

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> m = (Map<String, Object>) message;
        DestinationTransRule rule = (DestinationTransRule) m.get("destination");
        String entityNumber = (String) m.get("entityNumber");
        List<Object> ids = (List<Object>) m.get("ids");
        try {
            // Any exception from the rewrite skips the ack and goes to the catch.
            Retry.get().retry(rule, entityNumber, ids);
            acker.ack(messageId);
        } catch (Exception e) {
            ExceptionLogger.error(AsyncInitializeImportConsumer.class, "dts async import error " + entityNumber, e);
            // The failed ids go to the retry path, and the message is discarded rather than acked.
            Retry.get().failedForRetryIds(rule, entityNumber, ids);
            acker.discard(messageId);
        } finally {
            // Runs on success and failure alike, so a config change awaiting zero is released once
            // every batch has ended. The key must equal the one the import added its batches
            // under; otherwise a new latch is counted down and the awaited one never reaches zero.
            BatchLatchFactory.get(DtsUtils.getEntitySplitKey(entityNumber, rule.getType().getName(), rule.getRegion(),
                    rule.getMappingrule())).countDown();
        }
    }
}
