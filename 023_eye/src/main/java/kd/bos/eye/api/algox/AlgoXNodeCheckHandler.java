/*
 * Runs a two-row in-memory AlgoX job on this node, counts the rows it gives back and answers the
 * HTTP request with a JSON ApiResponse.
 */
package kd.bos.eye.api.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * Checks that this node runs AlgoX jobs: runs a small local job and tells whether it gave its rows.
 */
public class AlgoXNodeCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            RowMeta meta = new RowMeta(new String[] { "n" }, new DataType[] { DataType.IntegerType });
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[] { 1 });
            rows.add(new Object[] { 2 });
            int count = 0;
            // The data set is closed by try-with-resources even when iterating throws.
            try (DataSet ds = Algo.create("eye.algoXNodeCheck").createDataSet(new CollectionInput(meta, rows))) {
                while (ds.hasNext()) {
                    ds.next();
                    count++;
                }
            }
            // A wrong count still gives code 0; for example, one row back gives data "wrong row
            // count 1". Only an exception gives code -1 with its message.
            response.setData(count == 2 ? "ok" : "wrong row count " + count);
            response.setCode(0);
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        // Written outside the try, so a reply goes out on failure too; an IOException from
        // serializing or writing leaves handle0.
        writeJson(JSONUtils.toString(response), exchange);
    }
}
