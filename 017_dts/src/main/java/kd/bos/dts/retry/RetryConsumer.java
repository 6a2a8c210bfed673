/*
 * Consumes the retry messages queued by Retry.send. It reads the destination rule, entity number
 * and ids from the message map, waits until the matching split key is no longer initializing, then
 * runs Retry.retry again. On failure it logs, reports the error and hands the ids back to storage
 * with online sync suspended.
 */
package kd.bos.dts.retry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dts.DtsUtils;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.oplog.Oplog;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.DestinationTransRule;

public class RetryConsumer implements MessageConsumer {

	@SuppressWarnings("unchecked")
	@Override
	public void onMessage(Object msg, String messageId, boolean redelivered, MessageAcker acker) {

		Map<String, Object> m = (Map<String, Object>) msg;
		String entityNumber = (String) m.get("entityNumber");
		List<Object> ids = (List<Object>) m.get("ids");

		DestinationTransRule destRule = (DestinationTransRule) m.get("destination");
		// wait while entitynumber+destinationtype+region+mappingrule is initializing
		String ckey = DtsUtils.getEntitySplitKey(entityNumber, destRule.getType().getName(), destRule.getRegion(),destRule.getMappingrule());
		GidCaution caution = GidCautionFactory.get(ckey);
		// Polls once a second with no limit, so this thread stays on the message until
		// initialization ends.
		while (caution.isInitializing()) {
			LockSupport.parkNanos(1000000000);
		}
		try {
			try (DtsRetryContext context = DtsRetryContext.create(RetrySourceType.ASYNCSENDED)) {
				Retry.get().retry(destRule, entityNumber, ids);
			}
		} catch (Exception e) {
			// 清除中断标记
			Thread.interrupted();
			// The count is logged as 0, and the optype "retry insert" is stored with the title
			// "retry insert error".
			Oplog.get().error(destRule.getType().getName() + "-" + destRule.getRegion(), "retry insert", entityNumber,
					0, ExceptionLogger.getStack(e));
			DestinationRuleConfig entityRuleConfig = DestinationRuleConfig.get(entityNumber, destRule);
			DtsStatusReporterFactory.get().confInitCountReportError(e, entityRuleConfig, ids.size(), "retry insert");
			// 重试出错后，再次进行存储
			Retry.get().failedForRetryIds(destRule, entityNumber, ids);
		}
	}
}
