package kd.bos.fulltext;

/**
 * Full-text query of entities whose rows a configured data sync keeps in the index.
 */
public interface FullTextCustSyncQuery {

	/**
	 * Whether the entity has indexed properties in the region.
	 */
	boolean isConfigFullText(String entityName);

	/**
	 * The primary keys of the entity's rows that match the filter.
	 */
	String[] query(String entityName, FTFilter filter);
}
