package kd.bos.archive.transport.record;

/**
 * One row passed from a reader to a writer: its pk, the pk of its language row, and its columns.
 */
public interface Record {
    void setPk(Object value);

    void setPkId(Object pkId);

    void setColumn(int column, Object value);
}
