/*
 * Bundles up to four SQL statements for one piece of monitor metadata, one per operation, each in
 * a field of its own SqlRequest subtype; a field never set stays null, and Statement.execute's
 * update-or-insert contract relies on the query together with the update and insert.
 */
package kd.bos.government.metadata.db;

import java.util.List;

import kd.bos.government.metadata.Request;

/**
 * SQL with its parameters, for query, insert, update and delete of one piece of metadata.
 */
public class DBRequest implements Request {
    private QueryRequest queryRequest;
    private InsertRequest insertRequest;
    private UpdateRequest updateRequest;
    private DeleteRequest deleteRequest;

    public QueryRequest getQueryRequest() {
        return queryRequest;
    }

    public void setQueryRequest(QueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public InsertRequest getInsertRequest() {
        return insertRequest;
    }

    public void setInsertRequest(InsertRequest insertRequest) {
        this.insertRequest = insertRequest;
    }

    public UpdateRequest getUpdateRequest() {
        return updateRequest;
    }

    public void setUpdateRequest(UpdateRequest updateRequest) {
        this.updateRequest = updateRequest;
    }

    public DeleteRequest getDeleteRequest() {
        return deleteRequest;
    }

    public void setDeleteRequest(DeleteRequest deleteRequest) {
        this.deleteRequest = deleteRequest;
    }

    /**
     * SQL and its '?' parameters in order.
     */
    public static class SqlRequest {
        private final String sql;
        /**
         * Raw list of the parameters, bound to the '?' marks in list order, so its size must match
         * their count; the reference is kept as given, not copied.
         */
        private final List paramList;

        public SqlRequest(String sql, List paramList) {
            this.sql = sql;
            this.paramList = paramList;
        }

        public String getSql() {
            return sql;
        }

        public List getParamList() {
            return paramList;
        }
    }

    /**
     * Each subtype adds only its type, so a setter of DBRequest accepts only the SQL of its own
     * operation.
     */
    public static class QueryRequest extends SqlRequest {
        public QueryRequest(String sql, List paramList) {
            super(sql, paramList);
        }
    }

    public static class InsertRequest extends SqlRequest {
        public InsertRequest(String sql, List paramList) {
            super(sql, paramList);
        }
    }

    public static class UpdateRequest extends SqlRequest {
        public UpdateRequest(String sql, List paramList) {
            super(sql, paramList);
        }
    }

    public static class DeleteRequest extends SqlRequest {
        public DeleteRequest(String sql, List paramList) {
            super(sql, paramList);
        }
    }
}
