/*
 * Reads and writes monitoring data in Elasticsearch through one RestHighLevelClient and one
 * BulkProcessor, both built once by the constructor and shared by every method. Writes arrive as
 * lists of StorageRequest that are cast to IndexRequest and either sent as one blocking bulk call
 * or queued on the processor. Reads build a search against the daily indices returned by
 * ElasticsearchClient.getIndices for a prefix. They then reshape the hits or aggregation buckets
 * into maps or fastjson objects: service topology, API call statistics, flow-control statistics,
 * span trees and JVM metric series. The span-tree helpers share the mutable position field, so a
 * tree must be built by one getTreeNode call from start to end.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.government.Constant;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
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
import org.elasticsearch.search.aggregations.metrics.avg.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.max.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.tophits.ParsedTopHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Elasticsearch HighLevelClient
 */
public class HighLevelAccessClient implements ElasticsearchClient {

    /**
     * Names given to terms aggregations when building searches, and used again to read the buckets
     * back from the response; the two uses must keep the same text.
     */
    private static final String AGG_SRC_SERVICE = "agg_srcService";
    private static final String AGG_DESC_SERVICE = "agg_descService";
    private static final String DURATION_MICROS = "durationMicros";
    private static final String APP_ID = "appId";
    private static final String TIMESTAMP = "timestamp";
    private static final String CLOUD = "cloud";
    private static final String SIGNATURE_KEYWORD = "signature.keyword";
    private static final String COLLECTION_TIME = "collectionTime";
    private static final String DURATION = "duration";
    private static final String CHILDREN = "children";
    private static final String PARENT_ID = "parentId";
    private static final String ID = "id";
    private static Log logger = LogFactory.getLog(HighLevelAccessClient.class);
    private static final String METRIC_SPLIT_SYMBOL = "-";
    /**
     * Field-name prefix in metric documents; the memory, GC and system prefixes below all extend
     * it, so every metric lookup key starts with this text.
     */
    private static final String METRIC_JVM = "kd.metrics.jvm.";
    private static final String METRIC_MEMORY_PRE = METRIC_JVM + "memory.";
    private static final String METRIC_GC = METRIC_JVM + "gc.";
    private static final String METRIC_SYSTEM = METRIC_JVM + "system.";
    private static final String USED = "used";
    private static final String MAX = "max";
    private static final String COMMITTED = "committed";


    /**
     * Shared by every query and by the bulk consumer; if init fails it stays null, and later calls
     * then fail inside their own try blocks.
     */
    private RestHighLevelClient esClient;
    /**
     * Built by createBulkProcess just after esClient, because its consumer calls
     * esClient.bulkAsync.
     */
    private BulkProcessor bulkProcessor;
    /**
     * Running offset, in the same units as span durations, where the next child bar starts;
     * getTreeNode seeds it and formatTree advances it as it walks down the tree, and
     * computerNodePosition turns it into a percentage.
     */
    private float position = 0;

    /**
     * The constructor does all set-up through init; a failure there is logged, not thrown, so a
     * constructed instance may have no usable client.
     */
    public HighLevelAccessClient(ElasticsearchConfig elasticsearchConfig) {
        this.init(elasticsearchConfig);
    }

