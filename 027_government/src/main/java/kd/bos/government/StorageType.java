package kd.bos.government;

/**
 * Where governance data is stored or reported: Elasticsearch, the monitor database, the
 * management centre or Kafka.
 */
public enum StorageType {
    ELASTICSEARCH("elasticsearch"), DB("db"), MC("mc"), KAFKA("kafka");

    private final String name;

    StorageType(String name) {
        this.name = name;
    }

    /**
     * The type of this name, ignoring case; null for an unknown one.
     */
    public static StorageType getStorageType(String name) {
        for (StorageType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
