package kd.bos.dataentity.metadata;

/**
 * The type of an entry's rows; its sequence property numbers them.
 */
public interface IEntryType extends IDataEntityType {
    IDataEntityProperty getSeqProperty();
}
