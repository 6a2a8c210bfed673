/*
 * Operations on a region's full-text store, whose implementation StorageFactory.getStorage picks;
 * each takes the index name, most also a type name within it, and filters come as FilterField
 * trees joined by and/or.
 */
package kd.bos.fulltext.storage;

import java.util.List;
import java.util.Map;

/**
 * The index store of full text: indexes, field mappings, documents and queries.
 */
public interface Storage {

	void createIndex(String indexName, Map<String, Integer> settingsMap);

	void updateIndexSetting(String indexName, Map<String, Integer> settingsMap);

	/**
	 * The FieldIndex values are what BaseStorage.getFieldsMapping turns into mapping JSON: keyword
	 * text capped by size, or analyzed text for a named tokenizer.
	 */
	void addFieldIndex(String indexName, String typeName, FieldIndex... fieldIndexs);

	void delFieldIndex(String indexName, String typeName, FieldIndex... fieldIndexs);

	void refreshDataBase(String indexName);

	void batchSave(String indexName, String typeName, BatchFieldValue... values);

	List<BatchFieldValue> query(String indexName, String typeName, String[] selectFileds, FilterField filter,
			HighLightTag highLightTag, SortField[] sortFields, boolean score, int start, int size);

	int getCount(String indexName, String typeName, FilterField filter);

	boolean exist(String indexName, String typeName, FilterField filter);

	void delete(String indexName, String typeName, String _id);

	void deleteByQuery(String indexName, String typeName, FilterField filter);

	void updateByQuery(String indexName, String typeName, FilterField filter, FieldValue[] upFields);
}
