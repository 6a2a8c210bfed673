package kd.bos.dts.init;

import java.util.List;

import kd.bos.dts.syncconfig.SyncConfigCompareInfo;

/**
 * Hears what a config compare run found: nothing changed, a change sent, a change whose destination
 * is not available.
 */
public interface MonitorRecorder {
    void recordFind(List<SyncConfigCompareInfo> configList);

    void recordSend(SyncConfigCompareInfo configInfo);

    void recordNotAvailable(SyncConfigCompareInfo configInfo);
}
