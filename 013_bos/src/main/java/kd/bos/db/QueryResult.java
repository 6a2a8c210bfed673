package kd.bos.db;

/**
 * A query's value, with the resource (statement, result set, connection) still open behind it when
 * the query did not close it.
 */
final class QueryResult<T> {
    private final T result;
    private final QueryResource resource;

    QueryResult(T result, QueryResource resource) {
        this.result = result;
        this.resource = resource;
    }

    T getResult() {
        return result;
    }

    QueryResource getResource() {
        return resource;
    }
}
