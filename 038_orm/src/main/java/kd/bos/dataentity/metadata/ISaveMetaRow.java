package kd.bos.dataentity.metadata;

/**
 * One row a save writes: its owner's key and, for a language row, its language column and value.
 */
public interface ISaveMetaRow {

    IColumnValuePair getParentOid();

    IColumnValuePair getLocale();
}
