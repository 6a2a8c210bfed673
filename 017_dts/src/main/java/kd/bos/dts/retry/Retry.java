/*
 * Re-syncs chosen records to a destination by deleting them there and importing them again from
 * the source. send queues a retry request whose map keys RetryConsumer reads back. retry splits
 * the ids into batches of 1000 and passes each batch to subRetry, which deletes the rows at the
 * destination, queries the source by primary key and inserts the results. failedForRetryIds stores
 * ids that still fail and suspends online sync for the entity.
 */
package kd.bos.dts.retry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import kd.bos.dts.DtsMsgSender;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.OutputFactory;
import kd.bos.dts.OutputIUD;
import kd.bos.dts.RowInfo;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.init.QueryAndImport;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.query.QFilter;

public class Retry {

	private static final String ALLFILTER = "*";

	private static class RetryServiceHandler {
		private static final Retry instance = new Retry();
	}

	public static Retry get() {
		return RetryServiceHandler.instance;
	}

	public void send(DestinationTransRule destRule, String entityNumber, List<Object> ids) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("destination", destRule);
		m.put("entityNumber", entityNumber);
		m.put("ids", ids);
		DtsMsgSender.send("dts", "kd.bos.service.dts.sync_data_retry_queue", m);
	}

	public void retry(DestinationTransRule destRule, String entityNumber, List<Object> ids) {
		final int batchSize = 1000;
		if (ids.size() <= batchSize) {
			subRetry(destRule, entityNumber, ids, batchSize);
		} else {
			List<Object> subids = new ArrayList<Object>();
			// With 2500 ids, the list fills to 1000 and is flushed when the 1001st and 2001st ids
			// arrive. The last 500 go out after the loop. The same list is cleared and reused
			// after each flush.
			ids.forEach(v -> {
				if (subids.size() < batchSize) {
					subids.add(v);
				} else {
					subRetry(destRule, entityNumber, subids, batchSize);
					subids.clear();
					subids.add(v);
				}
			});
			if (!subids.isEmpty()) {
				subRetry(destRule, entityNumber, subids, batchSize);
			}
		}

	}

	private void subRetry(DestinationTransRule destRule, String entityNumber, List<Object> ids, final int batchSize) {
		// The delete goes out before the import, so each retried id is removed at the destination
		// and then inserted again.
		delete(destRule, entityNumber, ids, batchSize);
		String pkName = DtsUtils.getEntityPKName(entityNumber);
		QFilter filter = new QFilter(pkName, "in", ids);
		QFilter[] filters = new QFilter[1];
		filters[0] = filter;
		SyncConfigInfo scinfo = new SyncConfigInfo();
		scinfo.setEntitynumber(entityNumber);
		scinfo.setConfiggedEntityfields(ALLFILTER);
		OutputIUD outputiud = OutputFactory.getOutputterIUD(destRule);
		Consumer<List<RowInfo>> consumer = data -> {
			outputiud.insertTrans(data);
		};
		// Pauses 5,000,000 ns, which is 5 ms, between the delete and the import.
		LockSupport.parkNanos(5000000);
		QueryAndImport.get().importData(destRule, scinfo,
				batchSize, consumer, filters);
	}

	public void delete(DestinationTransRule destRule, String entityNumber, List<Object> ids, final int batchSize) {
		final String deleteType = OperationType.DELETE.getName();
		List<RowInfo> rows = new ArrayList<RowInfo>(4);
		String tableName = DtsUtils.getTableNameByEntityNumber(entityNumber);
		OutputIUD outputiud = OutputFactory.getOutputterIUD(destRule);
		for (Object id : ids) {
			RowInfo r = new RowInfo();
			r.setType(deleteType);
			r.setKey(id);
			r.setTable(tableName);
			r.setEntityNumber(entityNumber);
			rows.add(r);
			// A flush fires only once the list passes batchSize, so it carries batchSize+1 rows.
			// retry passes at most 1000 ids per call, so this flush never fires from there, and
			// the single flush after the loop sends them all.
			if (rows.size() > batchSize) {
				outputiud.deleteTrans(rows);
				rows.clear();
			}
		}
		if (rows.size() > 0) {
			outputiud.deleteTrans(rows);
		}

	}

	public void failedForRetryIds(DestinationTransRule destination, String entityNumber, List<Object> ids) {
		RetryStroage.get().store(destination, entityNumber, ids);
		DtsSnapConfigDao.instance.suspendOnlineException(entityNumber, destination);
	}
}
