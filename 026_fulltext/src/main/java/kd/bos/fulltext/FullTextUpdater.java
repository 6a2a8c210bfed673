package kd.bos.fulltext;

/**
 * Writes the full-text index: properties to index, rows to insert, update and delete.
 */
public interface FullTextUpdater {

	void addProperty(String entityName, MatchProperty[] matchProperties);

	void deleteProperty(String entityName, MatchProperty... matchProperties);

	void insert(String entityName, Object id, PropertyValue[] values);

	void insert(String entityName, BatchValue[] batchValues);

	void update(String entityName, Object id, PropertyValue[] values);

	void update(String entityName, BatchValue[] batchValues);

	void delete(String entityName, Object id);

	void delete(String entityName, Object[] ids);

	void refresh();

	void deleteAll(String entityName);
}
