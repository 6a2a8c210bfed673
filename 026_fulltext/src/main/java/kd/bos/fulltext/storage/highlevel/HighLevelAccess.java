/*
 * Static helpers that turn index, mapping, write, delete and search calls into Elasticsearch
 * high-level REST client requests. Every method takes the client as its first argument, so the
 * class keeps no state between calls. Each IOException from the client is rethrown as a
 * KDException with the fulltext error code, and an unacknowledged admin call or a refresh with
 * failed shards raises the same exception. Writes go out as bulk upserts or a scripted
 * update-by-query, and deletes as delete-by-query. Reads use a paged search, a paged search with
 * highlighting, a scroll that gathers every hit, or a size-zero search that only counts.
 */
package kd.bos.fulltext.storage.highlevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.SortOrder;

public class HighLevelAccess {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private HighLevelAccess() {
	}

	/**
	 * Seconds, passed through TimeValue.timeValueSeconds, so admin, write and delete requests wait
	 * up to ten minutes; searches and refresh do not set it.
	 */
	private static final int defaultSocketTimeOut = 600;

	/**
	 * System property read on every batchSave call; it gives the retry-on-conflict count and
	 * defaults to 5.
	 */
	private static final String RETRY_ON_CONFLICT_KEY = "fulltext.retryonconflict";

	public static RestHighLevelClient createRestHighLevelClient(String region) {
		return ElasticSearchFactory.getEsClient(region);
	}

