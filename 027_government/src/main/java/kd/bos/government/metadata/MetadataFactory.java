package kd.bos.government.metadata;

import kd.bos.government.metadata.db.DBStatement;

/**
 * The statement of the governance metadata store: the monitor database.
 */
public class MetadataFactory {
    private static final Statement statement = new DBStatement();

    private MetadataFactory() {
    }

    public static Statement getStatement() {
        return statement;
    }
}
