package kd.bos.db;

/**
 * A prepared statement run as JDBC batches on a connection held until close: set the parameters
 * of a row, addBatch, and executeBatch when the rows are added.
 */
public interface PreparedBatch extends AutoCloseable {

    void setParams(Object[] params);

    /**
     * index is zero-based.
     */
    void setParam(int index, Object param);

    void addBatch();

    int[] executeBatch();

    /**
     * Commits what the batch wrote so far on its connection.
     */
    void commitCurrent();

    @Override
    void close();
}
