package kd.bos.dts;

import java.util.List;

/**
 * Writes rows to a destination: inserted/updated rows, and deleted rows.
 */
public interface OutputIUD {
    void insertTrans(List<RowInfo> rows);

    void deleteTrans(List<RowInfo> rows);
}
