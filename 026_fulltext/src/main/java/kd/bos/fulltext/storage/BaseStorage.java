package kd.bos.fulltext.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.common.ConstantKeys;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * What both storages share: filters to Elasticsearch queries, field mappings, query results to
 * documents (LIKE matches wrapped in the highlight tags) and the bulk failure message.
 */
public abstract class BaseStorage {

	/**
	 * Longest keyword indexed: Lucene takes at most 32766 bytes a term, 4 a character.
	 */
	private static final int MAX_KEYWORD_LENGTH = 8191;

	/**
	 * The fields of the last query's LIKE conditions and their text, for highlighting.
	 */
	protected Map<String, List<String>> likeHighLightMap = new LinkedHashMap<>();

	protected QueryBuilder getQueryBuilder(FilterField filter) {
		QueryBuilder qb = getLeafQueryBuilder(filter);
		for (Object[] nest : filter.getNests()) {
			QueryBuilder other = getQueryBuilder((FilterField) nest[1]);
			BoolQueryBuilder bool = QueryBuilders.boolQuery();
			if ("or".equals(nest[0])) {
				bool.should(qb).should(other).minimumShouldMatch(1);
			} else {
				bool.must(qb).must(other);
			}
			qb = bool;
		}
		return qb;
	}

	private QueryBuilder getLeafQueryBuilder(FilterField filter) {
		String name = filter.getName();
		Object value = filter.getValue();
		FTCompare cp = FTCompare.getValueOf(filter.getCompare());
		if (cp == null) {
			throw new KDException(BosErrorCode.fulltextException, "unknown compare:" + filter.getCompare());
		}
		switch (cp) {
		case LIKE:
			String text = String.valueOf(value);
			if (text.length() > ConstantKeys.MAX_LIKESTR_LEN) {
				text = text.substring(0, ConstantKeys.MAX_LIKESTR_LEN);
			}
			likeHighLightMap.computeIfAbsent(name, k -> new ArrayList<>()).add(text);
			return QueryBuilders.wildcardQuery(name, "*" + text.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?") + "*");
		case IN:
			Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
			if (ConstantKeys.ESID_FIELD.equals(name)) {
				String[] ids = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					ids[i] = String.valueOf(values[i]);
				}
				return QueryBuilders.idsQuery().addIds(ids);
			}
			return QueryBuilders.termsQuery(name, values);
		case MATCH:
			return QueryBuilders.matchQuery(name, value);
		case GT:
			return QueryBuilders.rangeQuery(name).gt(value);
		case LT:
			return QueryBuilders.rangeQuery(name).lt(value);
		case NOTNULL:
			return QueryBuilders.existsQuery(name);
		default:
			if (ConstantKeys.ESID_FIELD.equals(name)) {
				return QueryBuilders.idsQuery().addIds(String.valueOf(value));
			}
			return QueryBuilders.termQuery(name, value);
		}
	}

	/**
	 * The mapping JSON of the fields (the data type's entity name and pkid as keywords too): text
	 * as keyword, or analyzed text when a tokenizer other than keyword is named.
	 */
	protected String getFieldsMapping(String typeName, FieldIndex... fieldIndexs) {
		Map<String, Object> properties = new LinkedHashMap<>();
		if (ConstantKeys.TABLE_DATA.equals(typeName)) {
			for (String f : ConstantKeys.TABLE_DATA_FIELDS.split(",")) {
				properties.put(f, mapping("string", null, 0));
			}
		}
		for (FieldIndex fi : fieldIndexs) {
			properties.put(fi.getName(), mapping(fi.getDataType(), fi.getTokenizerType(), fi.getSize()));
		}
		Map<String, Object> root = new LinkedHashMap<>();
		root.put("properties", properties);
		try {
			return new ObjectMapper().writeValueAsString(root);
		} catch (JsonProcessingException e) {
			throw new KDException(e, BosErrorCode.fulltextException, e.getMessage());
		}
	}

	private static Map<String, Object> mapping(String dataType, String tokenizer, long size) {
		Map<String, Object> m = new LinkedHashMap<>();
		if ("string".equals(dataType)) {
			if (tokenizer == null || tokenizer.isEmpty() || "keyword".equals(tokenizer)) {
				m.put("type", "keyword");
				m.put("ignore_above", size > 0 && size < MAX_KEYWORD_LENGTH ? size : MAX_KEYWORD_LENGTH);
			} else {
				m.put("type", "text");
				m.put("analyzer", tokenizer);
			}
		} else {
			m.put("type", dataType);
		}
		return m;
	}

	/**
	 * Each hit as a document keyed by its pkid, the selected fields in their order; with a tag, the
	 * LIKE texts in the fields they were searched in come back wrapped in it (not the whole value).
	 */
	protected List<BatchFieldValue> queryMapListToResult(List<Map<String, Object>> result, String[] selectFileds,
			HighLightTag highLightTag) {
		List<BatchFieldValue> list = new ArrayList<>(result.size());
		for (Map<String, Object> map : result) {
			List<FieldValue> fvs = new ArrayList<>();
			Iterable<String> names = selectFileds == null ? map.keySet() : java.util.Arrays.asList(selectFileds);
			for (String name : names) {
				if (!map.containsKey(name)) {
					continue;
				}
				Object value = map.get(name);
				if (highLightTag != null && value instanceof String && likeHighLightMap.containsKey(name)) {
					String pre = highLightTag.getPreTags();
					String post = highLightTag.getPostTags();
					String s = (String) value;
					// a keyword comes highlighted whole: only its LIKE texts are marked
					if (s.startsWith(pre) && s.endsWith(post) && s.length() >= pre.length() + post.length()) {
						value = s.substring(pre.length(), s.length() - post.length());
					}
					for (String like : likeHighLightMap.get(name)) {
						if (!like.isEmpty()) {
							value = ((String) value).replace(like, highLightTag.getPreTags() + like + highLightTag.getPostTags());
						}
					}
				}
				fvs.add(new FieldValue(name, value));
			}
			list.add(new BatchFieldValue(String.valueOf(map.get(ConstantKeys.ENTITY_PKID_FIELD)), fvs.toArray(new FieldValue[0])));
		}
		return list;
	}

	protected String buildBulkFailureMessage(int saveSize, List<BulkItemResponse> failures) {
		StringBuilder sb = new StringBuilder("batch save failed: ").append(failures.size()).append(" of ")
				.append(saveSize);
		for (BulkItemResponse resp : failures) {
			sb.append("\r\n").append(resp.getId()).append(':').append(resp.getFailureMessage());
		}
		return sb.toString();
	}
}
