package kd.bos.db;

import java.sql.ResultSet;

/**
 * Reads a query's result set into the value the query returns.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
