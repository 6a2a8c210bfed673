package kd.bos.db.sharding.tablerw;

/**
 * A limit on tables of a tenant's account: whether they may be read and written.
 */
public class DBTableRWInfo {
    private final String tenantId;
    private final String accountId;
    private final String tableName;
    private final boolean readable;
    private final boolean writeable;

    public DBTableRWInfo(String tenantId, String accountId, String tableName, boolean readable, boolean writeable) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.tableName = tableName;
        this.readable = readable;
        this.writeable = writeable;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * One table, or several joined by commas.
     */
    public String getTableName() {
        return tableName;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWriteable() {
        return writeable;
    }

    @Override
    public String toString() {
        return tenantId + '#' + accountId + '#' + tableName + " r=" + readable + " w=" + writeable;
    }
}
