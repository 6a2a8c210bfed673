package kd.bos.dataentity.metadata;

/**
 * A named piece of entity metadata (a type or a property). The alias, when set, is its name in the
 * database (table or column).
 */
public interface IMetadata {
    String getName();

    String getAlias();
}
