/*
 * Runs the stored retries. For each config id from storage it loads the config and its ids and
 * runs Retry.retry again. On success it resumes online sync and removes the entry.
 */
package kd.bos.dts.retry;

import java.util.List;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.orm.datasync.DestinationTransRule;

public class RetryService {

	public static void checkAndModify() {
		List<Long> configs = RetryStroage.get().queryRetryList();
		configs.forEach(v -> {
			List<Object> retryids = null;
			DestinationRuleConfig config = RetryStroage.get().getConfig(v);
			// An entry whose config no longer resolves is dropped. An entry with no ids is skipped
			// but kept.
			if (config == null) {
				RetryStroage.get().removeItem(v);
				return;
			}
			retryids = RetryStroage.get().queryRetryIds(v);
			if (retryids.size() == 0) {
				return;
			}
			try {
				try (DtsRetryContext context = DtsRetryContext.create(RetrySourceType.BACKGROUNDTASK)) {
					DestinationTransRule rule = config.getRule();
					String entityNumber = config.getEntityNumber();
					Retry.get().retry(rule, entityNumber, retryids);
					DtsSnapConfigDao.instance.resumeOnlineException(entityNumber, rule);
					// Removal comes last, so when retry or resume throws, the catch only reports
					// and the entry stays for the next run.
					RetryStroage.get().removeItem(v);
				}
			} catch (Exception e) {
				DtsStatusReporterFactory.get().confInitCountReportError(e, config, retryids.size(), "RetryService");
			}
		});
	}

}
