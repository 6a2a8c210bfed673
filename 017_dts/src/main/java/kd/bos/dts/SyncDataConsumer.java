/*
 * Handles one sync message from the queue: it unpacks the operation type, destination rule and
 * sync value from the message map, hands the map to the configured consumer, and reports the
 * outcome with the time elapsed since the value's timestamp. On failure it writes an op log entry
 * and an exception report, then either discards or denies the message depending on whether it is a
 * redelivery.
 */
package kd.bos.dts;

import java.util.Map;

import kd.bos.dts.consume.Consumer;
import kd.bos.dts.consume.ConsumerFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.ksql.DataSqlSyncValue;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.oplog.Oplog;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;

/**
 * 数据消息消费 默认实现。
 *
 */
public class SyncDataConsumer implements MessageConsumer {

	private Consumer consumer = ConsumerFactory.getConsumer();

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		Map<String, Object> msg = (Map<String, Object>) message;
		final String type = (String) msg.get("optype");
		final DestinationTransRule transRule = (DestinationTransRule) msg.get("destination");
		final DataSyncValue value = (DataSyncValue) msg.get("datasyncvalue");
		// Built before the try, so a failure here escapes without acking or denying.
		DestinationRuleConfig entityRuleConfig = DestinationRuleConfig.get(value.getEntityNumber(), transRule);
		try {
			consumer.consum(msg);
			DtsStatusReporterFactory.get().realtimeReport(value.getGid(), entityRuleConfig, (value instanceof DataSqlSyncValue ? "Sql " : "") + type, value.getCount(), DtsStatusType.DATA_SYNCED, System.currentTimeMillis() - value.getTimestap());
		} catch (Exception e) {
			// op log
			Oplog.get().error(transRule.getType().getName() + "-" + transRule.getRegion(), type, value.getEntityNumber(), 0, ExceptionLogger.getStack(e));
			DtsStatusReporterFactory.get().realtimeExceptionReport(e, value.getGid(), entityRuleConfig,type, value.getCount(), DtsStatusType.DATA_SYNCED_EXCEPTION, System.currentTimeMillis() - value.getTimestap());
			// A redelivered message is discarded and logged rather than denied again; a first
			// failure is denied.
			if (resend) {
				acker.discard(messageId);
				ExceptionLogger.error(this.getClass(), "dtsmessage consumer error", e);
			} else {
				acker.deny(messageId);
			}
		}
	}
}
