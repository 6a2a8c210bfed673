/*
 * Reports data-sync status to Elasticsearch asynchronously. Each report method builds a flat map
 * of fields and adds the account and a timestamp on the calling thread. A dts_logtype value of
 * online, exception, initconfig or exception_init marks the kind of event. The map then goes onto
 * an AsyncOutput queue, which hands batches of maps to reportData. reportData writes each batch in
 * one bulk request through ESBatchStorage, so a report call returns before anything reaches the
 * index.
 */
package kd.bos.dts.log.reporter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.log.DateUtil;
import kd.bos.dts.log.DtsStatusReporter;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.log.StoreageHelper;
import kd.bos.dts.storage.es.ESBatchStorage;
import kd.bos.id.IDService;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.util.async.AsyncOutput;

import org.elasticsearch.action.bulk.BulkItemResponse;

public class DtsStatusESReporter implements DtsStatusReporter {
	/**
	 * Queued maps are delivered to reportData as a list; the second argument is passed to
	 * AsyncOutput.create as given.
	 */
	private AsyncOutput<Map<String, Object>> output = AsyncOutput.create("DtsStatusESReporter-async", 2, data -> reportData(data));

	public DtsStatusESReporter() {
		// Caps the queue at a total of 10000 entries.
		this.output.withMaxTotalQueueCount(10000);
	}

	@Override
	public void realtimeReport(long gid, DestinationRuleConfig config, String optype, int count, DtsStatusType statsType, long delayMs) {

		Map<String, Object> m = new HashMap<>(8);
		m.put("dts_gid", gid);
		// Reads the config and its rule directly, so neither may be null.
		filledDestinationConfig(config, m);
		filledStap(m);
		m.put("dts_count", count);
		m.put("dts_delay", delayMs);
		m.put("dts_optype", optype);
		m.put("dts_status", statsType.getName());
		m.put("dts_logtype", "online");

		// Here a failure to enqueue is logged rather than thrown to the caller.
		try {
			store(m);
		} catch (Exception e) {
			ExceptionLogger.error(DtsStatusESReporter.class, "DstStatusESReporter realtimeReport", e);
		}
	}

	private void store(Map<String, Object> m) {
		// Only enqueues the map; the write to the index happens later, on the AsyncOutput side.
		output.onEvent(m);
	}

	private Object reportData(List<Map<String, Object>> data) {

		// The storage is closed after the batch, which clears its pending request and its failure
		// state.
		try (ESBatchStorage storage = ESBatchStorage.create(StoreageHelper.getRestClient())) {

			// Every map gets a new id from IDService, so each report becomes its own document
			// under type doc.
			data.forEach(m -> storage.addUpsertBatch("doc", StoreageHelper.indexName, String.valueOf(IDService.get().genLongId()), m));

			// Passing null skips collecting failed ids; only the last failed item comes back, if
			// there is one, and its message is logged.
			BulkItemResponse response = storage.executeBatch(null);
			if (response != null && response.isFailed()) {
				ExceptionLogger.log(DtsStatusESReporter.class, "DstStatusESReporter reportData error:" + response.getFailureMessage());
			}

		}
		return null;
	}

	@Override
	public void realtimeExceptionReport(Exception e, long gid, DestinationRuleConfig config, String optype, int count, DtsStatusType statsType,
			long delayMs) {

		Map<String, Object> m = new HashMap<>(8);
		m.put("dts_gid", gid);
		filledDestinationConfig(config, m);
		filledStap(m);
		m.put("dts_count", count);
		m.put("dts_delay", delayMs);
		m.put("dts_optype", optype);
		m.put("dts_status", statsType.getName());
		// The full stack comes from ExceptionLogger.getFullStack, and no length limit is applied
		// to it here.
		m.put("dts_exception", ExceptionLogger.getFullStack(e));
		m.put("dts_logtype", "exception");
		store(m);

	}

	@Override
	public void confInitFoundReport(final List<String> configList, DtsStatusType statsType) {

		Map<String, Object> m = new HashMap<>(4);
		filledStap(m);
		m.put("dts_status", statsType.getName());
		m.put("found_configlist", configList.toString());
		m.put("dts_logtype", "initconfig");
		store(m);
	}

	@Override
	public void confInitReport(String optype, DtsStatusType statsType) {

		Map<String, Object> m = new HashMap<>(4);
		filledStap(m);
		m.put("dts_status", statsType.getName());
		m.put("dts_optype", optype);
		m.put("dts_logtype", "initconfig");

		try {
			store(m);
		} catch (Exception e) {
			ExceptionLogger.error(DtsStatusESReporter.class, "confInitReport error", e);
		}

	}

	@Override
	public void confInitReport(DestinationRuleConfig config, String optype, DtsStatusType statsType) {

		Map<String, Object> m = new HashMap<>(4);
		filledDestinationConfig(config, m);
		filledStap(m);
		m.put("dts_status", statsType.getName());
		m.put("dts_optype", optype);
		m.put("dts_logtype", "initconfig");
		store(m);
	}

	@Override
	public void confInitCountReport(DestinationRuleConfig config, String optype, DtsStatusType statsType, int total, String filterdesc) {

		Map<String, Object> m = new HashMap<>(4);
		filledDestinationConfig(config, m);
		filledStap(m);
		m.put("dts_status", statsType.getName());
		m.put("dts_optype", optype);
		m.put("dts_count", total);
		m.put("dts_description", filterdesc);
		m.put("dts_logtype", "initconfig");
		store(m);

	}

	@Override
	public void confInitReportError(Exception e, DestinationRuleConfig config) {

		Map<String, Object> m = new HashMap<>(4);
		filledDestinationConfig(config, m);
		filledStap(m);
		m.put("dts_status", DtsStatusType.CONFIG_INIT_EXCEPTION.getName());
		m.put("dts_exception", ExceptionLogger.getFullStack(e));
		m.put("dts_logtype", "exception_init");
		store(m);

	}

	@Override
	public void confInitCountReportError(Exception e, DestinationRuleConfig config, int count, String desc) {
		Map<String, Object> m = new HashMap<>(8);
		filledDestinationConfig(config, m);
		filledStap(m);
		// No dts_status is set for this event, unlike in confInitReportError.
		m.put("dts_exception", ExceptionLogger.getFullStack(e));
		m.put("dts_count", count);
		m.put("dts_description", desc);
		m.put("dts_logtype", "exception_init");
		store(m);

	}

	private String getAccountId() {
		// Reads the account from the current request context, which is why filledStap runs in the
		// report methods before the map is queued and not in reportData.
		return RequestContext.get().getAccountId();
	}

	private void filledStap(Map<String, Object> m) {
		// The timestamp is the current time plus 8 hours, as computed by DateUtil.addHours.
		m.put("dts_timestap", DateUtil.addHours(new Date(), 8));
		m.put("dts_account", getAccountId());
	}

	private void filledDestinationConfig(DestinationRuleConfig config, Map<String, Object> m) {
		// entity_number, destination_type, region and businesstype come from the config and its
		// DestinationTransRule.
		m.put("entity_number", config.getEntityNumber());
		DestinationTransRule rule = config.getRule();
		m.put("destination_type", rule.getType().getName());
		m.put("region", rule.getRegion());
		m.put("businesstype", rule.getBusinessType());
	}

}
