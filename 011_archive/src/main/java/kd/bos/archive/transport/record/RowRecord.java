/*
 * Holds one transported row: a fixed-width column array sized at construction, plus its pk, pkId
 * and a split index.
 */
package kd.bos.archive.transport.record;

public class RowRecord implements Record {
    private Object pk;
    private Object pkId;
    /**
     * Stays -1 until setIndex is called.
     */
    private long index = -1;
    private Object[] columns;

    public RowRecord(int columnCount){
        this.columns = new Object[columnCount];
    }

    @Override
    public void setPk(Object value) {
        this.pk = value;
    }

    @Override
    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /**
     * column must be below the constructor's columnCount, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    @Override
    public void setColumn(int column, Object value) {
        this.columns[column] = value;
    }

    public Object getPk() {
        return this.pk;
    }

    public Object getPkId() {
        return this.pkId;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public Object[] getColumns() {
        return columns;
    }

    /**
     * The long index is boxed to a Long in the new array.
     */
    public Object[] getPkAndIndex() {
        return new Object[]{this.pk, this.index};
    }
}
