/*
 * Lifecycle service that, on start, builds four storage reporters from StorageReporterFactory and
 * registers each with StorageReporterRegister: the default one as the ES implementation, DB and MC
 * ones for API metadata, and a Kafka one for sword data. It then starts the historical data clear
 * service.
 */
package kd.bos.government;

import kd.bos.framework.lifecycle.Service;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.government.storage.HistoricalDataClearService;

public class StorageReporterService implements Service {

    private boolean started = false;

    @Override
    public String getName() {
        return "StorageReporterService";
    }

    @Override
    public void start() {
        // The flag is set before the reporters are built, so isStarted reports true even if a
        // factory call below throws.
        started = true;
        StorageReporter esReporter = StorageReporterFactory.getStorageReporter();
        StorageReporter dbReporter = StorageReporterFactory.getStorageReporter(Constant.API_METADATA, StorageType.DB);
        StorageReporter mcReporter = StorageReporterFactory.getStorageReporter(Constant.API_METADATA, StorageType.MC);
        StorageReporter kafkaReporter = StorageReporterFactory.getStorageReporter(Constant.SWORD, StorageType.KAFKA);
        StorageReporterRegister.setEsImpl(esReporter);
        StorageReporterRegister.setDbImpl(dbReporter);
        StorageReporterRegister.setMcImpl(mcReporter);
        StorageReporterRegister.setKafkaImpl(kafkaReporter);
        HistoricalDataClearService.INSTANCE.start();
    }

    @Override
    public void stop() {
        // This only resets the flag; the reporters registered and the clear service started in
        // start are left as they are.
        this.started=false;

    }

    @Override
    public boolean isStarted() {

        return this.started;
    }


}
