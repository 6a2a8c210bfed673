/*
 * Wraps a Elasticsearch transport Client in static helpers for three jobs: building a sniffing
 * client, administering indices (existence check, creation, settings and mapping updates, refresh
 * plus flush), and reading and writing documents (bulk upserts, update and delete by query, paged,
 * scrolled, highlighted and count searches). Each helper takes the Client as its first argument
 * and keeps no state of its own apart from two system property names. Every call blocks on get()
 * or actionGet() until the cluster answers. Failures these methods detect themselves are raised as
 * KDException with the fulltextException code.
 */
package kd.bos.fulltext.storage.transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;

import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.flush.FlushRequest;
import org.elasticsearch.action.admin.indices.flush.FlushResponse;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.elasticsearch.index.reindex.UpdateByQueryAction;
import org.elasticsearch.index.reindex.UpdateByQueryRequestBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

/**
 * @description: es transport client 访问
 */
public class TransportAccess {
    /**
     * Serves as both the system property that is read and the client setting key it is copied
     * into, with a default of 16 worker threads.
     */
    private static final String WORKCOUNT = "transport.netty.worker_count";
    /**
     * System property for how many times a bulk upsert retries on a version conflict; it defaults
     * to 5 and is read again on every batchSave call.
     */
    private static final String RETRYONCONFLICT = "fulltext.retryonconflict";

    /**
     * 获取TransportClient
     */
    public static Client getTransPortClient(String ip, int port, String clusterName) {
        try {
            // This is a process-wide property, set before the PreBuiltTransportClient is built so
            // the flag is in place when its Netty transport starts.
            System.setProperty("es.set.netty.runtime.available.processors", "false");
            // A non-numeric property value throws NumberFormatException here, which the outer
            // catch turns into a KDException.
            int workCount = Integer.parseInt(System.getProperty(WORKCOUNT, "16"));
            // With sniffing on, the client learns the cluster's other nodes from the single
            // address given below.
            Settings esSettings = Settings.builder().put("cluster.name", clusterName)
                    .put("client.transport.sniff", true).put(WORKCOUNT, workCount).build();
            PreBuiltTransportClient client = new PreBuiltTransportClient(esSettings);
            // If the address can't be resolved or added, for example getByName throws
            // UnknownHostException, the half-built client is closed before rethrowing, so its
            // threads don't outlive the failed call.
            try {
                TransportAddress address = new TransportAddress(InetAddress.getByName(ip), port);
                client.addTransportAddress(address);
            } catch (Exception e) {
                client.close();
                throw e;
            }
            return client;
        } catch (Exception e) {
            // Every failure, including bad settings, ends up here with the full stack trace
            // embedded in the message.
            throw new KDException(BosErrorCode.fulltextException,
                    "failed to get connection:" + CommonUtil.getStackTrace(e));
        }
    }

    /**
     * 判断索引是否存在
     */
    public static boolean existIndex(Client client, String index) {
        IndicesExistsRequest request = new IndicesExistsRequest(index);
        // Blocks until the cluster answers.
        IndicesExistsResponse response = client.admin().indices().exists(request).actionGet();
        return response.isExists();
    }

    /**
     * 通过client 创建索引
     */
    public static void createIndex(Client client, String index, Map<String, Integer> settingMap) {
        Settings.Builder settingsBuilder = Settings.builder();
        // Each entry becomes one index setting, for example {"number_of_shards": 3,
        // "number_of_replicas": 1}; an empty map creates the index with cluster defaults.
        for (Map.Entry<String, Integer> entry : settingMap.entrySet()) {
            settingsBuilder.put(entry.getKey(), entry.getValue());
        }
        Settings esSettings = settingsBuilder.build();
        CreateIndexResponse indexResponse = client.admin().indices().prepareCreate(index).setSettings(esSettings).get();
        // Throws when the master does not acknowledge the creation.
        if (!indexResponse.isAcknowledged()) {
            throw new KDException(BosErrorCode.fulltextException, "Failed to create index:" + index + indexResponse.toString());
        }
    }

