/*
 * Collects Elasticsearch upserts and deletes into a BulkRequest and sends them through a
 * RestHighLevelClient. Callers create an instance, add requests, call executeBatch to send what
 * remains, and then close it. check also sends the batch early when it grows large. Failed item
 * ids and the last failed item are kept across all sends until close.
 */
package kd.bos.dts.storage.es;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;

public class ESBatchStorage implements Closeable {
	private RestHighLevelClient client;
	private static final String RETRY_ON_CONFLICT_KEY = "dts.fulltext.retryonconflict";

	private BulkRequest req = null;
	private BulkItemResponse lastFailureRes = null;
	// 失败的唯一标识
	private List<Object> failureIds = new ArrayList<>(0);

	private ESBatchStorage(RestHighLevelClient client) {
		this.client = client;
	}

	public static ESBatchStorage create(RestHighLevelClient client) {
		return new ESBatchStorage(client);
	}

	public void addUpsertBatch(String estype, String index, String id, Map<?, ?> map) {
		check();

		// The same IndexRequest serves as both upsert and doc, so a missing document is created
		// from the map and an existing one has the map's fields merged in.
		IndexRequest indexRequest = new IndexRequest(index, estype, id).source(map);
		UpdateRequest updateRequest = new UpdateRequest(index, estype, id).upsert(indexRequest);
		updateRequest.doc(indexRequest);
		// Conflict retries come from the system property and default to 5; a non-numeric value
		// throws NumberFormatException here.
		updateRequest.retryOnConflict(Integer.parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5")));
		req.add(updateRequest);
	}

	public void addDeleteBatch(String estype, String index, String id) {
		check();
		DeleteRequest deleteRequest = new DeleteRequest(index, estype, id);
		req.add(deleteRequest);
	}

	public BulkItemResponse executeBatch(List<Object> failureIds) {

		if (req != null && req.numberOfActions() > 0) {
			BulkItemResponse fialeRes = executeBulk(req);
			if (fialeRes != null) {
				lastFailureRes = fialeRes;
			}
		}

		// The caller's list may be null; otherwise the failed ids from every send since close are
		// appended to it.
		if (failureIds != null) {
			failureIds.addAll(this.failureIds);
		}

		// This can report an earlier send's failure even if this send succeeded, because a failure
		// from a flush in check stays here until close.
		return lastFailureRes;
	}

	private void check() {

		if (req == null) {
			req = createBulkRequest();
		}

		// flush once the pending batch exceeds 2 MB
		if (req.estimatedSizeInBytes() > 2097152L) {
			// The flush happens before the new request is added, so the incoming request goes into
			// the fresh batch.
			BulkItemResponse fialeRes = executeBulk(req);
			if (fialeRes != null) {
				lastFailureRes = fialeRes;
			}
			req = createBulkRequest();
		}
	}

	private BulkRequest createBulkRequest() {
		BulkRequest req = new BulkRequest();
		// IMMEDIATE makes Elasticsearch refresh after the bulk, so the writes can be searched as
		// soon as it returns.
		req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		return req;
	}

	private BulkItemResponse executeBulk(BulkRequest req) {
		BulkItemResponse lastFailureRes = null;
		try {
			BulkResponse res = client.bulk(req, RequestOptions.DEFAULT);

			if (res.hasFailures()) {
				for (BulkItemResponse resp : res.getItems()) {
					if (resp.isFailed()) {
						// When several items fail, only the last one in response order is
						// returned, but every failed id is recorded.
						lastFailureRes = resp;
						resp.getFailureMessage();
						failureIds.add(resp.getId());
					}
				}
			}
			return lastFailureRes;
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.storageIO, "HighLevelAccess.applyRows error");
		}
	}

	@Override
	public void close() {
		// Only resets the batch state and does not close the client; the instance can take new
		// requests afterwards because check recreates the request.
		req = null;
		failureIds.clear();
		lastFailureRes = null;
	}
}
