/*
 * Implements ESAccess on the Elasticsearch RestHighLevelClient, with one shared instance and
 * client per region. Writes go through applyRows. It lets the Mapper pre-filter the rows, then
 * converts inserts and updates into upserts and everything else into deletes. These are sent as
 * one batch through ESBatchStorage, and failed document ids are mapped back to the original row
 * keys before ApplyException is thrown. The query methods copy only the requested source fields
 * into string maps. Every IOException is wrapped in a KDException.
 */
package kd.bos.dts.impl.fulltext.access.highlevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.RowInfo;
import kd.bos.dts.exception.ApplyException;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.dts.storage.es.ESBatchStorage;
import kd.bos.dts.storage.es.ESQuery;
import kd.bos.elasticsearch.factory.ElasticSearchFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighLevelAccess implements ESAccess {
    private final static Logger logger = LoggerFactory.getLogger(HighLevelAccess.class);

    private String region;
    /**
     * Registry of one instance per region; concurrent map so get() can be called from several
     * threads.
     */
    private static Map<String, HighLevelAccess> instances = new ConcurrentHashMap<>();

    private RestHighLevelClient client;


    public HighLevelAccess(String region) {
        this.region = region;
        initClient();
    }

    private void initClient() {
        this.client = ElasticSearchFactory.getEsClient(this.region);
    }

    public static ESAccess get(String region) {
        // computeIfAbsent builds at most one instance per region key, and the constructor fetches
        // the region's client at that point.
        return instances.computeIfAbsent(region, i -> new HighLevelAccess(region));
    }


    @Override
    public boolean deleteIndex(String indexName) {
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        request.timeout(TimeValue.timeValueMinutes(5));
        request.masterNodeTimeout(TimeValue.timeValueMinutes(1));
        // Lenient options make missing or wildcard-unmatched indices not fail the request by
        // themselves.
        request.indicesOptions(IndicesOptions.lenientExpandOpen());
        try {
            AcknowledgedResponse deleteIndexResponse = client.indices().delete(request, RequestOptions.DEFAULT);
            return deleteIndexResponse.isAcknowledged();
        } catch (ElasticsearchException exception) {
            // A missing index is reported as false rather than an error; every other failure is
            // wrapped as ioError.
            if (exception.status() == RestStatus.NOT_FOUND) {
                logger.warn("HighLevelAccess not found deleteIndex: " + indexName);
                return false;
            }
            throw new KDException(exception, DtsErrorCode.ioError, "deleteIndex error");
        } catch (IOException exception) {
            throw new KDException(exception, DtsErrorCode.ioError, "deleteIndex error");
        }
    }

    @Override
    public void applyRows(String index, List<RowInfo> rows, String type, Mapper mapper) {
        // Try-with-resources closes the store and the trace span even when ApplyException is
        // thrown below.
        try (TraceSpan span = Tracer.create("ESWrite", "applyRows");
             ESBatchStorage store = ESBatchStorage.create(client)) {
            // The mapper may replace or drop rows; if none remain, no request is sent.
            rows = mapper.preHandle(rows);
            if (rows == null || rows.isEmpty()) {
                return;
            }
            //mapper转换，可能过滤掉部分数据，失败记录完全可更具Key构造。
            Map<String, String> keyMap = new HashMap<>(4);

            for (RowInfo row : rows) {
                String id = mapper.getKeyId(row);
                // Records Elasticsearch id to original row key, so failures reported by id can be
                // traced back to source rows.
                keyMap.put(id, String.valueOf(row.getKey()));
                // Only "insert" and "update", ignoring case, become upserts; any other row type is
                // queued as a delete.
                if (row.getType().equalsIgnoreCase("insert") || row.getType().equalsIgnoreCase("update")) {
                    Map map = mapper.convert2Es(row.getTable(), row);
                    // A row whose conversion yields no fields is skipped, but its key mapping is
                    // already recorded.
                    if (map.isEmpty()) {
                        continue;
                    }
                    store.addUpsertBatch(type, index, id, map);
                } else {
                    store.addDeleteBatch(type, index, id);
                }
            }

            // 执行和判断失败
            List<Object> failureIds = new ArrayList<>(1);
            // executeBatch fills failureIds with Elasticsearch ids and returns a failed item
            // response, or null when nothing failed.
            BulkItemResponse fialeRes = store.executeBatch(failureIds);
            if (fialeRes != null) {
                //转换成原始Id 错误上抛
                List<Object> rfailureIds = new ArrayList<>(1);
                // An id not found in keyMap becomes a null entry, so the list is non-empty
                // whenever any failure id was reported.
                failureIds.forEach(v -> rfailureIds.add(keyMap.get(v)));
                if (!rfailureIds.isEmpty()) {
                    throw new ApplyException(fialeRes.getFailureMessage(), rfailureIds);
                }
            }
        }

    }

    @Override
    @Deprecated
    public List<Map<String, String>> query(String index, String type, String[] fields, int from, int size) {
        // Kept for older callers: a null condition means match all.
        return query(index, type, fields, null, from, size);
    }

    @Override
    public List<Map<String, String>> query(String index, String type, String[] fields,QueryBuilder where, int from, int size) {
        SearchRequest req = new SearchRequest(index);
        SearchSourceBuilder builder = new SearchSourceBuilder();
        req.types(type);
        if(where!=null) {
            // from/size paging: from 20, size 10 returns hits 21 to 30, limited by the index's
            // max_result_window.
            builder.query(where).from(from).size(size);
        }else {
        	builder.query(QueryBuilders.matchAllQuery()).from(from).size(size);
        }
        req.source(builder);
        try {
            SearchResponse res = client.search(req, RequestOptions.DEFAULT);
            SearchHit[] hits = res.getHits().getHits();
            List<Map<String, String>> result = new ArrayList<>(4);
            for (SearchHit hit : hits) {
                Map<String, Object> source = hit.getSourceAsMap();
                Map<String, String> row = new HashMap<>(4);
                // Only requested fields that are present and non-null are copied, as toString(); a
                // hit with none of them still adds an empty map.
                for (String field : fields) {
                    Object v = source.get(field);
                    if (v != null) {
                        row.put(field, v.toString());
                    }
                }
                result.add(row);
            }
            return result;
        } catch (IOException e) {
            throw new KDException(e, DtsErrorCode.ioError, "HighLevelAccess.query error");
        }
    }

    @Override
    public List<Map<String, String>> querySearchAfter(String index, String type, String[] fields, QueryBuilder where, Object after, int size) {
        // Paging is by document _id order, so each call starts after the _id passed in and always
        // begins at offset 0.
        String sortField="_id";
        SearchRequest req = new SearchRequest(index);
        SearchSourceBuilder builder = new SearchSourceBuilder();
        req.types(type);
        if(where!=null) {
            builder.query(where).from(0).size(size);
        }else {
            builder.query(QueryBuilders.matchAllQuery()).from(0).size(size);
        }
        if(after==null){
            // With no after value, no search-after values are set, so the first page in _id order
            // is returned.
            builder.sort(sortField).searchAfter();
        }else{
            builder.sort(sortField).searchAfter(new Object[]{after});
        }
        req.source(builder);
        try {
            SearchResponse res = client.search(req, RequestOptions.DEFAULT);
            SearchHit[] hits = res.getHits().getHits();
            List<Map<String, String>> result = new ArrayList<>(4);
            for (SearchHit hit : hits) {
                Map<String, Object> source = hit.getSourceAsMap();
                Map<String, String> row = new HashMap<>(4);
                for (String field : fields) {
                    Object v = source.get(field);
                    if (v != null) {
                        row.put(field, v.toString());
                    }
                }
                // The hit's _id is added to each row so the caller can pass the last row's "_id"
                // as after for the next page.
                row.put(sortField,hit.getId());
                result.add(row);
            }
            return result;
        } catch (IOException e) {
            throw new KDException(e, DtsErrorCode.ioError, "HighLevelAccess.query error");
        }
    }

    @Override
    public long deleteByQuery(String index, String type, QueryBuilder filterQb) {
        DeleteByQueryRequest req = new DeleteByQueryRequest(index);
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Both clauses must match, so only documents of the given type that also pass the filter
        // are deleted.
        queryBuilder.must(QueryBuilders.typeQuery(type));
        queryBuilder.must(filterQb);
        // Refresh makes the deletions visible to searches right after the call returns.
        req.setQuery(queryBuilder).setRefresh(true).indices(index);
        BulkByScrollResponse res = null;
        try {
            res = client.deleteByQuery(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, DtsErrorCode.ioError, "deleteByQuery error");
        }
        return res.getDeleted();
    }

    @Override
    public boolean check() {
        try {
            GetAliasesRequest request = new GetAliasesRequest();
            // Listing aliases is a cheap round trip used as a liveness probe; the result only
            // feeds the log line.
            GetAliasesResponse getAliasesResponse = client.indices().getAlias(request, RequestOptions.DEFAULT);
            Map<String, Set<AliasMetaData>> map = getAliasesResponse.getAliases();
            Set<String> indices = map.keySet();
            logger.info(String.format("dts es livness check,get %s indices", indices.size()));
            return true;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.fulltextException);
        }
    }

    @Override
    public String getAddressStr() {
        Map<String, String> configMap = ElasticSearchFactory.getServerConfig(region);
        // Returns the "host" entry of the region's server configuration, or null if the config has
        // none.
        return configMap.get("host");
    }

    @Override
    public long queryCount(String index, String type, String whereCondition) {
        ESQuery esQuery = ESQuery.create(client, index, type);
        // Counting is delegated to ESQuery, which interprets the where condition string.
        return esQuery.queryCount(whereCondition);
    }

    @Override
    public void setMaxWindow(String index, int maxwindow) {
        UpdateSettingsRequest request = new UpdateSettingsRequest(index);
        // max_result_window caps from plus size for paged queries, so raising it allows deeper
        // query() pages on this index.
        request.settings(Settings.builder().put("max_result_window", maxwindow));
        try {
            client.indices().putSettings(request, RequestOptions.DEFAULT);
        } catch (Exception e) {
            // The original exception is not attached, so only the ioError code reaches the caller.
            throw new KDException(DtsErrorCode.ioError);
        }
    }

}
