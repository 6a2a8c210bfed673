/*
 * Keeps one StorageReporter per storage kind in static volatile fields. The setters fill these
 * fields, and the static report methods read them. A batch goes on only when a reporter is set and
 * the batch has at least one item. A later setter call replaces the earlier reporter for every
 * call after it.
 */
package kd.bos.govern;

/**
 * The storage reporters the running program registered (StorageReporterService): Elasticsearch,
 * DB, MC and Kafka. Data reported to a kind with none registered is dropped.
 */
public class StorageReporterRegister {
    private static volatile StorageReporter esImpl;
    private static volatile StorageReporter dbImpl;
    private static volatile StorageReporter mcImpl;
    private static volatile StorageReporter kafkaImpl;

    private StorageReporterRegister() {
    }

    public static void setEsImpl(StorageReporter reporter) {
        esImpl = reporter;
    }

    public static void setDbImpl(StorageReporter reporter) {
        dbImpl = reporter;
    }

    public static void setMcImpl(StorageReporter reporter) {
        mcImpl = reporter;
    }

    public static void setKafkaImpl(StorageReporter reporter) {
        kafkaImpl = reporter;
    }

    public static void esReporter(GovernPoJo... objects) {
        report(esImpl, objects);
    }

    public static void kafkaReporter(GovernPoJo... objects) {
        report(kafkaImpl, objects);
    }

    /**
     * The field is read once, as the argument, so a setter running at the same time can't swap the
     * reporter between the null check and the call.
     */
    private static void report(StorageReporter reporter, GovernPoJo[] objects) {
        if (reporter != null && objects != null && objects.length > 0) {
            reporter.reporter(objects);
        }
    }
}
