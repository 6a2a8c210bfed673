package kd.bos.ksql;

/**
 * Switches of the KSQL connection layer, read once from the system properties.
 */
public final class CONSTANT {

    /**
     * ksql.connection.shard: accounts whose MySQL or PostgreSQL databases are on the same server
     * share one pool.
     */
    public static final boolean CONNECTION_SHARD = Boolean.getBoolean("ksql.connection.shard");

    private CONSTANT() {
    }
}
