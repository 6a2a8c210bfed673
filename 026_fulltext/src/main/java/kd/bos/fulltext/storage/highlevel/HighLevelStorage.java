/*
 * Implements Storage on Elasticsearch by forwarding each operation to HighLevelAccess through one
 * client, obtained for a region in the constructor. Platform types such as FieldIndex,
 * BatchFieldValue, FilterField, SortField and HighLightTag are converted into maps, query builders
 * and sort orders, partly by base-class helpers such as getQueryBuilder and getFieldsMapping.
 * Results are mapped back through queryMapListToResult.
 */
package kd.bos.fulltext.storage.highlevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.ConstantKeys;
import kd.bos.fulltext.storage.BaseStorage;
import kd.bos.fulltext.storage.BatchFieldValue;
import kd.bos.fulltext.storage.FieldIndex;
import kd.bos.fulltext.storage.FieldValue;
import kd.bos.fulltext.storage.FilterField;
import kd.bos.fulltext.storage.HighLightTag;
import kd.bos.fulltext.storage.SortField;
import kd.bos.fulltext.storage.Storage;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * RestHighLevelClient client操作
 */
public class HighLevelStorage extends BaseStorage implements Storage {

	/**
	 * Set once in the constructor and shared by every call on this instance.
	 */
	private RestHighLevelClient client = null;

	public HighLevelStorage(String region) {
		client = this.getClient(region);
	}

	private RestHighLevelClient getClient(String region) {
		return HighLevelAccess.createRestHighLevelClient(region);
	}

	/**
	 * Creates the index with the settings when it is missing; otherwise updates the settings,
	 * which drops number_of_shards from settingsMap.
	 */
	@Override
	public void createIndex(String indexName, Map<String, Integer> settingsMap) {
		if (!HighLevelAccess.isIndexExist(client, indexName)) {
			HighLevelAccess.createIndex(client, indexName, settingsMap);
		} else {
			HighLevelAccess.updateIndexSettings(client, new String[] { indexName }, settingsMap);
		}
	}

	/**
	 * Does nothing when the index does not exist.
	 */
	@Override
	public void updateIndexSetting(String indexName, Map<String, Integer> settingsMap) {
		if (HighLevelAccess.isIndexExist(client, indexName)) {
			HighLevelAccess.updateIndexSettings(client, new String[] { indexName }, settingsMap);
		}
	}

	@Override
	public void addFieldIndex(String indexName, String typeName, FieldIndex... fieldIndexs) {
		HighLevelAccess.createIndexMapping(client, indexName, typeName, this.getFieldsMapping(typeName, fieldIndexs));
	}

	@Override
	public void delFieldIndex(String indexName, String typeName, FieldIndex... fieldIndexs) {
		// 参考es6.0写法，无法准确删除mapping字段，只能通过动态脚本批量更新全部数据
		Map<String, Object> upMap = new HashMap<>(8);
		// Each named field maps to null, and the null filter makes the update reach every document
		// of the type; the mapping itself is left in place.
		for (FieldIndex index : fieldIndexs) {
			upMap.put(index.getName(), null);
		}
		HighLevelAccess.updateByQuery(client, indexName, typeName, null, upMap);
	}

	@Override
	public void refreshDataBase(String indexName) {
		HighLevelAccess.refreshIndex(client, indexName);
	}