    /**
     * Picks between an authenticated and an anonymous client depending on whether both a user name
     * and a password are set, then builds the bulk processor on top of that client.
     */
    private void init(ElasticsearchConfig elasticsearchConfig) {
        try {
            String userName = elasticsearchConfig.getUserName();
            String password = elasticsearchConfig.getPassword();
            // Both values must be non-null for basic authentication; if only one is set, the
            // anonymous branch is used and the value is ignored.
            if (userName != null && password != null) {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(userName, password));

                // This HttpHost gets no scheme argument, so the Apache default scheme is used,
                // while the anonymous branch names "http" explicitly.
                esClient = new RestHighLevelClient(RestClient.builder(
                        new HttpHost(elasticsearchConfig.getIp(), elasticsearchConfig.getPort())).setHttpClientConfigCallback(
                        httpClientBuilder -> {
                            // Turns off the HTTP client's auth caching before the credentials
                            // provider is attached, so the same builder returned here carries both
                            // settings.
                            httpClientBuilder.disableAuthCaching();
                            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                        }));
            } else {
                esClient = new RestHighLevelClient(RestClient.builder(new HttpHost(elasticsearchConfig.getIp(),
                        elasticsearchConfig.getPort(), "http")));
            }
            // Must run after esClient is assigned, because the bulk consumer created there
            // captures the field and calls it on every flush.
            createBulkProcess();
        } catch (Exception e) {
            logger.error("init highLevelAccessClient error", e);
        }
    }

    /**
     * Configures asynchronous batching for asyncExecute: a batch is sent once it reaches 1000
     * actions or 10 MB, or every 3 seconds, whichever comes first.
     */
    private void createBulkProcess() {
        // Every callback is empty, so the outcome of a batch, success or failure, is not reported
        // anywhere.
        BulkProcessor.Listener listener = new BulkProcessor.Listener() {
            @Override
            public void beforeBulk(long executionId, BulkRequest bulkRequest) {

            }

            @Override
            public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {

            }

            @Override
            public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {

            }
        };

        // Sends each batch through esClient.bulkAsync, reading the esClient field at flush time
        // rather than when the processor is built.
        BiConsumer<BulkRequest, ActionListener<BulkResponse>> consumer = (bulkRequest, bulkListener) -> esClient.bulkAsync(bulkRequest,
                RequestOptions.DEFAULT, bulkListener);

        // Allows up to 3 batches in flight at once; a constant backoff of 100 ms with 0 attempts
        // means a rejected batch is not retried.
        bulkProcessor = BulkProcessor.builder(consumer, listener).setBulkActions(1000)
                .setBulkSize(new ByteSizeValue(10L, ByteSizeUnit.MB))
                .setFlushInterval(TimeValue.timeValueSeconds(3L))
                .setConcurrentRequests(3)
                .setBackoffPolicy(BackoffPolicy.constantBackoff
                        (TimeValue.timeValueMillis(100L), 0)).build();
    }

    /**
     * Sends all requests in one blocking bulk call; every element must be an IndexRequest, and
     * because the cast runs before the try block, a ClassCastException reaches the caller before
     * anything is sent.
     */
    @Override
    public void execute(List<StorageRequest> list) {
        BulkRequest bulkRequest = new BulkRequest();
        for (StorageRequest storageRequest : list) {
            bulkRequest.add((IndexRequest) storageRequest);
        }
        try {
            // Any exception from the bulk call ends the method without a result or a rethrow, and
            // per-item failures inside a BulkResponse are not inspected.
            esClient.bulk(bulkRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
        }
    }

    /**
     * Queues the requests on the shared BulkProcessor and returns at once; the processor decides
     * when they are flushed, based on the count, size and interval limits set in
     * createBulkProcess.
     */
    @Override
    public void asyncExecute(List<StorageRequest> list) {
        try {
            for (StorageRequest storageRequest : list) {
                // The cast and add sit inside the try, so a failing element stops the loop;
                // elements queued before it stay queued and are still flushed.
                bulkProcessor.add((IndexRequest) storageRequest);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Only the top level is supported: an empty or null level gives the service graph from
     * queryServices, and any other level gives an empty list.
     */
    @Override
    public List<Map<String, Object>> queryTopology(Date start, Date end, String level) {

        try {
            // StringUtils.isEmpty treats both null and "" as the top level.
            if (StringUtils.isEmpty(level)) {
                return this.queryServices(start, end);
            }
        } catch (Exception e) {
            return Collections.EMPTY_LIST;
        }
        return Collections.EMPTY_LIST;
    }


    /**
     * Builds a two-level service graph. One aggregation over the service indices groups calls by
     * source and destination service with their average durationMicros. Each source becomes a
     * parent node whose children are its destination services plus the components from
     * queryComponent. Destinations that never appear as a source are then added as parents of
     * their own.
     */
    private List<Map<String, Object>> queryServices(Date start, Date end) {
        List<Map<String, Object>> ret = new ArrayList<>(32);
        try {

            // 第一步，查询输出cloud-cloud的调用
            final SearchRequest searchRequest = new SearchRequest();

            final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Nested terms buckets, source then destination, each capped at 100 keys, with an avg
            // sub-aggregation read back below as "avg_time".
            final TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms(AGG_SRC_SERVICE).field("srcService.keyword").size(100)
                            .subAggregation(AggregationBuilders.terms(AGG_DESC_SERVICE).field("descService.keyword").size(100)
                                    .subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS)));

            sourceBuilder.aggregation(componentBuilder);
            final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

            // Both bounds are inclusive epoch milliseconds, compared against the timestamp field.
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));

            sourceBuilder.query(boolQueryBuilder);

            //目前聚合不需要文档内容，只在需要分页时使用
            sourceBuilder.size(0);

            searchRequest.source(sourceBuilder);
            // The true/true options make the search skip daily indices that do not exist, so a
            // range that covers days with no data still returns.
            searchRequest.indices(
                    ElasticsearchClient.getIndices(start, end, Constant.TOPOLOGY_SERVICE_PRE));
            // The two false flags stop wildcard expression expansion to open or closed indices;
            // names are used as given.
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            final SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            final RestStatus status = searchResponse.status();
            // Any status other than 200 returns the list as it stands, which is empty at this
            // point.
            if (status.getStatus() == 200) {
                final Aggregations aggregations = searchResponse.getAggregations();

                // Collects every destination service name seen in any bucket, so that the second
                // pass can add destinations that have no parent node of their own.
                Set<String> child = new HashSet<>(8);
                if (aggregations != null) {
                    final Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                    // Each source-service bucket becomes one parent node, typed "cloud", whose
                    // children carry a "cost" taken from the average of the pair.
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        String key = bucket.getKeyAsString();
                        final Terms agg_descService = bucket.getAggregations().get(AGG_DESC_SERVICE);
                        Map<String, Object> parentNode = new HashMap<>(8);
                        parentNode.put("name", key);
                        parentNode.put("type", CLOUD);
                        List<Map<String, Object>> childrens = new ArrayList<>(32);
                        for (Terms.Bucket descBucket : agg_descService.getBuckets()) {
                            Map<String, Object> childNode = new HashMap<>(8);
                            String keyAsString = descBucket.getKeyAsString();
                            childNode.put("name", keyAsString);
                            childNode.put("type", CLOUD);
                            final ParsedAvg avg_time = descBucket.getAggregations().get("avg_time");
                            childNode.put("cost", avg_time.getValue());
                            childrens.add(childNode);
                            child.add(keyAsString);
                        }
                        // Adds one queryComponent search per source service, so a response with n
                        // source buckets costs n extra round trips.
                        childrens.addAll(queryComponent(start, end, key));

                        parentNode.put("children", childrens);
                        ret.add(parentNode);

                    }
                }


                // Adds a top-level node only for destinations not already present as a parent. For
                // example, with calls A->B and B->C, B is a parent already, so only C is added
                // here, with its own component children.
                for (String name : child) {
                    if (!contain(ret, name)) {
                        Map<String, Object> node = new HashMap<>(8);
                        node.put("name", name);
                        node.put("type", CLOUD);
                        node.put("children", queryComponent(start, end, name));
                        ret.add(node);
                    }
                }
            }
            return ret;
        } catch (IOException e) {
            return Collections.emptyList();
        }

    }

    /**
     * Linear scan by the "name" key; the list holds at most a few hundred nodes, because the
     * source buckets are capped at 100 and each source adds at most 100 destinations.
     */
    private boolean contain(List<Map<String, Object>> list, String name) {
        for (Map<String, Object> map : list) {
            String nodeName = (String) map.get("name");
            if (name.equals(nodeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the components that one service calls, from the component topology indices. The term
     * query on srcService.keyword matches the field that the outer aggregation groups by, so there
     * is at most one outer bucket. Each inner destination bucket yields a node with a name, a
     * component type and an average cost.
     */
    private List<Map<String, Object>> queryComponent(Date start, Date end, String level) {
        List<Map<String, Object>> ret = new ArrayList<>(32);
        try {

            final SearchRequest searchRequest = new SearchRequest();

            final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            final TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms(AGG_SRC_SERVICE).field("srcService.keyword").size(100);
            final TermsAggregationBuilder descService = AggregationBuilders.terms(AGG_DESC_SERVICE).field("descService.keyword").size(100);
            // A single top hit per destination supplies one sample document, whose protocol and
            // destComponent fields describe every call in that bucket.
            descService.subAggregation(AggregationBuilders.topHits("doc_Source").size(1));
            descService.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(descService);

            sourceBuilder.aggregation(componentBuilder);
            final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

            // level here is a service name, not a topology level; it must match srcService.keyword
            // exactly.
            boolQueryBuilder.must(QueryBuilders.termQuery("srcService.keyword", level));
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));
            sourceBuilder.query(boolQueryBuilder);

            //目前聚合不需要文档内容，只在需要分页时使用
            sourceBuilder.size(0);

            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(start, end, Constant.TOPOLOGY_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            final SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            final RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                final Aggregations aggregations = searchResponse.getAggregations();
                if (aggregations != null) {
                    final Terms agg_srcService = aggregations.get(AGG_SRC_SERVICE);
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        final Terms agg_descService = bucket.getAggregations().get(AGG_DESC_SERVICE);
                        List<Map<String, Object>> childrens = new ArrayList<>(32);
                        for (Terms.Bucket descBucket : agg_descService.getBuckets()) {
                            final ParsedTopHits parsedTopHits = descBucket.getAggregations().get("doc_Source");
                            SearchHit[] hits = parsedTopHits.getHits().getHits();

                            Map<String, Object> childNode = new HashMap<>(8);
                            String keyAsString = descBucket.getKeyAsString();
                            // A bucket always holds at least one document, so the size-1 top hits
                            // has an element at index 0.
                            final Map<String, Object> sourceAsMap = hits[0].getSourceAsMap();
                            String protocol = (String) sourceAsMap.get("protocol");
                            String destComponent = (String) sourceAsMap.get("destComponent");
                            // Prefixes the component type when the key does not already contain
                            // the protocol text. For example, key "db01" with protocol "jdbc" and
                            // component "DB" becomes "DB:db01", while a key already containing
                            // "jdbc" stays as it is.
                            if (keyAsString.indexOf(protocol) < 0) {
                                keyAsString = destComponent + ":" + keyAsString;
                            }

                            // Destinations whose component type is "MService" are left out of the
                            // result; the prefix built above is then discarded.
                            if ("MService".equals(destComponent)) {
                                continue;
                            }
                            childNode.put("name", keyAsString);
                            childNode.put("type", destComponent);
                            final ParsedAvg avg_time = descBucket.getAggregations().get("avg_time");
                            childNode.put("cost", avg_time.getValue());
                            childrens.add(childNode);
                        }
                        // Children from every outer bucket are merged into one flat list, with no
                        // source-level grouping.
                        ret.addAll(childrens);
                    }
                }
            }
            return ret;
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns one entry per pair of source and destination instances of the given service, giving
     * the call count and the average duration divided by 1000 and truncated to an int. An
     * IOException gives whatever was collected, which is an empty list because the search itself
     * failed.
     */
    @Override
    public List<Map<String, Object>> queryServiceInstTopology(Date start, Date end, String currentService) {

        List<Map<String, Object>> retList = new ArrayList<>(10);
        try {
            final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            final SearchRequest searchRequest = new SearchRequest();

            final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.must(QueryBuilders.termQuery("srcService.keyword", currentService));
            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));

            // Source instances, then destination instances, each capped at 100 buckets, so at most
            // 10000 pairs come back.
            final TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms("agg_ssi").field("srcServiceInstanceId.keyword").size(100);
            final TermsAggregationBuilder descService = AggregationBuilders.terms("agg_dsi").field("descServiceInstanceId.keyword").size(100);


            descService.subAggregation(AggregationBuilders.avg("avg_time").field(DURATION_MICROS));
            componentBuilder.subAggregation(descService);

            sourceBuilder.aggregation(componentBuilder);

            sourceBuilder.query(boolQueryBuilder);

            //目前聚合不需要文档内容，只在需要分页时使用
            sourceBuilder.size(0);

            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(start, end, Constant.TOPOLOGY_SERVICE_PRE));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            final SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);

            final RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                final Aggregations aggregations = searchResponse.getAggregations();

                if (aggregations != null) {
                    final Terms agg_srcService = aggregations.get("agg_ssi");
                    for (Terms.Bucket bucket : agg_srcService.getBuckets()) {
                        final Terms agg_descService = bucket.getAggregations().get("agg_dsi");
                        String srcServiceInstanceId = bucket.getKeyAsString();

                        for (Terms.Bucket descBucket : agg_descService.getBuckets()) {
                            Map<String, Object> childNode = new HashMap<>(4);
                            childNode.put("srcServiceInstanceId", srcServiceInstanceId);
                            childNode.put("descServiceInstanceId", descBucket.getKeyAsString());
                            final ParsedAvg avg_time = descBucket.getAggregations().get("avg_time");
                            // getValue is auto-boxed, divided by 1000 and truncated below, e.g. an
                            // average of 2500.0 becomes 2.5 and then 2.
                            final Double value = (Double) avg_time.getValue() / 1000;
                            childNode.put("cost", value.intValue());
                            // The count is the number of matching documents for the pair, returned
                            // as a long.
                            childNode.put("count", descBucket.getDocCount());
                            retList.add(childNode);
                        }


                    }
                }

            }
        } catch (IOException e) {
        }
        return retList;
    }

    /**
     * Deletes daily indices whose date suffix falls before now minus the given number of days.
     * Names are matched against the topology, API call, flow-control, trace and metric prefixes,
     * and the matching prefix is stripped to get the date. Every candidate is gathered first and
     * removed in one delete request. Any exception, including a suffix that does not parse, is
     * logged and stops the whole cleanup before anything is deleted.
     */
    @Override
    public void clearHistoryData(int days) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            List<String> deleteIndices = new ArrayList<>(32);

            Calendar instance = Calendar.getInstance();
            // The cutoff keeps the current time of day. For example, with days = 7 at 15:00, an
            // index dated 7 days ago parses to midnight of that day, which is before the cutoff,
            // so it is deleted; the one dated 6 days ago is kept.
            instance.add(Calendar.DATE, -days);

            Date before = instance.getTime();

            // GetAliasesRequest with no names returns every index in its map keys, including
            // indices that have no alias, which is why it serves as an index listing.
            final GetAliasesResponse alias =
                    esClient.indices().getAlias(new GetAliasesRequest(), RequestOptions.DEFAULT);
            final Map<String, Set<AliasMetaData>> aliases = alias.getAliases();
            Iterator<Map.Entry<String, Set<AliasMetaData>>> items = aliases.entrySet().iterator();

            // Must use the same system property and default as traceList, so that cleanup removes
            // the indices traceList searches.
            String traceIndex = System.getProperty("trace.sword.es.index", Constant.CLUSTER_NAME + "-span-");
            while (items.hasNext()) {
                Map.Entry<String, Set<AliasMetaData>> next = items.next();
                String indexName = next.getKey();
                // Branches are tried in order and the first prefix found anywhere in the name
                // decides which text is removed; a name matching none is left alone.
                if (indexName.contains(Constant.TOPOLOGY_SERVICE_PRE)) {
                    String dateString = indexName.replace(Constant.TOPOLOGY_SERVICE_PRE, "");
                    // SimpleDateFormat.parse reads a leading date and ignores trailing text, but
                    // throws ParseException when the remainder does not begin with one.
                    Date parse = dateFormat.parse(dateString);

                    // Strict comparison: a parsed date equal to the cutoff is kept.
                    if (parse.before(before)) {
                        deleteIndices.add(indexName);
                    }
                } else if (indexName.contains(Constant.TOPOLOGY_PRE)) {
                    String dateString = indexName.replace(Constant.TOPOLOGY_PRE, "");
                    Date parse = dateFormat.parse(dateString);

                    if (parse.before(before)) {
                        deleteIndices.add(indexName);
                    }
                } else if (indexName.contains(Constant.API_CALL_DATA)) {
                    String dateString = indexName.replace(Constant.API_CALL_DATA, "");
                    Date parse = dateFormat.parse(dateString);

                    if (parse.before(before)) {
                        deleteIndices.add(indexName);
                    }
                } else if (indexName.contains(Constant.ARMOR_LINK_DATA)) {
                    String dateString = indexName.replace(Constant.ARMOR_LINK_DATA, "");
                    Date parse = dateFormat.parse(dateString);

                    if (parse.before(before)) {
                        deleteIndices.add(indexName);
                    }
                } else if (indexName.contains(traceIndex)) {
                    String dateString = indexName.replace(traceIndex, "");
                    Date parse = dateFormat.parse(dateString);

                    if (parse.before(before)) {
                        deleteIndices.add(indexName);
                    }
                } else if (indexName.contains(Constant.METRIC_INDEX_PRE)) {
                    String dateString = indexName.replace(Constant.METRIC_INDEX_PRE, "");
                    Date parse = dateFormat.parse(dateString);

                    if (parse.before(before)) {
                        deleteIndices.add(indexName);
                    }
                }
            }

            // Skips the request when nothing qualifies; the lenient options let the delete go
            // through even if an index vanished after it was listed.
            if (deleteIndices.size() > 0) {
                esClient.indices().delete(new DeleteIndexRequest().indices(deleteIndices.toArray(new String[0]))
                        .indicesOptions(IndicesOptions.fromOptions(true, true, false, false)), RequestOptions.DEFAULT);
            }
        } catch (Exception e) {
            logger.error("remove index error", e);
        }
    }


    /**
     * Aggregates API call records by signature and returns, per signature, the call count, the
     * mean of durationMicros divided by 1000, and appId and type taken from one sample record. The
     * signature filter is a substring wildcard and the type filter an exact match; each is added
     * only when non-empty.
     */
    @Override
    public Map<String, Map<String, Object>> apiCallStats(Date start, Date end, String signature, String type) {
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        try {

            final SearchRequest searchRequest = new SearchRequest();

            final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // The bucket cap comes from the system property monitor.apicall.limit.es.count,
            // defaulting to 2000, so only the most frequent signatures up to that count are
            // returned.
            final TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms("agg_signature").field(SIGNATURE_KEYWORD)
                            .size(Integer.getInteger("monitor.apicall.limit.es.count", 2000));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_time").field(DURATION_MICROS));
            // The top-hits aggregation is named with the appId constant, and the same constant is
            // also the key read from the sample source below.
            componentBuilder.subAggregation(AggregationBuilders.topHits(APP_ID).size(1));

            sourceBuilder.aggregation(componentBuilder);
            final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

            boolQueryBuilder.must(QueryBuilders.rangeQuery(COLLECTION_TIME).gte(start.getTime()).lte(end.getTime()));
            if (StringUtils.isNotEmpty(signature)) {
                // The signature is placed between * wildcards on the keyword field, so "save"
                // matches any signature containing "save".
                boolQueryBuilder.must(QueryBuilders.wildcardQuery(SIGNATURE_KEYWORD, "*" + signature + "*"));
            }
            if (StringUtils.isNotEmpty(type)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("type.keyword", type));
            }
            // 查询条件，不为空添加，空查全部
            sourceBuilder.query(boolQueryBuilder);

            //目前聚合不需要文档内容，只在需要分页时使用
            sourceBuilder.size(0);

            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(start, end, Constant.API_CALL_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            final SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            final RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                final Aggregations aggregations = searchResponse.getAggregations();

                if (aggregations != null) {
                    final Terms signatureTerms = aggregations.get("agg_signature");

                    for (Terms.Bucket bucket : signatureTerms.getBuckets()) {
                        final ParsedTopHits parsedTopHits = bucket.getAggregations().get(APP_ID);
                        SearchHit[] hits = parsedTopHits.getHits().getHits();
                        // Every bucket has at least one document, so index 0 of the size-1 top
                        // hits exists.
                        Map<String, Object> sourceAsMap = hits[0].getSourceAsMap();
                        String appId = (String) sourceAsMap.get(APP_ID);
                        String hitType = (String) sourceAsMap.get("type");
                        Map<String, Object> statsMap = new HashMap<>(2);
                        long docCount = bucket.getDocCount();
                        statsMap.put("count", docCount);
                        ParsedSum sum_time = bucket.getAggregations().get("sum_time");
                        // For example, three calls totalling 4500 give a sum of 4.5 here, and 4.5
                        // / 3 = 1.5 is stored as "time".
                        double sum = sum_time.getValue() / 1000.0;

                        // docCount is at least 1 for any returned bucket, so this division has a
                        // non-zero divisor.
                        double avg = sum / docCount;
                        statsMap.put("time", avg);
                        statsMap.put(APP_ID, appId);
                        statsMap.put("type", hitType);
                        ret.put(bucket.getKeyAsString(), statsMap);
                    }
                }

            }
            return ret;
        } catch (IOException e) {
            return Collections.emptyMap();
        }

    }

    /**
     * Returns the raw source maps of calls whose signature equals the given one exactly, newest
     * first. At most monitor.apicall.limit.es.count hits are returned, default 2000.
     */
    @Override
    public List<Map<String, Object>> apiCallDetail(Date start, Date end, String signature) {
        // Stays null when the status is not 200, while an IOException returns an empty list, so
        // callers must handle both.
        List<Map<String, Object>> ret = null;
        try {
            final SearchRequest searchRequest = new SearchRequest();

            final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

            boolQueryBuilder.must(QueryBuilders.rangeQuery(COLLECTION_TIME).gte(start.getTime()).lte(end.getTime()));
            boolQueryBuilder.must(QueryBuilders.termQuery(SIGNATURE_KEYWORD, signature));

            sourceBuilder.query(boolQueryBuilder);
            // Reads the same property as apiCallStats but uses it here as a page size for
            // documents, not a bucket count.
            sourceBuilder.size(Integer.getInteger("monitor.apicall.limit.es.count", 2000));
            sourceBuilder.sort(COLLECTION_TIME, SortOrder.DESC);

            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(start, end, Constant.API_CALL_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            final SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            final RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                // totalHits counts every match, not only the hits returned, so this only sets the
                // capacity; the list holds the returned hits alone.
                ret = new ArrayList<>((int) searchResponse.getHits().totalHits);
                for (SearchHit searchHit : searchHits) {
                    ret.add(searchHit.getSourceAsMap());

                }

            }
            return ret;
        } catch (IOException e) {
            return Collections.emptyList();
        }

    }

    /**
     * Summarises flow-control records per resource for one application over the startDate to
     * endDate range in searchMap. Averages divide by the document count; rates such as blockQps,
     * passQps and threadNum divide a sum by the length of the window in seconds. Maxima and
     * totalQps are returned as raw aggregate values, truncated to whole numbers.
     */
    @Override
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> searchMap) {
        Map<String, Map<String, Object>> ret = new HashMap<>(32);
        try {

            Date start = (Date) searchMap.get("startDate");
            Date end = (Date) searchMap.get("endDate");
            // Whole seconds between the bounds, rounded down; for example, a 150500 ms window
            // gives 150 seconds, which is the divisor for the per-second rates below.
            long second = (end.getTime() - start.getTime()) / 1000;    //时间差以秒计算
            long minute = second / 60;
            minute = minute > 0 ? minute : 1;
            String appName = (String) searchMap.get("appName");
            String instanceId = (String) searchMap.get("instanceId");
            String resource = (String) searchMap.get("resource");
            final SearchRequest searchRequest = new SearchRequest();

            final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Up to monitor.armorlink.limit.es.count resource buckets, default 20000, each with
            // sum and max sub-aggregations read back below by name.
            final TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms("agg_resource").field("resource.keyword")
                            .size(Integer.getInteger("monitor.armorlink.limit.es.count", 20000));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_averageRt").field("averageRt"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_averageRt").field("averageRt"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_blockQps").field("blockQps"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_blockQps").field("blockQps"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_exceptionQps").field("exceptionQps"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_exceptionQps").field("exceptionQps"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_passQps").field("passQps"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_passQps").field("passQps"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_totalQps").field("totalQps"));
            componentBuilder.subAggregation(AggregationBuilders.sum("sum_threadNum").field("threadNum"));
            componentBuilder.subAggregation(AggregationBuilders.max("max_threadNum").field("threadNum"));

            sourceBuilder.aggregation(componentBuilder);
            final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

            boolQueryBuilder.must(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));
            // appName is always applied as an exact filter, while instanceId and resource are
            // added only when non-empty.
            boolQueryBuilder.must(QueryBuilders.termQuery("appName.keyword", appName));
            if (StringUtils.isNotEmpty(instanceId)) {
                boolQueryBuilder.must(QueryBuilders.termQuery("instanceId.keyword", instanceId));
            }

            if (StringUtils.isNotEmpty(resource)) {
                // Substring match on the resource name, built the same way as the signature filter
                // in apiCallStats.
                boolQueryBuilder.must(QueryBuilders.wildcardQuery("resource.keyword", "*" + resource + "*"));
            }
            // 查询条件，不为空添加，空查全部
            sourceBuilder.query(boolQueryBuilder);

            //目前聚合不需要文档内容，只在需要分页时使用
            sourceBuilder.size(0);

            searchRequest.source(sourceBuilder);
            searchRequest.indices(ElasticsearchClient.getIndices(start, end, Constant.ARMOR_LINK_DATA));
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            final SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            final RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                final Aggregations aggregations = searchResponse.getAggregations();

                if (aggregations != null) {
                    final Terms signatureTerms = aggregations.get("agg_resource");

                    for (Terms.Bucket bucket : signatureTerms.getBuckets()) {
                        Map<String, Object> statsMap = new HashMap<>(12);
                        long docCount = bucket.getDocCount();
                        // Keeps the divisor at least 1; a returned bucket already has one document
                        // or more.
                        docCount = docCount > 0 ? docCount : 1;
                        statsMap.put("count", docCount);
                        ParsedSum sum_averageRt = bucket.getAggregations().get("sum_averageRt");
                        ParsedMax maxAverageRt = bucket.getAggregations().get("max_averageRt");
                        // Mean of the per-document averageRt values, e.g. a sum of 300 over 4
                        // documents gives 75.
                        Double averageRt = sum_averageRt.getValue() / docCount;

                        ParsedSum sum_blockQps = bucket.getAggregations().get("sum_blockQps");
                        ParsedMax maxBlockQps = bucket.getAggregations().get("max_blockQps");
                        // Documents summed over the window give a per-second figure, e.g. a sum of
                        // 600 over a 120-second window gives 5.
                        Double blockQps = sum_blockQps.getValue() / second;

                        ParsedSum totalQps = bucket.getAggregations().get("sum_totalQps");

                        ParsedSum sum_passQps = bucket.getAggregations().get("sum_passQps");
                        ParsedMax maxPassQps = bucket.getAggregations().get("max_passQps");
                        Double passQps = sum_passQps.getValue() / second;

                        ParsedSum sum_threadNum = bucket.getAggregations().get("sum_threadNum");
                        ParsedMax maxThreadNum = bucket.getAggregations().get("max_threadNum");
                        // Computed the same way as the qps fields, a per-second sum over the
                        // window, and rounded specially when stored below.
                        Double threadNum = sum_threadNum.getValue() / second;

                        statsMap.put("averageRt", averageRt.longValue());
                        statsMap.put("maxAverageRt", new Double(maxAverageRt.getValue()).longValue());
                        statsMap.put("blockQps", blockQps.longValue());
                        statsMap.put("maxBlockQps", new Double(maxBlockQps.getValue()).longValue());
                        statsMap.put("passQps", (passQps.longValue()));
                        statsMap.put("maxPassQps", new Double(maxPassQps.getValue()).longValue());
                        statsMap.put("totalQps", new Double(totalQps.getValue()).longValue());
                        // A zero stays 0, any value above zero but below 1 is shown as 1, and
                        // larger values are truncated, e.g. 0.4 gives 1 and 2.7 gives 2.
                        statsMap.put("threadNum", threadNum == 0 ? 0 : threadNum < 1 ? 1 : threadNum.intValue());
                        statsMap.put("maxThreadNum", new Double(maxThreadNum.getValue()).intValue());
                        ret.put(bucket.getKeyAsString(), statsMap);
                    }
                }

            }
            return ret;
        } catch (IOException e) {
            return Collections.emptyMap();
        }

    }


    /**
     * Finds up to 20 root spans matching the filters in searchMap and lists each one in treeList
     * with a label made of service name and duration. For the first hit only, it loads every span
     * of that trace and builds a nested tree with bar positions through getTreeNode. The raw hits
     * of that trace go under "list" and the tree under "tree". Any exception or Error returns an
     * empty map.
     */
    @Override
    public Map<String, Object> traceList(Date start, Date end, Map<String, String> searchMap) {
        try {
            Map<String, Object> retMap = new HashMap<>(8);
            List<Map<String, Object>> treeList = new ArrayList<>(32);
            // The index prefix comes from the system property trace.sword.es.index, with a default
            // built from the cluster name; clearHistoryData reads the same setting.
            String indexPre = System.getProperty("trace.sword.es.index", Constant.CLUSTER_NAME + "-span-");
            String[] indices = ElasticsearchClient.getIndices(start, end, indexPre);
            SearchRequest searchRequest = new SearchRequest();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();

            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

            String serviceName = searchMap.get("serviceName");
            if (StringUtils.isNotEmpty(serviceName)) {
                boolQuery.filter(QueryBuilders.termQuery("serviceName.keyword", serviceName));
            }
            String traceId = searchMap.get("traceId");
            if (StringUtils.isNotEmpty(traceId)) {
                boolQuery.filter(QueryBuilders.termQuery("traceId.keyword", traceId));
            }

            String userName = searchMap.get("userName");
            if (StringUtils.isNotEmpty(userName)) {
                boolQuery.filter(QueryBuilders.termQuery("tags.userName.keyword", userName));
            }

            String instanceId = searchMap.get("instanceId");
            if (StringUtils.isNotEmpty(instanceId)) {
                boolQuery.filter(QueryBuilders.termQuery("instanceId.keyword", instanceId));
            }

            String appId = searchMap.get("appId");
            if (StringUtils.isNotEmpty(appId)) {
                boolQuery.filter(QueryBuilders.termQuery("tags.appId.keyword", appId));
            }


            // The from and to strings are passed to Elasticsearch as given, so their format must
            // be one the timestamp_millis mapping accepts; null leaves that side open.
            boolQuery.filter(QueryBuilders.rangeQuery("timestamp_millis").gte(searchMap.get("from")).lte(searchMap.get("to")));


            Object duration = searchMap.get("duration");
            if (duration != null) {
                // The value is multiplied by 1000 before comparison with the duration field, e.g.
                // 5 becomes a lower bound of 5000.
                Long minDurationMillis = Long.valueOf(duration.toString());
                boolQuery.filter(QueryBuilders.rangeQuery(DURATION).gte(minDurationMillis * 1000));
            }

            // Only spans without a parentId field count as trace roots for the list.
            boolQuery.mustNot(QueryBuilders.existsQuery("parentId"));

            // At most 20 roots; no sort is set, so they come back in relevance order.
            sourceBuilder.query(boolQuery).size(20);

            IndicesOptions indicesOptions = IndicesOptions.fromOptions(true, true, false, false);
            // Restricts the search to the mapping types "type" and "doc" in addition to the
            // indices.
            searchRequest.indices(indices).types("type", "doc").source(sourceBuilder).indicesOptions(indicesOptions);

            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = searchResponse.getHits().getHits();

            JSONArray array = new JSONArray();
            // Ensures only the first root triggers the full-trace search, keeping this to two
            // requests per call.
            boolean onlyOne = false;
            for (SearchHit hit : hits) {
                Map<String, Object> source = hit.getSourceAsMap();
                String traceIdStr = source.get("traceId").toString();

                Map<String, Object> treeNode = new HashMap<>(8);
                // The duration must be stored as a JSON integer; any other numeric type fails this
                // cast and the outer catch returns an empty map.
                int spanDuration = (int) source.get(DURATION);
                String name;
                // The label switches units above 1000, e.g. 2500 shows as "[2ms]" after integer
                // division and 800 as "[800μs]".
                if (spanDuration > 1000) {
                    name = "[" + (spanDuration / 1000) + "ms]";
                } else {
                    name = "[" + spanDuration + "μs]";
                }
                treeNode.put(ID, source.get(ID));

                treeNode.put("label", source.get("serviceName") + name);
                treeNode.put("value", traceIdStr);
                treeNode.put("serviceName", source.get("name"));
                treeNode.put(DURATION, spanDuration);
                treeNode.put("timestamp", source.get("timestamp_millis"));
                treeList.add(treeNode);

                // The trace search loads every span sharing the first root's traceId.
                if (!onlyOne) {
                    final SearchRequest traceRequest = new SearchRequest();
                    final SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();

                    final BoolQueryBuilder traceQuery = QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("traceId.keyword", traceIdStr));
                    final String maskServiceName = searchMap.get("maskServiceName");
                    final String minDuration = searchMap.get("minDuration");
                    float filterSpan = 0;
                    if (StringUtils.isNotEmpty(minDuration)) {
                        // minDuration is multiplied by 1000 the same way as the root filter, e.g.
                        // "1.5" becomes 1500; spans at or below it are dropped from the tree, not
                        // from the raw list.
                        filterSpan = Float.parseFloat(minDuration) * 1000;
                    }
                    if (StringUtils.isNotEmpty(maskServiceName)) {
                        String[] split = maskServiceName.split(",");
                        // maskServiceName is a comma-separated list of service names excluded from
                        // the trace.
                        traceQuery.mustNot(QueryBuilders.termsQuery("serviceName.keyword", split));
                    }
                    // At most 2000 spans in start order, collapsed on id.keyword so that each span
                    // id contributes one document even if it is stored more than once.
                    searchSourceBuilder.query(traceQuery).size(2000).sort("timestamp_millis", SortOrder.ASC)
                            .collapse(new CollapseBuilder("id.keyword"));

                    traceRequest.source(searchSourceBuilder).indices(indices).types("type", "doc").indicesOptions(indicesOptions);

                    SearchResponse traceResponse = esClient.search(traceRequest, RequestOptions.DEFAULT);
                    SearchHit[] searchHits = traceResponse.getHits().getHits();

                    // May be null when the trace search returns no hits, in which case the tree
                    // array stays empty.
                    JSONObject node = this.getTreeNode(searchHits, filterSpan);
                    if (node != null) {
                        array.add(node);
                    }

                    // Holds the SearchHit array itself, not converted maps, so serialising retMap
                    // depends on how the caller handles SearchHit.
                    retMap.put("list", searchHits);
                    onlyOne = true;
                }
            }

            // "tree" holds at most one element, the tree of the first root.
            retMap.put("tree", array);
            retMap.put("treeList", treeList);
            return retMap;
        } catch (Exception | Error e) {
            return Collections.EMPTY_MAP;
        }

    }

    /**
     * Picks the first span without a parentId as the root, attaches its children recursively and
     * positions them. If no span lacks a parentId, the first hit is used as the root instead, and
     * in that case it gets no startPercent or midPercent of its own.
     */
    private JSONObject getTreeNode(SearchHit[] searchHits, float minDuration) {
        JSONObject rootNode = null;
        for (SearchHit searchHit : searchHits) {
            JSONObject nodeSource = JSONObject.parseObject(searchHit.getSourceAsString());
            // Spans that have a parent are skipped until a root is found; the loop stops after the
            // first root.
            if (!StringUtils.isEmpty(nodeSource.getString(PARENT_ID))) {
                continue;
            }
            rootNode = nodeSource;
            rootNode.put("startPercent", 0);
            rootNode.put("midPercent", 100);
            String id = nodeSource.getString(ID);
            // findChildes parses each source again, so the children are new objects separate from
            // nodeSource and from each other.
            final JSONArray childes = findChildes(searchHits, id, minDuration);

            nodeSource.put(CHILDREN, childes);
            final float duration = rootNode.getFloatValue(DURATION);
            // Children are laid out at the end of the root's span. For example, a root of 1000
            // with children of 300 and 200 starts the position at 1000 - 500 = 500.
            this.position = duration - sumChildDuration(childes);
            // Must follow the position assignment above, because formatTree reads and advances
            // this shared field.
            formatTree(rootNode, searchHits, duration, minDuration);
            break;
        }

        // Fallback for a trace whose spans all have a parent.
        if (rootNode == null && searchHits.length > 0) {
            rootNode = JSONObject.parseObject(searchHits[0].getSourceAsString());
            final float duration = rootNode.getFloatValue(DURATION);
            final String id = rootNode.getString(ID);
            final JSONArray childes = findChildes(searchHits, id, minDuration);
            rootNode.put(CHILDREN, childes);
            this.position = duration - sumChildDuration(childes);
            formatTree(rootNode, searchHits, duration, minDuration);
        }
        return rootNode;
    }

    /**
     * Sets the node's bar from the shared position: startPercent = position / rootDuration * 100
     * and midPercent = start plus the node's share. For example, with position 500, a root of 1000
     * and a node of 300, start is 50 and midPercent is 80.
     */
    private float computerNodePosition(JSONObject object, float rootDuration) {
        float childDuration = object.getFloatValue(DURATION);
        float midPercent = childDuration / rootDuration * 100;

        // A rootDuration of 0 gives a non-finite float rather than an exception, because this is
        // float division.
        float start = this.position / rootDuration * 100;

        object.put("startPercent", start);
        object.put("midPercent", midPercent + start);
        return childDuration;
    }

    /**
     * Adds the duration fields of the direct children only; a missing duration counts as 0 through
     * getFloatValue.
     */
    private float sumChildDuration(JSONArray childes) {
        int size = childes.size();
        float sum = 0;
        for (int i = 0; i < size; i++) {
            JSONObject object = childes.getJSONObject(i);
            final float childDu = object.getFloatValue(DURATION);
            sum += childDu;
        }

        return sum;
    }

    /**
     * Returns the spans whose parentId equals id and whose duration is strictly above minDuration.
     * A span filtered out here never becomes a parent in the tree, so its whole subtree is
     * dropped.
     */
    private JSONArray findChildes(SearchHit[] searchHits, String id, float minDuration) {
        JSONArray array = new JSONArray();
        for (SearchHit searchHit : searchHits) {
            // Every call parses all hits again, so each call returns new JSON objects and changes
            // to one node do not touch the others.
            JSONObject nodeSource = JSONObject.parseObject(searchHit.getSourceAsString());
            int duration = nodeSource.getIntValue(DURATION);

            // The integer duration is compared with the float threshold, so with a threshold of
            // 1500 a span of exactly 1500 is excluded.
            if (duration > minDuration) {
                String parentId = nodeSource.getString(PARENT_ID);
                if (StringUtils.isNotEmpty(parentId)) {
                    if (parentId.equals(id)) {
                        array.add(nodeSource);
                    }
                }
            }
        }
        return array;
    }

    /**
     * Walks the children in order, positioning each from the shared position and recursing into
     * its own children. After a leaf, position moves past the leaf's duration. Before recursing,
     * it moves past the part of the parent not covered by its children, so grandchildren sit at
     * the end of their parent's bar.
     */
    private void formatTree(JSONObject rootNode, SearchHit[] searchHits, float rootDuration, float minDuration) {
        JSONArray children = rootNode.getJSONArray(CHILDREN);
        int size = children.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = children.getJSONObject(i);
            // Must run before position is advanced, so that the node starts where the previous
            // sibling ended.
            this.computerNodePosition(jsonObject, rootDuration);
            final String id = jsonObject.getString(ID);
            final JSONArray childes = findChildes(searchHits, id, minDuration);
            if (childes.size() > 0) {
                // For example, a node of 300 at position 500 with children totalling 100 moves
                // position to 700, and its children are then placed from 70% onward.
                this.position += jsonObject.getFloatValue(DURATION) - this.sumChildDuration(childes);
                jsonObject.put(CHILDREN, childes);
                formatTree(jsonObject, searchHits, rootDuration, minDuration);
            } else {
                // A leaf simply moves position past itself, e.g. 500 + 300 = 800, so the next
                // sibling starts at 80%.
                this.position += jsonObject.getFloatValue(DURATION);
            }


        }
    }

    /**
     * Returns the instance list for the metric indices covering start to end. Unless "init" is
     * true, it also returns series for each "ip-metric" pair requested in "metrics". Each distinct
     * address gets its own search for the newest 100 gauge documents since start, reversed into
     * time order and formatted by formatData. A failure for one address skips it, while a failure
     * earlier returns what ret holds so far.
     */
    @Override
    public JSONObject queryMetrics(Map<String, Object> params) {
        JSONObject ret = new JSONObject();
        try {
            // The trailing Z is a quoted literal, so these strings are read in the JVM's default
            // time zone, not as UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            String start = params.get("start").toString();
            String endStr = params.get("end").toString();
            Date end;
            // An empty end means now; start has no such default and must parse.
            if (StringUtils.isEmpty(endStr)) {
                end = new Date();
            } else {
                end = dateFormat.parse(endStr);
            }


            Date startDate = dateFormat.parse(start);

            String[] indices = ElasticsearchClient.getIndices(startDate, end, Constant.METRIC_INDEX_PRE);
            // Runs before the init check, so an init call still pays for the instance aggregation.
            ret.put("instanceList", this.getAllInstance(indices));

            // The "init" value must be a Boolean; a missing or differently typed value ends in the
            // outer catch, which leaves only the instance list.
            if ((boolean) params.get("init")) {
                return ret;
            }
            List<String> metrics = (List<String>) params.get("metrics");

            Set<String> ips = new HashSet<>(16);
            Set<String> sources = new HashSet<>(16);
            for (String metric : metrics) {
                String[] strings = metric.split(METRIC_SPLIT_SYMBOL);
                ips.add(strings[0]);
                sources.add(strings[1]);
            }


            final SearchRequest searchRequest = new SearchRequest();
            final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            // boolQuery is never set as the main query; it only reaches the search through the
            // per-address post filter below.
            boolQuery.filter(QueryBuilders.termQuery("metrics_type.keyword", "gauge"));
            boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(startDate.getTime()));
            // Newest first, so the 100 hits are the latest since start; they are reversed after
            // each search.
            sourceBuilder.sort(TIMESTAMP, SortOrder.DESC).size(100);

            // The request and source builder are shared by every iteration, and only the post
            // filter changes between searches.
            searchRequest.source(sourceBuilder).indices(indices).indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            // One search per distinct address, run one after another.
            for (String ip : ips) {
                try {
                    // each ip gets its own filter on top of the shared conditions
                    BoolQueryBuilder ipQuery = QueryBuilders.boolQuery().filter(boolQuery)
                            .filter(QueryBuilders.termsQuery("ip.keyword", new String[]{ip}));
                    // Replaces the previous address's filter on the shared builder; it must be set
                    // before the search that follows.
                    sourceBuilder.postFilter(ipQuery);
                    SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
                    SearchHit[] searchHits = searchResponse.getHits().getHits();
                    // Turns newest-first into oldest-first, so the xAxis arrays built by series
                    // increase in time.
                    ArrayUtils.reverse(searchHits);
                    JSONObject data = this.formatData(ip, sources, searchHits);
                    // Keys include the address, so data from different addresses never overwrite
                    // each other.
                    ret.putAll(data);
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Builds one series object per metric under the key "ip-metric", appending each hit in order
     * through series; the arrays inside stay in step because every hit adds one element to each of
     * them.
     */
    private JSONObject formatData(String ip, Set<String> metrics, SearchHit[] searchHits) {
        JSONObject ret = new JSONObject();
        for (SearchHit searchHit : searchHits) {
            JSONObject source = JSONObject.parseObject(searchHit.getSourceAsString());
            for (String metric : metrics) {
                // The same key is reused for every hit, so the first hit creates the series object
                // and later hits extend it.
                String key = ip + METRIC_SPLIT_SYMBOL + metric;
                if (ret.containsKey(key)) {
                    this.series(source, metric, ret.getJSONObject(key));
                } else {
                    JSONObject data = new JSONObject();
                    this.series(source, metric, data);

                    ret.put(key, data);
                }
            }

        }

        return ret;
    }

    /**
     * Fills the series for one metric from one document, creating the arrays on the first call and
     * appending on later ones. Each case writes its own keys, for example max, used, committed and
     * xAxis for the memory metrics, or value and xAxis for single values. An unknown metric leaves
     * only appName.
     */
    private void series(JSONObject source, String metric, JSONObject data) {
        String xAxisValue = source.getString("xAxis");
        // Overwritten on every call, so the series keeps the appName of the last document
        // appended.
        data.put("appName", source.getString("appName"));
        switch (metric) {
            case "heapMemory": {
                this.fillMemoryData(source, "heap", data);
                break;
            }
            case "nonHeapMemory": {
                this.fillMemoryData(source, "non-heap", data);
                break;
            }
            case "metaspace": {
                this.fillMemoryData(source, "pools.Metaspace", data);
                break;
            }
            case "codeCache": {
                this.fillMemoryData(source, "pools.Code-Cache", data);
                break;
            }
            case "GCDuration": {
                // The existence of fullGc alone decides between appending and creating; yongGc and
                // xAxis are assumed to have been created with it.
                JSONArray FullGc = data.getJSONArray("fullGc");
                Object fullValue = source.get(METRIC_GC + "PS-MarkSweep" + "." + "time");
                final Object yongValue = source.get(METRIC_GC + "PS-Scavenge" + "." + "time");
                if (FullGc != null) {
                    FullGc.add(fullValue);
                    data.getJSONArray("yongGc").add(yongValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray fullGcData = new JSONArray();
                    fullGcData.add(fullValue);

                    JSONArray yongGcData = new JSONArray();
                    yongGcData.add(yongValue);

                    JSONArray xAxisData = new JSONArray();
                    xAxisData.add(xAxisValue);

                    data.put("fullGc", fullGcData);
                    data.put("yongGc", yongGcData);
                    data.put("xAxis", xAxisData);
                }
                break;
            }
            // Reads the loaded-class count from the system metric prefix; a missing field adds
            // null to the array, keeping it aligned with xAxis.
            case "class": {
                JSONArray classData = data.getJSONArray("value");
                final Object classValue = source.get(METRIC_SYSTEM + "LoadedClassCount" + "." + "value");
                if (classData != null) {
                    classData.add(classValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(classValue);
                    JSONArray xAxisData = new JSONArray();
                    data.put("value", array);
                    xAxisData.add(xAxisValue);
                    data.put("xAxis", xAxisData);
                }
                break;
            }
            case "cpuLoadAvg": {
                final JSONArray value = data.getJSONArray("value");
                Object cpu = source.get(METRIC_SYSTEM + "cpuLoadAvg" + "." + "mean");
                if (value != null) {
                    value.add(cpu);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(cpu);
                    JSONArray xAxisData = new JSONArray();
                    data.put("value", array);
                    xAxisData.add(xAxisValue);
                    data.put("xAxis", xAxisData);
                }
                break;
            }
            case "systemMem": {
                this.fillPhysicalMemory(source, "physicalMemory", data);
                break;
            }
            case "swapMem": {
                this.fillPhysicalMemory(source, "swapSpace", data);
                break;
            }
            case "sqlExecTime": {
                JSONArray mean = data.getJSONArray("mean");
                final Object meanValue = source.get("kd.metrics.sql.execute.mean");
                final Object maxValue = source.get("kd.metrics.sql.execute.max");
                if (mean != null) {
                    mean.add(meanValue);
                    data.getJSONArray(MAX).add(maxValue);
                    data.getJSONArray("xAxis").add(xAxisValue);
                } else {
                    JSONArray meanData = new JSONArray();
                    meanData.add(meanValue);
                    JSONArray maxData = new JSONArray();
                    maxData.add(maxValue);

                    JSONArray xAxisData = new JSONArray();
                    xAxisData.add(xAxisValue);

                    data.put(MAX, maxData);
                    data.put("mean", meanData);
                    data.put("xAxis", xAxisData);
                }
                break;
            }
            case "webReqTime": {
                this.fillSingerData(source, "kd.metrics.servletfilter.requestTimer", data);
                break;
            }
            case "dubboWaitTime": {
                this.fillSingerData(source, "kd.metrics.dubbo.thread.queuewait", data);
                break;
            }
            // Metric names not listed leave data holding only appName.
            default: {
            }
        }
    }

    /**
     * Appends one raw field value and the document's xAxis, creating both arrays on first use; a
     * missing field adds null, so the two arrays keep equal length.
     */
    private void fillSingerData(JSONObject source, String metric, JSONObject data) {  //NOSONAR
        String xAxis = source.getString("xAxis");
        JSONArray value = data.getJSONArray("value");
        Object metricValue = source.get(metric);
        if (value != null) {
            value.add(metricValue);
            data.getJSONArray("xAxis").add(xAxis);
        } else {
            JSONArray array = new JSONArray();
            array.add(metricValue);
            JSONArray xAxisData = new JSONArray();
            data.put("value", array);
            xAxisData.add(xAxis);
            data.put("xAxis", xAxisData);
        }
    }


    /**
     * Appends the max, used and committed values of one memory area, divided by 1024 * 1024 with
     * integer division. For example, 536870912 becomes 512 and anything below 1048576 becomes 0.
     * getLongValue gives 0 for a missing field.
     */
    private void fillMemoryData(JSONObject source, String metric, JSONObject data) {
        JSONArray max = data.getJSONArray(MAX);
        // The product fits in an int before widening to long, so no overflow occurs here.
        long unit = 1024 * 1024;
        long maxValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + MAX) / unit;
        long usedValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + USED) / unit;
        long committedValue = source.getLongValue(METRIC_MEMORY_PRE + metric + "." + COMMITTED) / unit;
        String xAxis = source.getString("xAxis");
        if (max != null) {
            max.add(maxValue);
            data.getJSONArray(USED).add(usedValue);
            data.getJSONArray(COMMITTED).add(committedValue);
            data.getJSONArray("xAxis").add(xAxis);
        } else {
            JSONArray maxData = new JSONArray();
            JSONArray usedData = new JSONArray();
            JSONArray committedData = new JSONArray();
            JSONArray xAxisData = new JSONArray();

            maxData.add(maxValue);
            usedData.add(usedValue);
            committedData.add(committedValue);
            xAxisData.add(xAxis);

            data.put(MAX, maxData);
            data.put(USED, usedData);
            data.put(COMMITTED, committedData);
            data.put("xAxis", xAxisData);
        }


    }

    /**
     * Same pattern as fillMemoryData for the total, free and used fields of a system memory area,
     * each divided by 1048576; the total array's presence decides between creating and appending.
     */
    private void fillPhysicalMemory(JSONObject source, String metric, JSONObject data) {
        String xAxisValue = source.getString("xAxis");
        JSONArray total = data.getJSONArray("total");
        long unit = 1024 * 1024;
        long totalValue = source.getLongValue(METRIC_SYSTEM + metric + ".total") / unit;
        long freeValue = source.getLongValue(METRIC_SYSTEM + metric + ".free") / unit;
        long usedValue = source.getLongValue(METRIC_SYSTEM + metric + "." + USED) / unit;
        if (total != null) {
            total.add(totalValue);
            data.getJSONArray("xAxis").add(xAxisValue);
            data.getJSONArray("free").add(freeValue);
            data.getJSONArray(USED).add(usedValue);
        } else {
            JSONArray totalData = new JSONArray();
            JSONArray freeData = new JSONArray();
            JSONArray usedData = new JSONArray();
            totalData.add(totalValue);
            freeData.add(freeValue);
            usedData.add(usedValue);
            JSONArray xAxisData = new JSONArray();
            xAxisData.add(xAxisValue);

            data.put("total", totalData);
            data.put("free", freeData);
            data.put(USED, usedData);
            data.put("xAxis", xAxisData);
        }


    }

    /**
     * Lists the instances seen in the given indices as a map from appName, a newline and ip to the
     * string "dead". At most 1000 instance ids are read, each from one sample document; any
     * exception returns what was collected so far.
     */
    private JSONObject getAllInstance(String[] indices) {
        JSONObject ret = new JSONObject();
        try {
            final SearchRequest searchRequest = new SearchRequest();

            final SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Grouped by instanceId, but the result key is built from appName and ip, so instances
            // sharing both collapse into one entry.
            final TermsAggregationBuilder componentBuilder =
                    AggregationBuilders.terms("agg_instanceId").field("instanceId.keyword").size(1000);
            componentBuilder.subAggregation(AggregationBuilders.topHits("doc_Source").size(1));

            sourceBuilder.aggregation(componentBuilder);

            sourceBuilder.size(0);

            searchRequest.source(sourceBuilder);
            searchRequest.indices(indices);
            searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

            final SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            final RestStatus status = searchResponse.status();
            if (status.getStatus() == 200) {
                final Aggregations aggregations = searchResponse.getAggregations();
                if (aggregations != null) {
                    final Terms instanceTerms = aggregations.get("agg_instanceId");
                    for (Terms.Bucket bucket : instanceTerms.getBuckets()) {
                        final ParsedTopHits parsedTopHits = bucket.getAggregations().get("doc_Source");
                        SearchHit[] hits = parsedTopHits.getHits().getHits();
                        Map<String, Object> sourceAsMap = hits[0].getSourceAsMap();
                        // Every entry starts as "dead"; nothing in this method sets any other
                        // value.
                        ret.put(sourceAsMap.get("appName") + "\n" + sourceAsMap.get("ip"), "dead");
                    }
                }
            }
        } catch (Exception ex) {
        }
        return ret;
    }
}
