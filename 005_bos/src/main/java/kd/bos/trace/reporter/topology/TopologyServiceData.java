/*
 * Adds the destination service instance id to a topology record, used for calls whose destination
 * component is "MService", and emits it in data2map under the key "descServiceInstanceId".
 */
package kd.bos.trace.reporter.topology;

import java.util.Map;

public class TopologyServiceData extends TopologyData {
    private String destServiceInstanceId;

    public String getDestServiceInstanceId() {
        return destServiceInstanceId;
    }

    public void setDestServiceInstanceId(String destServiceInstanceId) {
        this.destServiceInstanceId = destServiceInstanceId;
    }

    @Override
    public Map<String, Object> data2map() {
        Map<String, Object> data2map = super.data2map();
        data2map.put("descServiceInstanceId", destServiceInstanceId);
        return data2map;
    }
}