	/**
	 * Sends a GetIndexRequest and returns the cluster's yes/no answer.
	 */
	public static boolean isIndexExist(RestHighLevelClient client, String index) {
		GetIndexRequest req = new GetIndexRequest(index);
		req.setTimeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));
		try {
			return client.indices().exists(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
	}

	public static void createIndex(RestHighLevelClient client, String index, Map<String, Integer> settings) {
		CreateIndexRequest req = new CreateIndexRequest(index);
		req.setTimeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));
		try {
			// The settings map is attached to the create request, so shard and replica counts are
			// fixed at creation.
			client.indices().create(req.settings(settings), RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
	}

	/**
	 * Puts a JSON mapping for one type and throws if the master does not acknowledge it.
	 */
	public static void createIndexMapping(RestHighLevelClient client, String index, String type, String fieldsMapping) {
		PutMappingRequest req = new PutMappingRequest(index);
		req.type(type);
		req.timeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));
		req.source(fieldsMapping, XContentType.JSON);
		AcknowledgedResponse res = null;
		try {
			res = client.indices().putMapping(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
		// res cannot be null here because the catch block always rethrows.
		if (!res.isAcknowledged()) {
			throw new KDException(BosErrorCode.fulltextException, "Failed to create index:" + index + res.toString());
		}
	}

	/**
	 * Applies settings to existing indices and throws if the change is not acknowledged.
	 */
	public static void updateIndexSettings(RestHighLevelClient client, String[] indexs,
			Map<String, Integer> indexSettings) {
		String shardsNum = "number_of_shards";
		// Elasticsearch rejects a shard count change on an open index, so the key is dropped; this
		// mutates the caller's map, and later users of it no longer see the key.
		if (indexSettings.containsKey(shardsNum)) {
			indexSettings.remove(shardsNum);
		}
		UpdateSettingsRequest req = new UpdateSettingsRequest(indexs);
		req.timeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));
		req.settings(indexSettings);
		AcknowledgedResponse res = null;
		try {
			res = client.indices().putSettings(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
		if (!res.isAcknowledged()) {
			throw new KDException(BosErrorCode.fulltextException, "failed to update indexs settings:" + res.toString());
		}
	}

	/**
	 * Sends all maps as one bulk of upserts and returns only the failed item responses. An empty
	 * list returns at once without contacting the cluster.
	 */
	public static List<BulkItemResponse> batchSave(RestHighLevelClient client, String index, String type,
			List<Map<String, Object>> listMap) {
		if (listMap.isEmpty()) {
			return new ArrayList<>();
		}
		BulkRequest req = new BulkRequest();
		req.timeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));
		// IMMEDIATE refresh makes the written documents searchable as soon as the bulk call
		// returns.
		req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
		Object id;
		for (Map<String, Object> map : listMap) {
			// The id is taken out of the map so it is not stored as a source field; a map without
			// "_id" gets the id string "null".
			id = map.get("_id");
			map.remove("_id", id);
			IndexRequest indexRequest = new IndexRequest(index, type, String.valueOf(id)).source(map);
			// The same source serves as the partial doc for an existing document and as the upsert
			// when none exists, so fields merge into an existing document rather than replacing
			// it.
			UpdateRequest updateRequest = new UpdateRequest(index, type, String.valueOf(id)).upsert(indexRequest);
			updateRequest.doc(indexRequest);
			// Parsed per item; a non-numeric property value throws NumberFormatException before
			// anything is sent.
			updateRequest.retryOnConflict(Integer.parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5")));
			req.add(updateRequest);
		}
		BulkResponse res = null;
		try {
			res = client.bulk(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
		List<BulkItemResponse> failureRes = new ArrayList<>();
		// Items are scanned only when the bulk reports a failure, so a clean bulk returns an empty
		// list.
		if (res.hasFailures()) {
			for (BulkItemResponse resp : res.getItems()) {
				if (resp.isFailed()) {
					failureRes.add(resp);
				}
			}
		}
		return failureRes;
	}

	/**
	 * Sets fields on every matching document with an inline painless script and returns how many
	 * documents were updated.
	 */
	public static long updateByQuery(RestHighLevelClient client, String index, String type, QueryBuilder filterQb,
			Map<String, Object> updateData) {
		UpdateByQueryRequest req = new UpdateByQueryRequest(index);
		req.setTimeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		// The type clause is always applied; a null filter therefore updates every document of
		// that type.
		queryBuilder.must(QueryBuilders.typeQuery(type));
		if (filterQb != null) {
			queryBuilder.must(filterQb);
		}
		req.setQuery(queryBuilder);
		// 构建动态脚本更新
		int upFlag = 0;
		// Builds one assignment per key, joined by ";" with none after the last; keys a and b give
		// "ctx._source.a = params.a;ctx._source.b = params.b". The same map is passed as script
		// params, so each key resolves to its own value, and a null value sets the field to null.
		int upSize = updateData.size();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : updateData.entrySet()) {
			++upFlag;
			String key = entry.getKey();
			sb.append("ctx._source.").append(key).append(" = params.").append(key);
			if (upFlag < upSize) {
				sb.append(";");
			}
		}
		// setRefresh(true) makes the updated documents searchable when the call returns.
		req.setScript(new Script(ScriptType.INLINE, "painless", sb.toString(), updateData)).setRefresh(true)
				.indices(index);
		BulkByScrollResponse res;
		try {
			res = client.updateByQuery(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
		return res.getUpdated();
	}

	/**
	 * Deletes matching documents of the type, refreshes the index and returns the number deleted;
	 * the filter is added as a must clause without a null check.
	 */
	public static long deleteByQuery(RestHighLevelClient client, String index, String type, QueryBuilder filterQb) {
		DeleteByQueryRequest req = new DeleteByQueryRequest(index);
		req.setTimeout(TimeValue.timeValueSeconds(defaultSocketTimeOut));
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		queryBuilder.must(QueryBuilders.typeQuery(type));
		queryBuilder.must(filterQb);
		req.setQuery(queryBuilder).setRefresh(true).indices(index);
		BulkByScrollResponse res = null;
		try {
			res = client.deleteByQuery(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}
		return res.getDeleted();
	}

	/**
	 * Forces a refresh and throws if any shard failed; the KDException thrown inside the try is
	 * not an IOException, so it passes through the catch.
	 */
	public static void refreshIndex(RestHighLevelClient client, String index) {
		RefreshRequest req = new RefreshRequest(index);
		try {
			RefreshResponse refreshResponse = client.indices().refresh(req, RequestOptions.DEFAULT);
			if (refreshResponse.getFailedShards() > 0) {
				throw new KDException(BosErrorCode.fulltextException, "refresh failed:" + refreshResponse.toString());
			}
		} catch (IOException e) {
			throw new KDException(BosErrorCode.fulltextException, e);
		}
	}

	/**
	 * Returns the source of every document of the type, held in memory at once.
	 */
	public static List<Map<String, Object>> queryAll(RestHighLevelClient client, String indexName, String typeName) {
		SearchRequest req = new SearchRequest(indexName);
		SearchSourceBuilder builder = new SearchSourceBuilder();
		req.types(typeName);
		// The hits are read a page at a time through a scroll, so every document comes back.
		builder.query(QueryBuilders.matchAllQuery());
		req.source(builder);
		// Keeps the scroll context alive for one minute between page fetches.
		req.scroll(TimeValue.timeValueMinutes(1));
		SearchResponse res = null;
		try {
			res = client.search(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.fulltextException, e);
		}
		SearchHit[] hits = res.getHits().getHits();
		List<Map<String, Object>> result = new ArrayList<>(16);
		try {
			// An empty page marks the end of the scroll.
			while (hits.length > 0) {
				for (SearchHit hit : hits) {
					result.add(hit.getSourceAsMap());
				}
				// Each scroll call uses the latest scroll id and renews the one-minute keep-alive.
				res = client.scroll(new SearchScrollRequest(res.getScrollId()).scroll(req.scroll()), RequestOptions.DEFAULT);
				hits = res.getHits().getHits();
			}
			// Releases the server-side scroll context once all pages are read.
			ClearScrollRequest clear = new ClearScrollRequest();
			clear.addScrollId(res.getScrollId());
			client.clearScroll(clear, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.fulltextException, e);
		}
		return result;
	}

	/**
	 * Runs one page of a search, from start with up to size hits, fetching only selectFields, and
	 * returns each hit's source map.
	 */
	public static List<Map<String, Object>> query(RestHighLevelClient client, String index, String type,
			String[] selectFields, QueryBuilder filterQb, Map<String, SortOrder> sortFieldMap, boolean score, int start,
			int size) {
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		isNeedScore(score, queryBuilder, filterQb);
		SearchRequest req = new SearchRequest(index);
		req.types(type);
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		sourceBuilder.query(queryBuilder).from(start).size(size).fetchSource(selectFields, null);
		sort(sortFieldMap, sourceBuilder);
		req.source(sourceBuilder);
		SearchResponse searchResponse = null;
		try {
			searchResponse = client.search(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.fulltextException, e);
		}
		SearchHit[] hits = searchResponse.getHits().getHits();
		List<Map<String, Object>> result = new ArrayList<>(16);
		for (SearchHit hit : hits) {
			result.add(hit.getSourceAsMap());
		}
		return result;
	}

	/**
	 * Adds sorts in the map's iteration order, which is why callers pass a LinkedHashMap; a null
	 * or empty map leaves the default relevance order.
	 */
	private static void sort(Map<String, SortOrder> sortFieldMap, SearchSourceBuilder builder) {
		if (sortFieldMap != null && !sortFieldMap.isEmpty()) {
			for (Map.Entry<String, SortOrder> entry : sortFieldMap.entrySet()) {
				builder.sort(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * With score true the filter is a must clause and affects relevance scores; otherwise it runs
	 * in filter context, which skips scoring.
	 */
	private static void isNeedScore(boolean score, BoolQueryBuilder queryBuilder, QueryBuilder filterQb) {
		if (score) {
			queryBuilder.must(filterQb);
		} else {
			queryBuilder.filter(filterQb);
		}
	}

	/**
	 * Same paged search as query, plus highlighting on the selected fields with the given tags.
	 */
	public static List<Map<String, Object>> queryHighLight(RestHighLevelClient client, String index, String type,
			String[] selectFields, QueryBuilder filterQB, Map<String, SortOrder> sortFieldMap, boolean score,
			String preTag, String postTag, int start, int size) {
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		isNeedScore(score, queryBuilder, filterQB);
		SearchRequest req = new SearchRequest(index);
		req.types(type);
		SearchSourceBuilder ssb = new SearchSourceBuilder();
		ssb.query(queryBuilder).from(start).size(size).fetchSource(selectFields, null);
		sort(sortFieldMap, ssb);
		List<String> highLightFields = highLighMatch(selectFields, preTag, postTag, ssb);
		req.source(ssb);
		SearchResponse searchResponse = null;
		try {
			searchResponse = client.search(req, RequestOptions.DEFAULT);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.fulltextException, e);
		}
		return queryResult(type, highLightFields, searchResponse);
	}

	/**
	 * For each hit, each highlighted field's fragments are joined with no separator and overwrite
	 * that field's source value; fragments "x<em>a</em>" and "<em>a</em>y" become
	 * "x<em>a</em><em>a</em>y". Fields without a highlight keep their source value.
	 */
	private static List<Map<String, Object>> queryResult(String type, List<String> highLightFields,
			SearchResponse searchResponse) {
		SearchHit[] hits = searchResponse.getHits().getHits();
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(16);
		for (SearchHit hit : hits) {
			Map<String, Object> source = hit.getSourceAsMap();
			Map<String, HighlightField> highlightFields = hit.getHighlightFields();
			for (String field : highLightFields) {
				HighlightField fieldHighlight = highlightFields.get(field);
				if (fieldHighlight != null) {
					Text[] fragments = fieldHighlight.fragments();
					StringBuilder highlightedText = new StringBuilder();
					for (Text text : fragments) {
						highlightedText.append(text.toString());
					}
					source.put(field, highlightedText.toString());
				}
			}
			result.add(source);
		}
		return result;
	}

	private static List<String> highLighMatch(String[] selectFields, String preTag, String postTag,
			SearchSourceBuilder ssb) {
		List<String> highLightFields = new ArrayList<String>();
		for (String field : selectFields) {
			// The entityname and pkid fields are matched case-insensitively and left out of
			// highlighting, so their values stay as stored.
			if(!field.equalsIgnoreCase("entityname") && !field.equalsIgnoreCase("pkid")) {
				highLightFields.add(field);
			}
		}
		HighlightBuilder hb = new HighlightBuilder();
		hb.preTags(preTag).postTags(postTag);
		for (String field : highLightFields) {
			hb.field(field);
		}
		ssb.highlighter(hb);
		return highLightFields;
	}

	/**
	 * Counts matching documents with a filter-context query and size 0, so no hits are fetched and
	 * only the total is read.
	 */
	public static long getCount(RestHighLevelClient client, String index, String type, QueryBuilder filterQb) {
		BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
		queryBuilder.filter(filterQb);
		SearchRequest req = new SearchRequest(index);
		req.types(type);
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		sourceBuilder.query(queryBuilder).size(0);
		req.source(sourceBuilder);
		try {
			SearchResponse searchResponse = client.search(req, RequestOptions.DEFAULT);
			return searchResponse.getHits().getTotalHits();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.fulltextException);
		}

	}

}
