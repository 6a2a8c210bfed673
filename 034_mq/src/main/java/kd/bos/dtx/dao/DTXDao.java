package kd.bos.dtx.dao;

/**
 * Rows of one table of transaction records, by id, in the database of a route key.
 */
public interface DTXDao<T> {
    String getTableName();

    void createTable(String routeKey);

    void insert(T info, String routeKey);

    /**
     * The row of the id, or null.
     */
    T get(String id, String routeKey);

    void delete(String id, String routeKey);
}
