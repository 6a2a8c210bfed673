/*
 * Turns a LogQueryRequest into an Elasticsearch search body and returns it as JSON text. Each
 * non-empty request field adds an exact-match filter on that field's ".keyword" subfield, and
 * fields kept under the logtags object get the "logtags." prefix. The class name can instead be a
 * substring wildcard, or be fixed to the slow logger when the slow-query flag is set. A time range
 * filter is always added. Keywords are split on "||" and OR-ed as wildcards on the message.
 * Results are sorted newest first and capped at the requested size.
 */
package kd.bos.eye.api.log;

import java.util.List;

import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class QueryParamBuilder {
    private static final String SLOW_LOGGER_CLASSNAME = "kd.bos.slowlog.SlowLogger";
    //针对字段使用Keyword，避免分词
    private static final String KEYWORD = ".keyword";
    //Logtags部分内容的。
    private static final String LOG_TAGS = "logtags.";

    /**
     * Request whose getters drive every clause; it is only read here, so builder() can be called
     * more than once with the same result.
     */
    private LogQueryRequest queryRequest;

    private QueryParamBuilder(LogQueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    /**
     * Constructor is private, so this factory is the only way to get an instance.
     */
    public static QueryParamBuilder build(LogQueryRequest queryRequest) {
        return new QueryParamBuilder(queryRequest);
    }

    /**
     * Every condition goes into a filter clause, so all of them must match (AND) and none affects
     * scoring.
     */
    public String builder() {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

        if (StringUtils.isNotEmpty(queryRequest.getAppName())) {
            boolQuery.filter(QueryBuilders.termQuery("appName" + KEYWORD, queryRequest.getAppName()));
        }
        // The slow-query flag wins over any class name the caller typed: when set, getClassName()
        // is ignored and only the fixed slow logger class matches.
        if (queryRequest.isSlowQuery()) {
            boolQuery.filter(QueryBuilders.termQuery("className" + KEYWORD, SLOW_LOGGER_CLASSNAME));
        } else if (StringUtils.isNotEmpty(queryRequest.getClassName())) {
            // Wrapping in "*" makes this a substring match on the whole keyword value, e.g.
            // "LogQuery" matches "kd.bos.eye.api.log.LogQueryHandler"; keyword matching is
            // case-sensitive.
            boolQuery.filter(QueryBuilders.wildcardQuery("className" + KEYWORD, "*" + queryRequest.getClassName() + "*"));
        }
        if (StringUtils.isNotEmpty(queryRequest.getIp())) {
            boolQuery.filter(QueryBuilders.termQuery("ip" + KEYWORD, queryRequest.getIp()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getInstanceId())) {
            boolQuery.filter(QueryBuilders.termQuery("instanceId" + KEYWORD, queryRequest.getInstanceId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getMethodName())) {
            boolQuery.filter(QueryBuilders.termQuery("methodName" + KEYWORD, queryRequest.getMethodName()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getLevel())) {
            boolQuery.filter(QueryBuilders.termQuery("level" + KEYWORD, queryRequest.getLevel()));
        }
        // The fields from here on live inside the nested logtags object of each log document,
        // hence the prefix.
        if (StringUtils.isNotEmpty(queryRequest.getAppId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "appId" + KEYWORD, queryRequest.getAppId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getUserName())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "userName" + KEYWORD, queryRequest.getUserName()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getTenantId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "tenantId" + KEYWORD, queryRequest.getTenantId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getOpKey())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "opKey" + KEYWORD, queryRequest.getOpKey()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getOpMethod())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "opMethod" + KEYWORD, queryRequest.getOpMethod()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getUserID())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "userId" + KEYWORD, queryRequest.getUserID()));
        }

        if (StringUtils.isNotEmpty(queryRequest.getAccountId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "accountId" + KEYWORD, queryRequest.getAccountId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getTraceId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "traceId" + KEYWORD, queryRequest.getTraceId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getFormId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "formId" + KEYWORD, queryRequest.getFormId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getFormName())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "formName" + KEYWORD, queryRequest.getFormName()));
        }

        // Precondition: the list holds at least a start and an end; a null or shorter list throws
        // here. Both bounds are inclusive, and the strings are passed to Elasticsearch unchanged.
        List<String> time = queryRequest.getTime();
        boolQuery.filter(QueryBuilders.rangeQuery("time").gte(time.get(0)).lte(time.get(1)));

        // keywords are separated by "||" and matched with OR
        String keywords = queryRequest.getKeyword();
        if (StringUtils.isNotEmpty(keywords)) {
            // The pipes are regex-escaped because split takes a pattern, e.g. "error||timeout"
            // gives ["error", "timeout"].
            String[] keys = keywords.split("\\|\\|");
            BoolQueryBuilder keyQueryBuilder = QueryBuilders.boolQuery();
            for (String key : keys) {
                // Empty pieces, such as the middle of "a||||b", are skipped so they do not become
                // a "**" match-all wildcard.
                if (StringUtils.isNotEmpty(key)) {
                    keyQueryBuilder.should(QueryBuilders.wildcardQuery("message" +
                            KEYWORD, "*" + key + "*"));
                }
            }
            // The nested bool holds only should clauses, so at least one keyword must match; if
            // every piece was empty it has no clauses and filters nothing out.
            boolQuery.filter(keyQueryBuilder);
        }
        sourceBuilder.query(boolQuery);
        sourceBuilder.size(queryRequest.getSize());
        sourceBuilder.sort("time", SortOrder.DESC);

        searchRequest.source(sourceBuilder);
        // Returns only the body JSON built by the SearchSourceBuilder, not a full request.
        return sourceBuilder.toString();
    }
}