    /**
     * @param settingMap 索引设置
     * @description 更新索引设置，分片数不可更新
     */
    public static void updateIndexSettings(Client client, String[] indexs, Map<String, Integer> settingMap) {
        // Shard count can't change on an existing index, so the key is removed from the caller's
        // own map, which must therefore be mutable.
        if (settingMap.containsKey("number_of_shards")) {
            settingMap.remove("number_of_shards");
        }
        Settings.Builder settingsBuilder = Settings.builder();
        for (Map.Entry<String, Integer> entry : settingMap.entrySet()) {
            settingsBuilder.put(entry.getKey(), entry.getValue());
        }
        Settings esSettings = settingsBuilder.build();
        UpdateSettingsRequest upSettingRequest = new UpdateSettingsRequest(esSettings, indexs);
        try {
            AcknowledgedResponse response = client.admin().indices().updateSettings(upSettingRequest).get();
            // This KDException is not an InterruptedException or ExecutionException, so the catch
            // below lets it pass unchanged.
            if (!response.isAcknowledged()) {
                throw new KDException(BosErrorCode.fulltextException, "failed to update indexs settings:" + response.toString());
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new KDException(e, BosErrorCode.fulltextException);
        }
    }

    /**
     * 为索引添加字段
     */
    public static void addFieldIndex(Client client, String index, String type, String fieldsMapping) {
        // fieldsMapping is a JSON mapping body for the given type; it is sent as-is.
        AcknowledgedResponse response = client.admin().indices().preparePutMapping(index).setType(type).setSource(fieldsMapping, XContentType.JSON).get();
        if (!response.isAcknowledged()) {
            throw new KDException(BosErrorCode.fulltextException, "add field index failed:" + response.toString());
        }
    }


    /**
     * 添加es文档
     */
    public static void save(Client client, String index, String typeName, Map<String, Object> map) {
        // Wraps the one document in a list and reuses batchSave, so the map must carry its id
        // under "_id".
        List<Map<String, Object>> listMap = new ArrayList<>();
        listMap.add(map);
        batchSave(client, index, typeName, listMap);
    }


    /**
     * @return 失败的条目
     * @description 批量添加或者更新
     */
    public static List<BulkItemResponse> batchSave(Client client, String index, String typeName, List<Map<String, Object>> listMap) {
        // An empty list returns an empty failure list without sending any request.
        if (listMap.isEmpty()) {
            return new ArrayList<>();
        }
        BulkRequestBuilder bulkRequest = client.prepareBulk();
        // IMMEDIATE refresh makes the written documents searchable by the time this call returns.
        bulkRequest.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        BulkResponse bulkResponse;
        int retryOnConflict = Integer.parseInt(System.getProperty(RETRYONCONFLICT, "5"));
        for (Map<String, Object> map : listMap) {
            // The id is taken out of the caller's map so it is not stored as a source field; a map
            // with no "_id" is written under the id string "null".
            Object esIdObj = map.get("_id");
            map.remove("_id", esIdObj);
            IndexRequest indexRequest = new IndexRequest(index, typeName, String.valueOf(esIdObj)).source(map);
            // Upsert: if no document has this id, indexRequest is inserted whole; otherwise it is
            // merged as a partial doc, so fields missing from the map keep their stored values.
            UpdateRequest updateRequest = new UpdateRequest(index, typeName, String.valueOf(esIdObj)).upsert(indexRequest);
            updateRequest.doc(indexRequest);
            updateRequest.retryOnConflict(retryOnConflict);
            bulkRequest.add(updateRequest);
        }
        // Transport-level errors throw; failures of single items do not, and are collected below.
        bulkResponse = bulkRequest.get();
        List<BulkItemResponse> failureRespList = new ArrayList<>();
        // Only failed items are returned, so an empty list means every item succeeded.
        if (bulkResponse.hasFailures()) {
            for (BulkItemResponse resp : bulkResponse.getItems()) {
                if (resp.isFailed()) {
                    failureRespList.add(resp);
                }
            }
        }
        return failureRespList;
    }

    /**
     * @return 更新的文档数
     * @Description 按条件更新文档
     */
    public static long updateByQuery(Client client, String index, String typeName, QueryBuilder filterQb, Map<String, Object> upMap) {
        //过滤条件
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Restricts matches to the mapping type; when filterQb is null, every document of that
        // type is updated.
        queryBuilder.must(QueryBuilders.typeQuery(typeName));
        if (filterQb != null) {
            queryBuilder.must(filterQb);
        }
        //更新条件脚本
        int upFlag = 0;
        // Builds one painless assignment per key, joined by ";" with none after the last; {a=1,
        // b=2} gives "ctx._source.a = params.a;ctx._source.b = params.b". Keys go into the script
        // text raw, so they must be valid field paths.
        int upSize = upMap.size();
        StringBuilder codeSb = new StringBuilder();
        for (Map.Entry<String, Object> entry : upMap.entrySet()) {
            upFlag++;
            String key = entry.getKey();
            codeSb.append("ctx._source.").append(key).append(" = params.").append(key);
            if (upFlag < upSize) {
                codeSb.append(";");
            }
        }
        // upMap is passed as the script params, so values are read from params and never embedded
        // in the code; refresh(true) makes the changes visible once the call returns.
        BulkByScrollResponse response = UpdateByQueryAction.INSTANCE
                .newRequestBuilder(client)
                .filter(queryBuilder)
                .script(new Script(ScriptType.INLINE, "painless", codeSb.toString(), upMap))
                .refresh(true)
                .source(index).get();
        return response.getUpdated();
    }

    /**
     * @return 删除的文档数
     * @description 按条件删除文档
     */
    public static long deleteByQuery(Client client, String index, String typeName, QueryBuilder filterQb) {

        //过滤条件
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // Unlike updateByQuery, filterQb is added here without a null check.
        queryBuilder.must(QueryBuilders.typeQuery(typeName));
        queryBuilder.must(filterQb);
        //删除执行
        BulkByScrollResponse response = DeleteByQueryAction.INSTANCE.newRequestBuilder(client).refresh(true).filter(queryBuilder).source(index).get();
        return response.getDeleted();
    }

    /**
     * @param index  索引名称
     * @description 索引刷新并flush
     */
    public static void refreshIndex(Client client, String index) {
        // Refresh makes recent writes searchable; the flush after it commits them to disk. Any
        // shard failure in either step throws, and both messages read "refresh failed".
        RefreshResponse response = client.admin().indices().refresh(new RefreshRequest(index)).actionGet();
        if (response.getShardFailures().length > 0) {
            throw new KDException(BosErrorCode.fulltextException, "refresh failed:" + response.toString());
        }
        FlushResponse flushResponse = client.admin().indices().flush(new FlushRequest(index)).actionGet();
        if (flushResponse.getShardFailures().length > 0) {
            throw new KDException(BosErrorCode.fulltextException, "refresh failed:" + flushResponse.toString());
        }
    }

    /**
     * @Description 查询类型下所有数据
     */
    public static List<Map<String, Object>> queryAll(Client client, String indexName, String typeName) {
        QueryBuilder qb = QueryBuilders.matchAllQuery();
        // The hits are read a page at a time through a scroll, so every document comes back.
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(indexName);
        // No size is set, so each scroll page holds the default number of hits.
        searchRequestBuilder.setTypes(typeName);
        searchRequestBuilder.setQuery(qb);
        // Each page request renews the one-minute keep-alive, so the gap between pages must stay
        // under a minute.
        searchRequestBuilder.setScroll(TimeValue.timeValueMinutes(1));
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        SearchHit[] hits = searchResponse.getHits().getHits();
        List<Map<String, Object>> result = new ArrayList<>(16);
        // The loop ends on the first page with no hits; every document's source is held in memory
        // at once.
        while (hits.length > 0) {
            for (SearchHit hit : hits) {
                result.add(hit.getSourceAsMap());
            }
            searchResponse = client.prepareSearchScroll(searchResponse.getScrollId()).setScroll(TimeValue.timeValueMinutes(1)).execute().actionGet();
            hits = searchResponse.getHits().getHits();
        }
        // Clears the scroll context on the server using the last scroll id instead of waiting for
        // it to expire.
        client.prepareClearScroll().addScrollId(searchResponse.getScrollId()).execute().actionGet();
        return result;
    }

    public static List<Map<String, Object>> query(Client client, String index, String typeName, String[] selectFields,
                                                  QueryBuilder filterQb, Map<String, SortOrder> sortFieldMap, boolean score, int start, int size) {
        //过滤建立
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // With score, the filter is a must clause and affects relevance ranking; without it, the
        // filter only matches and does not score.
        if (score) {
            queryBuilder.must(filterQb);
        } else {
            queryBuilder.filter(filterQb);
        }
        //查询建立
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(index);
        // From/size paging: start 20 with size 10 returns hits 21 to 30 of the sorted result. Only
        // selectFields are fetched from _source, and the null excludes nothing.
        searchRequestBuilder.setTypes(typeName).setQuery(queryBuilder)
                .setFrom(start).setSize(size)
                .setFetchSource(selectFields, null);
        // Sort entries are added in map iteration order, which sets their priority; with no sort,
        // results come in relevance order.
        if (sortFieldMap != null && !sortFieldMap.isEmpty()) {
            for (Map.Entry<String, SortOrder> entry : sortFieldMap.entrySet()) {
                searchRequestBuilder.addSort(entry.getKey(), entry.getValue());
            }
        }
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        SearchHit[] hits = searchResponse.getHits().getHits();
        List<Map<String, Object>> result = new ArrayList<>(16);
        // Only each hit's _source map is returned; the document id appears only if it is stored in
        // the source.
        for (SearchHit hit : hits) {
            result.add(hit.getSourceAsMap());
        }
        return result;
    }

    /**
     * 高亮查询
     */
    public static List<Map<String, Object>> queryHighLight(Client client, String index, String typeName,
                                                           String[] selectFields, QueryBuilder filterQB,
                                                           Map<String, SortOrder> sortFieldMap, boolean score, String preTags, String postTags,
                                                           int start, int size) {
        //过滤建立
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        if (score) {
            queryBuilder.must(filterQB);
        } else {
            queryBuilder.filter(filterQB);
        }
        //查询建立
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(index);
        searchRequestBuilder.setTypes(typeName).setQuery(queryBuilder)
                .setFrom(start).setSize(size).setFetchSource(selectFields, null);
        if (sortFieldMap != null && !sortFieldMap.isEmpty()) {
            for (Map.Entry<String, SortOrder> entry : sortFieldMap.entrySet()) {
                searchRequestBuilder.addSort(entry.getKey(), entry.getValue());
            }
        }
        //高亮建立
        List<String> highLightFields = new ArrayList<>();
        // Every selected field is highlighted except entityname and pkid, matched ignoring case;
        // selectFields must not be null here.
        for (String field : selectFields) {
            if (!field.equalsIgnoreCase("entityname") && !field.equalsIgnoreCase("pkid")) {
                highLightFields.add(field);
            }
        }
        HighlightBuilder hiBuilder = new HighlightBuilder();
        hiBuilder.preTags(preTags);
        hiBuilder.postTags(postTags);
        for (String field : highLightFields) {
            hiBuilder.field(field);
        }
        SearchResponse searchResponse = searchRequestBuilder.highlighter(hiBuilder).execute().actionGet();
        SearchHit[] hits = searchResponse.getHits().getHits();
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (SearchHit hit : hits) {
            Map<String, Object> source = hit.getSourceAsMap();
            Map<String, HighlightField> highlightFields = hit.getHighlightFields();
            // For each hit, a highlighted field's source value is replaced by its fragments joined
            // with no separator, e.g. ["<em>x</em> a", "b <em>x</em>"] gives "<em>x</em> ab
            // <em>x</em>". Fields with no highlight keep their raw value.
            for (String field : highLightFields) {
                HighlightField fieldHighlight = highlightFields.get(field);
                if (fieldHighlight != null) {
                    Text[] fragments = fieldHighlight.fragments();
                    StringBuilder highlightedText = new StringBuilder();
                    for (Text text : fragments) {
                        highlightedText.append(text);
                    }
                    source.put(field, highlightedText.toString());
                }
            }
            result.add(source);
        }
        return result;
    }


    /**
     * 获取数量
     */
    public static long getCount(Client client, String index, String typeName, QueryBuilder filterQb) {
        //查询建立
        SearchRequestBuilder searchRequestBuilder = client.prepareSearch(index);
        // Size 0 fetches no hits, only the total; filterQb is used directly as the query, with no
        // bool wrapper or type clause.
        searchRequestBuilder.setTypes(typeName).setQuery(filterQb).setSize(0);
        SearchResponse searchResponse = searchRequestBuilder.execute().actionGet();
        return searchResponse.getHits().getTotalHits();
    }


}
