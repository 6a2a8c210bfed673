/*
 * Runs Elasticsearch searches against the one index and document type held by each instance,
 * turning optional date ranges and OQL-style where clauses into a bool query. Every public search
 * builds its own SearchRequest: a where condition is prefixed with a fixed select statement,
 * parsed by Query.fromOQL, and its filter is turned into a query through HighLevelFilterBuilder.
 * Plain searches copy the chosen fields of each hit into string maps. Grouping searches nest one
 * terms aggregation per field, named with a random UUID suffix, and walk the buckets recursively
 * to flatten them into keyed sums or a list of top documents.
 */
package kd.bos.dts.storage.es;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.log.query.PageInfo;
import kd.bos.exception.KDException;
import kd.bos.nosql.operate.Query;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.Avg;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class ESQueryImpl implements ESQuery {
	/**
	 * Shared by every search this instance issues; nothing here opens or closes it.
	 */
	private RestHighLevelClient client;
	private final String index;
	private final String type;
	
	/**
	 * Appended after every bucket key when parseAggregation builds a composite key, so keys end
	 * with it, e.g. "ERROR..app1..".
	 */
	public static final String SPLIT = "..";
	
	/**
	 * Turns a bare where condition into a full OQL statement that Query.fromOQL can parse; only
	 * the parsed filter is kept, so the table name plays no part in the search.
	 */
	private static final String CONDITIONPRE = "select * from dual ";

	/**
	 * Protected, so instances come from subclasses or code in this package.
	 */
	protected ESQueryImpl(RestHighLevelClient client, String index, String type) {
		super();
		this.client = client;
		this.index = index;
		this.type = type;
	}
	
	/**
	 * Filters by dts_timestap only when both dates are given and always sorts newest first on that
	 * field. The returned total is the hit count of the whole query, not of the page. The page
	 * field holds the offset, not a page number: fromIndex 40 with size 20 gives page 40.
	 */
	@Override
	public PageInfo<Map<String,String>> searchConditionPage(String[] selectfields,String whereCondition ,Date fromDate,Date toDate,int fromIndex ,int size){

		SearchRequest req = new SearchRequest(new String[] { index });
        
        req.types(new String[] {type});

        // Ignores an unavailable index and allows no index to match, so a missing index does not
        // fail the request; wildcard expansion is off.
        req.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = null;
        
        // If only one date is given, no time filter is applied at all; when both are given, the
        // range includes both ends, in epoch milliseconds.
        if(fromDate!=null&&toDate!=null) {
        	boolQueryBuilder = QueryBuilders.boolQuery();
        	boolQueryBuilder.must(QueryBuilders.rangeQuery("dts_timestap").gte(fromDate.getTime()).lte(toDate.getTime()));
        }
        
        if(whereCondition!=null&&whereCondition.length()>0) {
        	if(boolQueryBuilder==null) {
        		boolQueryBuilder = QueryBuilders.boolQuery();
        	}
        	StringBuilder oql = new StringBuilder(CONDITIONPRE);
        	// The test uses the trimmed lowercase text but appends the original. For example,
        	// "WHERE level = 'ERROR'" becomes "select * from dual  WHERE level = 'ERROR'", and
        	// "level = 'ERROR'" gets " where " inserted first.
        	if (whereCondition.trim().toLowerCase().startsWith("where")) {
			   oql.append(" ").append(whereCondition);
			} else {
			   oql.append(" where ").append(whereCondition);
			}
			// Parsing and conversion happen before the try block, so the IOException handler below
			// covers only the search call.
			QueryBuilder qb=Query.fromOQL(oql.toString()).getFilter().build(HighLevelFilterBuilder.getInstance());
			boolQueryBuilder.must(qb);
        }
        
        SortBuilder<FieldSortBuilder> sortBuilder = SortBuilders.fieldSort("dts_timestap").order(SortOrder.DESC);
        sourceBuilder.sort(sortBuilder);
        
        // A null builder means neither a date range nor a condition was given, so every document
        // matches; from and size set the page window.
        if(boolQueryBuilder==null) {
        	sourceBuilder.query(QueryBuilders.matchAllQuery()).from(fromIndex).size(size);
        }else {
        	sourceBuilder.query(boolQueryBuilder).from(fromIndex).size(size);
        }

        req.source(sourceBuilder);
        
        try {
			SearchResponse res = client.search(req, RequestOptions.DEFAULT);
			
			SearchHit[] hits = res.getHits().getHits();
			
			List<Map<String,String>> result = new ArrayList<>(4);
			
			Object v = null;
			
			// Each hit yields one row even when none of the selected fields is present, giving an
			// empty map. Fields that are missing or null are left out, and other values are stored
			// as their toString text.
			for(SearchHit hit:hits) {
				Map<String,Object> source = hit.getSourceAsMap();
				Map<String,String> row = new HashMap<String,String>(4);
				for(String field:selectfields) {
					v = source.get(field);
					if(v!=null) {
						row.put(field, v.toString());
					}
				}
				result.add(row);
			}
			PageInfo<Map<String,String>> pageInfo = new PageInfo<>(result);
			pageInfo.setTotal(res.getHits().getTotalHits());
			pageInfo.setPage(fromIndex);
			pageInfo.setSize(size);
			
			return pageInfo;
		} catch (IOException e) {
			// Network or transport failures become a KDException, unlike the aggregation methods,
			// which log and return a default.
			throw new KDException(e,DtsErrorCode.ioError, new Object[] {"ESQuery.query error"});
		}
	}
	
	@Override
	public List<Map<String,String>> searchCondition(String[] selectfields,String whereCondition ,int fromIndex ,int size){
		// The first null is the date field name, so the full overload adds no date range.
		return searchCondition(selectfields,null, null, null, whereCondition ,fromIndex , size);
	}

	@Override
	public List<Map<String,String>> searchCondition(String[] selectfields,Date fromDate,Date toDate,int fromIndex ,int size){
		// The overload it calls fixes the date field to dts_timestap, so both dates must be
		// non-null here: the full overload calls getTime on them whenever a field name is set.
		return searchCondition(selectfields,fromDate, toDate, null, fromIndex, size);
	}
	
	@Override
	public List<Map<String,String>> searchCondition(String[] selectfields,Date fromDate,Date toDate,String whereCondition ,int fromIndex ,int size){
		return searchCondition(selectfields, "dts_timestap",fromDate, toDate, whereCondition, fromIndex, size);
	}
	
	/**
	 * Passes no sort field, so hits come back in Elasticsearch's default score order.
	 */
	@Override
	public List<Map<String,String>> searchCondition(String[] selectfields,String dateFiled,Date fromDate,Date toDate,String whereCondition ,int fromIndex ,int size){
		return searchCondition(selectfields, dateFiled, fromDate, toDate, whereCondition, fromIndex, size,null,null);
	}
	
	/**
	 * Sums aggField for each distinct value of the grouping fields. One field goes to
	 * searchGroupString, which keys results by the bare value; several fields go to
	 * searchGroupStringMulit, which keys results by joined values. Unlike searchAvg, the date
	 * range is optional here.
	 */
	@Override
	public Map<String,Long> searchAgg(String[] aggName,String aggField,Date from,Date to,String whereCondition){
		SearchRequest searchRequest = new SearchRequest(index);
		searchRequest.types(type);
		searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		if(from!=null&&to!=null) {
			boolQueryBuilder.must(QueryBuilders.rangeQuery("dts_timestap").gte(from.getTime()).lte(to.getTime()));
        }
		
		if(whereCondition!=null&&whereCondition.length()>0) {
        	StringBuilder oql = new StringBuilder(CONDITIONPRE);
        	if (whereCondition.trim().toLowerCase().startsWith("where")) {
			   oql.append(" ").append(whereCondition);
			} else {
			   oql.append(" where ").append(whereCondition);
			}
			QueryBuilder qb=Query.fromOQL(oql.toString()).getFilter().build(HighLevelFilterBuilder.getInstance());
			boolQueryBuilder.must(qb);
        }
			
		sourceBuilder.query(boolQueryBuilder);
		// Size 0 returns no hits, only the aggregation results.
		sourceBuilder.size(0);
		if(aggName.length==1) {
			return searchGroupString(sourceBuilder, searchRequest,aggName[0],aggField);
		}else {
			return searchGroupStringMulit(sourceBuilder, searchRequest, aggName, aggField);
		}
	}
	
	/**
	 * Averages avgField over the matching documents and rounds half-up to two decimals, e.g. 2.125
	 * becomes 2.13. Both dates must be non-null, because the range is always added. An infinite
	 * average returns 0, and so does an IOException, which is only logged.
	 */
	@Override
	public double searchAvg(String[] aggNames,String avgField,Date from,Date to,String whereCondition){
		SearchRequest searchRequest = new SearchRequest(index);
		searchRequest.types(type);

		searchRequest.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
		
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		
		boolQueryBuilder.must(QueryBuilders.rangeQuery("dts_timestap").gte(from.getTime()).lte(to.getTime()));
		
		if(whereCondition!=null&&whereCondition.length()>0) {
        	StringBuilder oql = new StringBuilder(CONDITIONPRE);
        	if (whereCondition.trim().toLowerCase().startsWith("where")) {
			   oql.append(" ").append(whereCondition);
			} else {
			   oql.append(" where ").append(whereCondition);
			}
			QueryBuilder qb=Query.fromOQL(oql.toString()).getFilter().build(HighLevelFilterBuilder.getInstance());
			boolQueryBuilder.must(qb);
        }
		
		sourceBuilder.query(boolQueryBuilder);
		
		AggregationBuilder avgb = AggregationBuilders.avg(avgField).field(avgField);
		
		sourceBuilder.aggregation(avgb);
		
		searchRequest.source(sourceBuilder);
		
		try {
			SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
			Avg avg = response.getAggregations().get(avgField);
			Double value = avg.getValue();
			if(value.isInfinite()) {
				return 0;
			}
			BigDecimal bg = (new BigDecimal(value.doubleValue())).setScale(2, RoundingMode.HALF_UP);
			return bg.doubleValue();
		} catch (IOException e) {
			ExceptionLogger.error(ESQueryImpl.class, "searchAvg query error", e);
			return 0;
		}
		
 	}
	
	/**
	 * Groups by aggName's keyword sub-field and sums aggField in each bucket. The source is
	 * attached to the request before the aggregation is added; this works because the request
	 * holds the same builder object. No bucket size is set, so Elasticsearch's default of 10
	 * buckets applies.
	 */
	private Map<String,Long> searchGroupString(SearchSourceBuilder searchBuilder,SearchRequest searchRequest,String aggName,String aggField) {
		Map<String,Long> map= new HashMap<>();
		try {
			searchRequest.source(searchBuilder);

			// A random suffix makes the terms name unique; the name is kept so its result can be
			// found in the response.
			String termsName = (aggName + UUID.randomUUID().toString());
			TermsAggregationBuilder termsBuilder = AggregationBuilders.terms(termsName)
					.field(aggName+".keyword");
			
			SumAggregationBuilder sumb = AggregationBuilders.sum(aggField).field(aggField);
			
			termsBuilder.subAggregation(sumb);

			searchBuilder.aggregation(termsBuilder);

			SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);

			Map<String, Aggregation> aggMap = response.getAggregations().getAsMap();
			

			Terms terms = (Terms) aggMap.get(termsName);
			
			List<?> list = terms.getBuckets();


			Terms.Bucket buk;
			Sum sum;
			
			for (Object object : list) {
				buk = (Terms.Bucket) object;
				sum = buk.getAggregations().get(aggField);
				// The key can be cast to String because the grouping runs on a keyword field.
				String key = (String)buk.getKey();
				// The cast truncates the sum: a bucket summing 12.9 is stored as 12.
				long count = (long)sum.getValue();
				map.put(key, count);
			}
			
			return map;
			
			
		} catch (IOException e) {
			// Buckets already read stay in the returned map; after a failure it is usually empty.
			ExceptionLogger.error(ESQueryImpl.class, "searchGroupString query error", e);
			return map;
		}
		
	}
	
	/**
	 * 多字段结构化分组聚合查询
	 * @param aggNames 各分组聚合字段
	 * @param aggField 聚合结果字段
	 */
	private Map<String,Long> searchGroupStringMulit(SearchSourceBuilder searchBuilder,SearchRequest searchRequest,String[] aggNames,String aggField){
		Map<String,Long> map= new HashMap<>();
			
		try {

			searchRequest.source(searchBuilder);
			
			// One suffix is shared by all levels so parseAggregation can rebuild each level's
			// name.
			String roundStr = UUID.randomUUID().toString();
			
			
			SumAggregationBuilder sumb = AggregationBuilders.sum(aggField).field(aggField);
			
			

			TermsAggregationBuilder termsBuilder;
			TermsAggregationBuilder lastBuilder = null;
			
			// Nesting is built inside out. The first field's terms level holds the sum, and each
			// later field wraps the previous one. For {"app","level"}, level is outermost and app
			// holds the sum.
			for(String agn:aggNames) {
				termsBuilder =  AggregationBuilders.terms(agn+roundStr)
						.field(agn+".keyword");
				
				if(lastBuilder!=null) {
					termsBuilder.subAggregation(lastBuilder);
				}else {
					termsBuilder.subAggregation(sumb);
				}
				
				lastBuilder = termsBuilder;
			}
			
			// Only the outermost level is added; the inner levels travel inside it.
			searchBuilder.aggregation(lastBuilder);

			SearchResponse response = client.search(searchRequest, RequestOptions.DEFAULT);
			
			Aggregations aggresult = response.getAggregations();
			
			// Starting at the last index matches the outermost level. For {"app","level"}, a
			// bucket with level ERROR and app x becomes the key "ERROR..x..".
			parseAggregation(aggresult,map,aggNames.length-1,aggNames,aggField,"",roundStr);
			
			return map;
		} catch (IOException e) {
			ExceptionLogger.error(ESQueryImpl.class, "searchGroupString query error", e);
			return map;
		}
	}
	
	/**
	 * Recurses one terms level per call, with i counting down to -1. Each bucket's key and SPLIT
	 * are added to preKey. At i below 0 the sum is read, truncated to long and stored under the
	 * accumulated key.
	 */
	private void parseAggregation(Aggregations aggregations,Map<String,Long> map,int i,String[] aggNames , String aggField,String preKey,String roundStr) {
		
		if(i>=0) {
			Terms subTerms = (Terms) aggregations.get(aggNames[i]+roundStr);
			
			List<?> list = subTerms.getBuckets();
			
			Terms.Bucket buk;
			for (Object object : list) {
				buk = (Terms.Bucket) object;
				parseAggregation(buk.getAggregations(),map,i-1,aggNames,aggField,preKey+buk.getKeyAsString()+SPLIT,roundStr);
			}
		}else {
			Sum sum;
			sum = aggregations.get(aggField);
			long count = (long)sum.getValue();
			map.put(preKey, count);
		}
	}
	
	/**
	 * Requests a single hit and returns the total hit count. An IOException is logged and returns
	 * 0, the same value as no matches.
	 */
	@Override
	public long queryCount(String whereCondition){
		SearchRequest req = new SearchRequest(new String[] { index });
        
        req.types(new String[] {type});

        req.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = null;
        
        
        if(whereCondition!=null&&whereCondition.length()>0) {
        	if(boolQueryBuilder==null) {
        		boolQueryBuilder = QueryBuilders.boolQuery();
        	}
        	StringBuilder oql = new StringBuilder(CONDITIONPRE);
        	if (whereCondition.trim().toLowerCase().startsWith("where")) {
			   oql.append(" ").append(whereCondition);
			} else {
			   oql.append(" where ").append(whereCondition);
			}
			QueryBuilder qb=Query.fromOQL(oql.toString()).getFilter().build(HighLevelFilterBuilder.getInstance());
			boolQueryBuilder.must(qb);
        }
        
        if(boolQueryBuilder==null) {
        	// Only the total is used; size 1 keeps the returned hits small.
        	sourceBuilder.query(QueryBuilders.matchAllQuery()).from(0).size(1);
        }else {
        	sourceBuilder.query(boolQueryBuilder).from(0).size(1);
        }

        req.source(sourceBuilder);
        
        try {
			SearchResponse res = client.search(req, RequestOptions.DEFAULT);
			return res.getHits().getTotalHits();
		} catch (IOException e) {
			ExceptionLogger.error(ESQueryImpl.class, "searchGroupString query error", e);
			return 0;
		}
	}

	/**
	 * A non-null dateFiled needs both dates non-null, since getTime is called on them directly.
	 * Rows are built as in searchConditionPage, but no total is returned.
	 */
	@Override
	public List<Map<String, String>> searchCondition(String[] selectfields, String dateFiled,Date fromDate,Date toDate,String whereCondition,
			int fromIndex, int size,String orderByField,String sortType) {
		SearchRequest req = new SearchRequest(new String[] { index });
        
        req.types(new String[] {type});

        req.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = null;
        
        if(dateFiled!=null) {
        	boolQueryBuilder = QueryBuilders.boolQuery();
        	boolQueryBuilder.must(QueryBuilders.rangeQuery(dateFiled).gte(fromDate.getTime()).lte(toDate.getTime()));
        }
        
        
        if(whereCondition!=null&&whereCondition.length()>0) {
        	if(boolQueryBuilder==null) {
        		boolQueryBuilder = QueryBuilders.boolQuery();
        	}
        	StringBuilder oql = new StringBuilder(CONDITIONPRE);
        	if (whereCondition.trim().toLowerCase().startsWith("where")) {
			   oql.append(" ").append(whereCondition);
			} else {
			   oql.append(" where ").append(whereCondition);
			}
			QueryBuilder qb=Query.fromOQL(oql.toString()).getFilter().build(HighLevelFilterBuilder.getInstance());
			boolQueryBuilder.must(qb);
        }
        
        if(boolQueryBuilder==null) {
        	sourceBuilder.query(QueryBuilders.matchAllQuery()).from(fromIndex).size(size);
        }else {
        	sourceBuilder.query(boolQueryBuilder).from(fromIndex).size(size);
        }
        
        if(orderByField!=null) {
        	SortBuilder<FieldSortBuilder> sortBuilder = null;
        	// The match is exact and case-sensitive: only "desc" sorts descending, and "DESC",
        	// null or anything else sorts ascending. With no orderByField, no sort is added.
        	if("desc".equals(sortType)) {
        		sortBuilder = SortBuilders.fieldSort(orderByField).order(SortOrder.DESC);
        	}else {
        		sortBuilder = SortBuilders.fieldSort(orderByField).order(SortOrder.ASC);
        	}
        	sourceBuilder.sort(sortBuilder);
        }

        req.source(sourceBuilder);
        
        try {
			SearchResponse res = client.search(req, RequestOptions.DEFAULT);
			
			SearchHit[] hits = res.getHits().getHits();
			
			List<Map<String,String>> result = new ArrayList<>(4);
			
			Object v = null;
			
			for(SearchHit hit:hits) {
				Map<String,Object> source = hit.getSourceAsMap();
				Map<String,String> row = new HashMap<>(4);
				for(String field:selectfields) {
					v = source.get(field);
					if(v!=null) {
						row.put(field, v.toString());
					}
				}
				result.add(row);
			}
			return result;
		} catch (IOException e) {
			throw new KDException(e,DtsErrorCode.ioError, new Object[] {"ESQuery.query error"});
		}
	}

	/**
	 * 多字段分组查询，每组仅返回一条。
	 * 
	 * @param whereCondition 分组字段限定条件
	 * @param orderByField 设置排序字段
	 * @param aggNames 分组字段数组
	 */
	@Override
	public List<Map<String, Object>> searchConditionAndAgg(String whereCondition, String orderByField,
			String[] aggNames) {
		SearchRequest req = new SearchRequest(new String[] { index });
        
        req.types(new String[] {type});

        req.indicesOptions(IndicesOptions.fromOptions(true, true, false, false));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = null;
        
        
        if(whereCondition!=null&&whereCondition.length()>0) {
        	if(boolQueryBuilder==null) {
        		boolQueryBuilder = QueryBuilders.boolQuery();
        	}
        	StringBuilder oql = new StringBuilder(CONDITIONPRE);
        	if (whereCondition.trim().toLowerCase().startsWith("where")) {
			   oql.append(" ").append(whereCondition);
			} else {
			   oql.append(" where ").append(whereCondition);
			}
			QueryBuilder qb=Query.fromOQL(oql.toString()).getFilter().build(HighLevelFilterBuilder.getInstance());
			boolQueryBuilder.must(qb);
        }
        
        //在分组之前应限定总条数
        if(boolQueryBuilder!=null) {
        	// Without a where condition the source keeps its defaults, so the query matches all
        	// documents.
        	sourceBuilder.query(boolQueryBuilder).from(0).size(1000);
        }
        
        
        TermsAggregationBuilder termsBuilder;
		TermsAggregationBuilder lastBuilder = null;
        
        String roundStr = UUID.randomUUID().toString();
        
        // The top-hits level keeps a fixed name; only the terms levels carry the random suffix.
        String topField = "top_res";
        
        //按排序字段降序
        TopHitsAggregationBuilder topb = AggregationBuilders.topHits(topField)
        					.sort(SortBuilders.fieldSort(orderByField).order(SortOrder.DESC)).size(1);
        
        
        
        // Same inside-out nesting as searchGroupStringMulit, but the innermost level holds the
        // top-hits aggregation, so each leaf bucket yields its single document with the highest
        // orderByField.
        for(String agn:aggNames) {
			termsBuilder =  AggregationBuilders.terms(agn+roundStr)
					.field(agn+".keyword");
			if(lastBuilder!=null) {
				termsBuilder.subAggregation(lastBuilder);
			}else {
				termsBuilder.subAggregation(topb);
			}
			lastBuilder = termsBuilder;
		}
        
        sourceBuilder.aggregation(lastBuilder);


        req.source(sourceBuilder);
        
        try {
			SearchResponse res = client.search(req, RequestOptions.DEFAULT);
			
			List<Map<String, Object>> retList = new ArrayList<>(10);
			
			// Starts at the outermost level and appends one source map per leaf bucket, in bucket
			// order.
			parseTopAgg(res.getAggregations(), retList, aggNames.length-1, aggNames, topField, roundStr);
			
			return retList;
		} catch (IOException e) {
			throw new KDException(e,DtsErrorCode.ioError, new Object[] {"ESQuery.query error"});
		}
	}
	
	/**
	 * Walks the nested terms levels like parseAggregation but collects documents instead of sums.
	 * The raw source maps are added with Object values, not strings.
	 */
	private void parseTopAgg(Aggregations aggregations,List<Map<String, Object>> mList,int i,
					String[] aggNames , String topField,String roundStr) {
		// An empty aggregation set contributes nothing, which ends the recursion quietly for such
		// a bucket.
		if(aggregations.getAsMap()!=null&&aggregations.getAsMap().size()>0) {
			
			if(i>=0) {
				Terms subTerms = (Terms) aggregations.get(aggNames[i]+roundStr);
				List<?> list = subTerms.getBuckets();
				Terms.Bucket buk;
				for (Object object : list) {
					buk = (Terms.Bucket) object;
					parseTopAgg(buk.getAggregations(),mList,i-1,aggNames,topField,roundStr);
				}
			}else {
				TopHits topHits = (TopHits) aggregations.get(topField);
				for(SearchHit hit :topHits.getHits()) {
					mList.add(hit.getSourceAsMap());
				}
				
				
			}
		}
	}
	

}
