package kd.bos.dataentity.entity;

/**
 * Reads a page of an entry's rows from the database into its collection (the ORM's
 * kd.bos.orm.dataentity.EntryReader).
 */
public interface IEntryReader {
    void fetchEntryRows(DynamicObjectCollection rows, int startRowIndex, int pageSize);
}
