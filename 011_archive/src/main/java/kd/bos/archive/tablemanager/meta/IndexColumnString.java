/*
 * One column of an index key and its sort direction. The toString form is the exact text placed
 * inside the column list of the index DDL.
 */
package kd.bos.archive.tablemanager.meta;

/**
 * A column of an index and its order.
 */
public class IndexColumnString {
    private final String column;
    private final boolean asc;

    public IndexColumnString(String column, boolean asc) {
        this.column = column;
        this.asc = asc;
    }

    public String getColumn() {
        return column;
    }

    public boolean isAsc() {
        return asc;
    }

    @Override
    public String toString() {
        // Ascending columns are written bare because ASC is the SQL default, so (fdate, false)
        // renders as "fdate DESC".
        return asc ? column : column + " DESC";
    }
}
