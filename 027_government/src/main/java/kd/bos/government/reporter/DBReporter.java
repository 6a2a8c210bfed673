/*
 * Filters reported governance objects down to API metadata and hands each to
 * ApiMetadataManager.save one at a time.
 */
package kd.bos.government.reporter;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.metadata.api.ApiMetadataManager;
import kd.bos.trace.reporter.apicall.APIMetaData;

/**
 * Saves reported API metadata to t_monitor_api_metadata (through ApiMetadataManager's batches);
 * other data is ignored.
 */
public class DBReporter implements StorageReporter {

    @Override
    public void reporter(GovernPoJo object) {
        if (object instanceof APIMetaData) {
            ApiMetadataManager.save((APIMetaData) object);
        }
    }

    @Override
    public void reporter(GovernPoJo... objects) {
        // Each element goes through the single-object check, so a mixed array saves only its
        // APIMetaData entries and a null one is skipped.
        for (GovernPoJo object : objects) {
            reporter(object);
        }
    }
}
