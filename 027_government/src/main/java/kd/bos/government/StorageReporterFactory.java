package kd.bos.government;

import kd.bos.govern.StorageReporter;
import kd.bos.government.reporter.DBReporter;
import kd.bos.government.reporter.ESReporter;
import kd.bos.government.reporter.KafkaReporter;
import kd.bos.government.reporter.MCReporter;

/**
 * The storage reporters: Elasticsearch by default; API metadata to the monitor database or the
 * management centre; sword spans to Kafka.
 */
public class StorageReporterFactory {

    private StorageReporterFactory() {
    }

    public static StorageReporter getStorageReporter() {
        return new ESReporter();
    }

    /**
     * The reporter of the data named by key (Constant.API_METADATA, Constant.SWORD) to the storage.
     */
    public static StorageReporter getStorageReporter(String key, StorageType storageType) {
        if (storageType == StorageType.DB && Constant.API_METADATA.equals(key)) {
            return new DBReporter();
        } else if (storageType == StorageType.MC && Constant.API_METADATA.equals(key)) {
            return new MCReporter();
        } else if (storageType == StorageType.KAFKA && Constant.SWORD.equals(key)) {
            return new KafkaReporter();
        }
        return new ESReporter();
    }
}
