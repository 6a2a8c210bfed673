package kd.bos.db.datasource;

/**
 * The connection pool implementations (datasource.type).
 */
public enum DataSourceType {
    druid;

    /**
     * The type of that name; druid for any other.
     */
    public static DataSourceType of(String name) {
        for (DataSourceType t : values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return druid;
    }
}
