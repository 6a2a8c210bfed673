/*
 * Converts a parsed filter tree into Elasticsearch query builders, as a stateless singleton passed
 * to Filter.build. composeBulid passes itself to both children, so nested AND/OR trees become
 * nested bool queries; singleBulid maps each comparison to a term, terms, range or match query.
 */
package kd.bos.dts.storage.es;

import kd.bos.nosql.operate.CompareType;
import kd.bos.nosql.operate.Filter;
import kd.bos.nosql.operate.FilterBulider;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class HighLevelFilterBuilder implements FilterBulider<QueryBuilder> {
    
    private static FilterBulider<QueryBuilder> instance = new HighLevelFilterBuilder();
    
    public static FilterBulider<QueryBuilder> getInstance() {
        return instance;
    }

	@Override
	public QueryBuilder composeBulid(CompareType compareType, Filter<QueryBuilder> left, Filter<QueryBuilder> right) {
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		switch (compareType) {
		case AND:
			return query.must(left.build(this)).must(right.build(this));
		case OR:
			return query.should(left.build(this)).should(right.build(this));
		default:;
		}
		return null;
	}

	@Override
	public QueryBuilder singleBulid(CompareType compareType, String filed, Object value) {
		String storedField = getFiledStoreName(filed);
		BoolQueryBuilder query = QueryBuilders.boolQuery();
		switch (compareType) {
		case EQ:
			return query.must(QueryBuilders.termQuery(storedField, value));
		case NEQ:
			return query.mustNot(QueryBuilders.termQuery(storedField, value));
		case GT:
			return QueryBuilders.rangeQuery(storedField).gt(value);
		case GTE:
			return QueryBuilders.rangeQuery(storedField).gte(value);
		case LT:
			return QueryBuilders.rangeQuery(storedField).lt(value);
		case LTE:
			return QueryBuilders.rangeQuery(storedField).lte(value);
		case IN:
			return query.must(QueryBuilders.termsQuery(storedField, (Object[])value));
		case NIN:
			return query.mustNot(QueryBuilders.termsQuery(storedField, (Object[])value));
		default:return QueryBuilders.matchQuery(storedField, value);
		}
	}
	
	/**
	 * Returns the name unchanged, so filters use the field name as written in the condition.
	 */
	private String getFiledStoreName(String filed){
		return filed;
	}

}
