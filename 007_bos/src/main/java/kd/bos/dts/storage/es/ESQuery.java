/*
 * Declares read operations over one Elasticsearch index and type. It offers searches that take
 * field lists, a query string, date bounds and from/size arguments and return rows as string maps,
 * along with a count, an aggregation to per-key counts, an average and a combined search with
 * aggregation.
 */
package kd.bos.dts.storage.es;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dts.log.query.PageInfo;

import org.elasticsearch.client.RestHighLevelClient;

public interface ESQuery {

	public static ESQuery create(RestHighLevelClient client, String index, String type) {
		// Each call builds a new ESQueryImpl bound to the given client, index and type.
		return new ESQueryImpl(client, index, type);
	}

	/**
	 * Returns results wrapped in a PageInfo instead of a plain list.
	 */
	public PageInfo<Map<String, String>> searchConditionPage(String[] fields, String query, Date begin, Date end, int from, int size);

	public List<Map<String, String>> searchCondition(String[] fields, String query, int from, int size);

	public List<Map<String, String>> searchCondition(String[] fields, Date begin, Date end, int from, int size);

	public List<Map<String, String>> searchCondition(String[] fields, Date begin, Date end, String query, int from, int size);

	/**
	 * Same as the previous overload, with an extra dateField argument placed before the dates.
	 */
	public List<Map<String, String>> searchCondition(String[] fields, String dateField, Date begin, Date end, String query, int from, int size);

	public Map<String, Long> searchAgg(String[] fields, String field, Date begin, Date end, String query);

	public double searchAvg(String[] fields, String field, Date begin, Date end, String query);

	// 总数
	public long queryCount(String query);

	/**
	 * Extends the dateField overload with sort field and sort order strings.
	 */
	public List<Map<String, String>> searchCondition(String[] fields, String dateField, Date begin, Date end, String query, int from, int size,
			String sortField, String sortOrder);

	List<Map<String, Object>> searchConditionAndAgg(String query, String sortField, String[] fields);
}
