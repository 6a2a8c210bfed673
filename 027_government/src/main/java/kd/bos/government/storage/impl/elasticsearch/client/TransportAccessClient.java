/*
 * Implements ElasticsearchClient over the Elasticsearch transport client and is marked deprecated.
 * Writes take StorageRequest objects that must be IndexRequest instances: they are sent either as
 * one blocking bulk request or through a BulkProcessor that batches them in the background. Reads
 * build terms aggregations over date-ranged indices to produce a service topology and
 * per-signature API call statistics, and a cleanup routine drops dated indices older than a given
 * number of days. Every operation catches its exceptions and returns nothing, an empty collection
 * or null instead, and several interface methods are not implemented here.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import com.alibaba.fastjson.JSONObject;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.government.Constant;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.admin.indices.stats.IndexStats;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.aggregations.metrics.tophits.InternalTopHits;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

@Deprecated
public class TransportAccessClient implements ElasticsearchClient {

    /**
     * These aggregation names are used both when building a query and when reading its result, so
     * each pair must stay identical.
     */
    private static final String AGG_SRC_SERVICE = "agg_srcService";

    private static final String AGG_DESC_SERVICE = "agg_descService";

    private static final String DOC_SOURCE = "doc_Source";

    private static Log logger = LogFactory.getLog(TransportAccessClient.class);

    /**
     * Set in init; if a later step of init fails, the client is closed but the field still refers
     * to it.
     */
    private PreBuiltTransportClient esClient;

    /**
     * Built only after the client and its address are set up; if init fails earlier it stays null,
     * and asyncExecute then throws inside its own catch block.
     */
    private BulkProcessor bulkProcessor;

    public TransportAccessClient(ElasticsearchConfig elasticsearchConfig) {
        init(elasticsearchConfig);
    }

    private void init(ElasticsearchConfig elasticsearchConfig) {
        try {
            // Sniffing lets the transport client discover the other nodes of the named cluster
            // from the one configured address.
            Settings esSettings = Settings.builder().put("cluster.name", elasticsearchConfig.getClusterName())
                    .put("client.transport.sniff", true).build();
            esClient = new PreBuiltTransportClient(esSettings);
            TransportAddress address = new TransportAddress(InetAddress.getByName(elasticsearchConfig.getIp()),
                    elasticsearchConfig.getPort());
            esClient.addTransportAddress(address);
            createBulkProcess();
        } catch (Exception e) {
            logger.error("TransportAccessClient: init elasticsearch client error ", e);
            if (esClient != null) {
                esClient.close();
            }
        }
    }

    private void createBulkProcess() {
        // Each flushed batch goes through esClient.bulk asynchronously; the listener callbacks are
        // empty, so the outcome of background batches, success or failure, is never seen.
        bulkProcessor = BulkProcessor.builder((bulkRequest, bulkLister) -> esClient.bulk(bulkRequest, bulkLister),
                new BulkProcessor.Listener() {
                    @Override
                    public void beforeBulk(long executionId, BulkRequest bulkRequest) {
                    }

                    @Override
                    public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
                    }

                    @Override
                    public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
                    }
                })
                // 1000 actions request
                .setBulkActions(1000)
                // 1 megabyte request
                .setBulkSize(new ByteSizeValue(1L, ByteSizeUnit.MB))
                // flush every 3 seconds
                .setFlushInterval(TimeValue.timeValueSeconds(3))
                // 1 active concurrent requests
                .setConcurrentRequests(1)
                // constant backoff: 10 ms, up to 5 retries
                .setBackoffPolicy(BackoffPolicy.constantBackoff(TimeValue.timeValueMillis(10), 5)).build();
    }

    @Override
    public void execute(List<StorageRequest> storageRequests) {
        try {
            BulkRequestBuilder bulkRequest = esClient.prepareBulk();
            for (StorageRequest storageRequest : storageRequests) {
                // A request that is not an IndexRequest throws here and the whole batch is
                // dropped, because get() is never reached; an empty list builds a bulk with no
                // actions, which Elasticsearch rejects at validation, also silently.
                bulkRequest.add((IndexRequest) storageRequest);
            }
            bulkRequest.get();
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void asyncExecute(List<StorageRequest> storageRequests) {
        try {
            for (StorageRequest storageRequest : storageRequests) {
                bulkProcessor.add((IndexRequest) storageRequest);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * 通过agg 聚合srcService与descService 计算Topology
     */
    @Override
    public List<Map<String, Object>> queryTopology(Date from, Date to, String instance) {
        List<Map<String, Object>> ret = new ArrayList<>(32);
        try {
            // Only an empty instance produces a result; any non-empty instance returns the empty
            // list.
            if (StringUtils.isEmpty(instance)) {
                // Groups by up to 100 source services, each split into up to 100 destination
                // services, with one sample document per pair.
                TermsAggregationBuilder componentBuilder = AggregationBuilders.terms(AGG_SRC_SERVICE)
                        .field("srcService.keyword").size(100)
                        .subAggregation(AggregationBuilders.terms(AGG_DESC_SERVICE).field("descService.keyword")
                                .size(100).subAggregation(AggregationBuilders.topHits(DOC_SOURCE).size(1)));
                // The options ignore daily indices that do not exist and allow none at all, so
                // gaps in the date range do not fail the search.
                SearchRequestBuilder searchRequestBuilder =
                        esClient.prepareSearch(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_SERVICE_PRE))
                                .setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));
                searchRequestBuilder
                        .setQuery(QueryBuilders.rangeQuery("timestamp").gte(from.getTime()).lte(to.getTime()))
                        .setSize(0);
                searchRequestBuilder.addAggregation(componentBuilder);
                SearchResponse searchResponse = searchRequestBuilder.get();
                RestStatus status = searchResponse.status();
                // Any status other than 200 leaves the result empty.
                if (status.getStatus() == 200) {
                    Aggregations aggregations = searchResponse.getAggregations();
                    if (aggregations != null) {
                        Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                        for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                            Terms agg_descService = bucket.getAggregations().get(AGG_DESC_SERVICE);
                            Map<String, Object> parentNode = new HashMap<>(8);
                            String key = bucket.getKeyAsString();
                            parentNode.put("name", key);
                            parentNode.put("type", "cloud");
                            List<Map<String, Object>> childrens = new ArrayList<>(32);
                            for (Terms.Bucket descBucket : agg_descService.getBuckets()) {
                                InternalTopHits topHits = descBucket.getAggregations().get(DOC_SOURCE);
                                SearchHit[] hits = topHits.getHits().getHits();
                                Map<String, Object> childNode = new HashMap<>(8);
                                String keyAsString = descBucket.getKeyAsString();
                                childNode.put("name", keyAsString);
                                childNode.put("type", "cloud");
                                // The cost is the durationMicros of a single sample document, not
                                // an average over the pair.
                                childNode.put("cost", hits[0].getSourceAsMap().get("durationMicros"));
                                childrens.add(childNode);
                            }
                            // Example: source A calling B yields {name: A, type: cloud, children:
                            // [{name: B, type: cloud, cost: ...}]}, followed by A's component
                            // calls from queryComponent.
                            childrens.addAll(queryComponent(from, to, key));
                            parentNode.put("children", childrens);
                            ret.add(parentNode);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception discards any nodes already collected and returns an empty list.
            return Collections.emptyList();
        }
        return ret;
    }

    /**
     * Lists the calls that one source service makes to components, read from the TOPOLOGY_PRE
     * indices rather than the service ones. Because of the term filter on srcService.keyword, the
     * outer aggregation has at most the one bucket for that service, and all its children are
     * returned as one flat list.
     */
    private List<Map<String, Object>> queryComponent(Date from, Date to, String instance) {
        List<Map<String, Object>> ret = new ArrayList<>(32);
        try {
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms(AGG_SRC_SERVICE)
                    .field("srcService.keyword").size(100)
                    .subAggregation(AggregationBuilders.terms(AGG_DESC_SERVICE).field("descService.keyword")
                            .size(100).subAggregation(AggregationBuilders.topHits(DOC_SOURCE).size(1)));
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.termQuery("srcService.keyword", instance));
            boolQueryBuilder.must(QueryBuilders.rangeQuery("timestamp").gte(from.getTime()).lte(to.getTime()));
            SearchRequestBuilder requestBuilder =
                    esClient.prepareSearch(ElasticsearchClient.getIndices(from, to, Constant.TOPOLOGY_PRE))
                            .setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            requestBuilder.setQuery(boolQueryBuilder).addAggregation(componentBuilder).setSize(0);
            SearchResponse searchResponse = requestBuilder.get();
            RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                Aggregations aggregations = searchResponse.getAggregations();
                if (aggregations != null) {
                    Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        Terms agg_descService = bucket.getAggregations().get(AGG_DESC_SERVICE);
                        List<Map<String, Object>> childrens = new ArrayList<>(32);
                        for (Terms.Bucket descBucket : agg_descService.getBuckets()) {
                            InternalTopHits topHits = descBucket.getAggregations().get(DOC_SOURCE);
                            SearchHit[] hits = topHits.getHits().getHits();
                            Map<String, Object> childNode = new HashMap<>(8);
                            String keyAsString = descBucket.getKeyAsString();
                            Map<String, Object> sourceAsMap = hits[0].getSourceAsMap();
                            String protocol = (String) sourceAsMap.get("protocol");
                            String destComponent = (String) sourceAsMap.get("destComponent");
                            // Example: key "db01" with protocol "jdbc" and destComponent "DB"
                            // becomes "DB:db01"; a document without protocol makes indexOf throw,
                            // and the catch then returns an empty list for the whole call.
                            if (keyAsString.indexOf(protocol) < 0) {
                                keyAsString = destComponent + ":" + keyAsString;
                            }
                            // Destinations whose component is "MService" are left out of the
                            // result.
                            if ("MService".equals(destComponent)) {
                                continue;
                            }
                            childNode.put("name", keyAsString);
                            childNode.put("type", destComponent);
                            childNode.put("cost", sourceAsMap.get("durationMicros"));
                            childrens.add(childNode);
                        }
                        ret.addAll(childrens);
                    }
                }
            }
        } catch (Exception e) {
            return Collections.emptyList();
        }
        return ret;
    }

    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date from, Date to, String instance) {
        // Not supported by this client; it always returns an empty list.
        return Collections.emptyList();
    }

    @Override
    public void clearHistoryData(int days) {
        try {
            // The remainder of each index name after its prefix is parsed with this pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            List<String> deleteIndices = new ArrayList<>(32);
            Calendar instance = Calendar.getInstance();
            // The cutoff keeps the current time of day, e.g. days = 7 at 10:00 gives 10:00 seven
            // days earlier, so that day's index, parsed as midnight, is already before it and is
            // deleted, while one from six days ago is kept.
            instance.add(Calendar.DATE, -days);
            Date before = instance.getTime();
            IndicesStatsResponse statsResponse =
                    esClient.admin().indices().stats(new IndicesStatsRequest().all()).actionGet();
            Map<String, IndexStats> indices = statsResponse.getIndices();
            Iterator<Map.Entry<String, IndexStats>> items = indices.entrySet().iterator();
            while (items.hasNext()) {
                Map.Entry<String, IndexStats> next = items.next();
                String indexName = next.getKey();
                // An index name that matches both prefixes is handled only by this first branch.
                if (indexName.contains(Constant.TOPOLOGY_SERVICE_PRE)) {
                    String dateString = indexName.replace(Constant.TOPOLOGY_SERVICE_PRE, "");
                    // A matching name whose remainder is not a date throws ParseException, which
                    // ends the whole scan without deleting anything.
                    Date parse = dateFormat.parse(dateString);
                    if (parse.before(before)) {
                        deleteIndices.add(indexName);
                    }
                } else if (indexName.contains(Constant.TOPOLOGY_PRE)) {
                    String dateString = indexName.replace(Constant.TOPOLOGY_PRE, "");
                    Date parse = dateFormat.parse(dateString);
                    if (parse.before(before)) {
                        deleteIndices.add(indexName);
                    }
                }
            }
            if (deleteIndices.size() > 0) {
                // All expired indices go in one delete request; indices that are already gone are
                // ignored.
                esClient.admin().indices().prepareDelete(deleteIndices.toArray(new String[0]))
                        .setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false)).get();
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * 接口利用率、时延接口 按signature 进行分组统计
     */
    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date from, Date to, String apiName, String apiType) {
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        try {
            TermsAggregationBuilder componentBuilder = AggregationBuilders.terms("agg_signature")
                    .field("signature.keyword").size(1000);
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_startTime").field("startTime"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_endTime").field("endTime"));
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.rangeQuery("collectionTime").gte(from.getTime()).lte(to.getTime()));
            if (StringUtils.isNotEmpty(apiName)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("signature.keyword", apiName));
            }
            if (StringUtils.isNotEmpty(apiType)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("type.keyword", apiType));
            }
            SearchRequestBuilder requestBuilder =
                    esClient.prepareSearch(ElasticsearchClient.getIndices(from, to, Constant.API_CALL_DATA))
                            .setIndicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            SearchResponse response =
                    requestBuilder.setQuery(boolQueryBuilder).setSize(0).addAggregation(componentBuilder).get();
            int status = response.status().getStatus();
            if (status == 200) {
                Aggregations aggregations = response.getAggregations();
                if (aggregations != null) {
                    Terms signature = aggregations.get("agg_signature");
                    for (Terms.Bucket bucket : signature.getBuckets()) {
                        Map<String, Object> statsMap = new HashMap<>(2);
                        long docCount = bucket.getDocCount();
                        statsMap.put("count", docCount);
                        Sum sum_startTime = bucket.getAggregations().get("sum_startTime");
                        Sum sum_endTime = bucket.getAggregations().get("sum_endTime");
                        // The sum of each call's endTime minus startTime equals sum(endTime) minus
                        // sum(startTime), e.g. calls lasting 30 and 50 give 80, which divided by a
                        // count of 2 is 40, in the same unit as those fields.
                        double sum = sum_endTime.getValue() - sum_startTime.getValue();
                        // A terms bucket holds at least one document, so docCount is never 0 here.
                        double avg = sum / docCount;
                        statsMap.put("time", avg);
                        ret.put(bucket.getKeyAsString(), statsMap);
                    }
                }
            }
        } catch (Exception e) {
            return Collections.emptyMap();
        }
        return ret;
    }

    @Override
    public List<Map<String, Object>> apiCallDetail(Date from, Date to, String apiName) {
        // Not supported by this client; it always returns an empty list.
        return Collections.emptyList();
    }

    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> map) {
        // Not supported by this client; it always returns an empty map.
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> param) {
        // Not supported by this client; it always returns an empty map.
        return Collections.EMPTY_MAP;
    }

    @Override
    public JSONObject queryMetrics(Map<String, Object> params){
        // Unlike the other unsupported methods, this returns null rather than an empty object, so
        // callers must check for null.
        return null;
    }
}
