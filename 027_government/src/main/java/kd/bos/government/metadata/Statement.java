package kd.bos.government.metadata;

import java.util.List;

/**
 * Runs requests on the governance metadata store.
 */
public interface Statement {

    int getTotalRows(Request request);

    List<Result> executeQuery(Request request);

    /**
     * Updates the request's row when its query finds one, else inserts it.
     */
    boolean execute(Request request);

    int executeUpdate(Request request);

    int executeInsert(Request request);

    int[] executeInsertBatch(List<Request> requestList);

    int[] executeUpdateBatch(List<Request> requestList);

    int executeDelete(Request request);
}