	@Override
	public void batchSave(String indexName, String typeName, BatchFieldValue... values) {
		List<BulkItemResponse> failureRespList = new ArrayList<>(16);
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(16);
		// Counts items in the current batch. When it passes BATCH_SIZE, the collected batch is
		// sent first and the count restarts at 1 for the current item. With a batch size of 2,
		// five values go out as 2, 2 and 1.
		int batchFlag = 0;
		// 每批次单独提交
		int saveSize = 0;
		for (BatchFieldValue bv : values) {
			++batchFlag;
			if (batchFlag > ConstantKeys.BATCH_SIZE) {
				failureRespList.addAll(HighLevelAccess.batchSave(client, indexName, typeName, mapList));
				batchFlag = 1;
				mapList.clear();
			}
			FieldValue[] upFields = bv.getValues();
			Map<String, Object> map = new HashMap<>(8);
			for (FieldValue fv : upFields) {
				String name = fv.getName();
				Object value = fv.getValue();
				map.put(name, value);
			}
			// Added after the field values, so it overwrites any field named "_id";
			// HighLevelAccess.batchSave strips it out again as the document id.
			map.put("_id", bv.getId());
			++saveSize;
			mapList.add(map);
		}
		// Sends the last batch; with no values the list is empty and no request is made.
		failureRespList.addAll(HighLevelAccess.batchSave(client, indexName, typeName, mapList));
		// Failures from all batches are gathered and thrown only after every batch was sent, so
		// batches that succeeded stay saved.
		if (!failureRespList.isEmpty()) {
			throw new KDException(BosErrorCode.fulltextException, buildBulkFailureMessage(saveSize, failureRespList));
		}
	}

	@Override
	public List<BatchFieldValue> query(String indexName, String typeName, String[] selectFileds, FilterField filter,
			HighLightTag highLightTag, SortField[] sortFields, boolean score, int start, int size) {
		// Reset on each call.
		likeHighLightMap = new HashMap<>();
		Map<String, SortOrder> sortMap = null;
		if (sortFields != null && sortFields.length > 0) {
			// LinkedHashMap keeps the sort fields in the caller's order.
			sortMap = new LinkedHashMap<>();
			for (SortField info : sortFields) {
				if (info.isAsc()) {
					sortMap.put(info.getName(), SortOrder.ASC);
				} else {
					sortMap.put(info.getName(), SortOrder.DESC);
				}
			}
		}
		QueryBuilder queryBuilder = getQueryBuilder(filter);
		List<Map<String, Object>> result;
		// A null tag selects the plain search; otherwise the highlighted search is used.
		if (highLightTag == null) {
			result = HighLevelAccess.query(client, indexName, typeName, selectFileds, queryBuilder, sortMap, score,
					start, size);
		} else {
			result = HighLevelAccess.queryHighLight(client, indexName, typeName, selectFileds, queryBuilder, sortMap,
					score, highLightTag.getPreTags(), highLightTag.getPostTags(), start, size);
		}
		return queryMapListToResult(result, selectFileds, highLightTag);
	}

	@Override
	public int getCount(String indexName, String typeName, FilterField filter) {
		long count = HighLevelAccess.getCount(client, indexName, typeName, getQueryBuilder(filter));
		// The cast keeps only the low 32 bits, so a count above Integer.MAX_VALUE does not come
		// back intact.
		return (int) count;
	}

	@Override
	public boolean exist(String indexName, String typeName, FilterField filter) {
		long count = HighLevelAccess.getCount(client, indexName, typeName, getQueryBuilder(filter));
		return count > 0 ? true : false;
	}

	@Override
	public void delete(String indexName, String typeName, String _id) {
		// Deletes one document through a term query on _id, so it goes through delete-by-query and
		// the refresh that follows it.
		HighLevelAccess.deleteByQuery(client, indexName, typeName, QueryBuilders.termQuery("_id", _id));
	}

	@Override
	public void deleteByQuery(String indexName, String typeName, FilterField filter) {
		HighLevelAccess.deleteByQuery(client, indexName, typeName, getQueryBuilder(filter));
	}

	@Override
	public void updateByQuery(String indexName, String typeName, FilterField filter, FieldValue[] upFields) {
		Map<String, Object> upMap = new HashMap<>(8);
		// A duplicate field name keeps the last value.
		for (FieldValue fv : upFields) {
			upMap.put(fv.getName(), fv.getValue());
		}
		HighLevelAccess.updateByQuery(client, indexName, typeName, this.getQueryBuilder(filter), upMap);
	}
}
