package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.exception.SecureExceptionUtil;

/**
 * A query result read in two parts: the first rows, up to the peeking size, as value arrays, and
 * the remaining rows as a DataSet. Closing the remaining DataSet ends the query.
 */
public class PeekingDataSet {
    private final String algoKey;
    private final List<Object[]> peekingRows;
    private final DataSet remaining;

    public PeekingDataSet(String algoKey, ResultSet rs, RowMeta rowMeta, int peekingSize) {
        this.algoKey = algoKey;
        this.peekingRows = new ArrayList<>(Math.max(0, Math.min(peekingSize, 1024)));
        try {
            int n = rowMeta.getFieldCount();
            while (peekingRows.size() < peekingSize && rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                peekingRows.add(row);
            }
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
        this.remaining = Algo.create(algoKey).createDataSet(rs, rowMeta);
    }

    public PeekingDataSet(String algoKey, List<Object[]> peekingRows, DataSet remaining) {
        this.algoKey = algoKey;
        this.peekingRows = peekingRows;
        this.remaining = remaining;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public List<Object[]> getPeekingRows() {
        return peekingRows;
    }

    public DataSet getRemaining() {
        return remaining;
    }

    public int getPeekingRowCount() {
        return peekingRows.size();
    }

    /**
     * The values of one field (by name or alias) in the rows read ahead.
     */
    public java.util.Iterator<Object> peekingRowFieldIterator(String field) {
        int index = remaining.getRowMeta().getFieldIndex(field);
        java.util.Iterator<Object[]> rows = peekingRows.iterator();
        return new java.util.Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Object next() {
                return rows.next()[index];
            }
        };
    }
}
