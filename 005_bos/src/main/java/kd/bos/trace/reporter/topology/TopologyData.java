/*
 * Plain data holder for one edge of the call topology: the source service, its instance and app
 * id, the destination service, component and app id, the protocol, a timestamp and a duration in
 * microseconds. TopologyReporter fills it from span tags, and data2map flattens it into the map
 * handed to storage.
 */
package kd.bos.trace.reporter.topology;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

public class TopologyData extends GovernPoJo {
    private String srcService;
    private String destService;
    private String srcServiceInstanceId;
    private String destComponent;
    private String protocol;
    private String srcAppId;
    private String descAppId;
    private Long timestamp;
    /**
     * Filled by TopologyReporter from the span's accumulated microseconds.
     */
    private Long durationMicros;

    public String getSrcService() {
        return srcService;
    }

    public void setSrcService(String srcService) {
        this.srcService = srcService;
    }

    public String getDestService() {
        return destService;
    }

    public void setDestService(String destService) {
        this.destService = destService;
    }

    public String getDestComponent() {
        return destComponent;
    }

    public void setDestComponent(String destComponent) {
        this.destComponent = destComponent;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSrcAppId() {
        return srcAppId;
    }

    public void setSrcAppId(String srcAppId) {
        this.srcAppId = srcAppId;
    }

    public String getDescAppId() {
        return descAppId;
    }

    public void setDescAppId(String descAppId) {
        this.descAppId = descAppId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSrcServiceInstanceId() {
        return srcServiceInstanceId;
    }

    public void setSrcServiceInstanceId(String srcServiceInstanceId) {
        this.srcServiceInstanceId = srcServiceInstanceId;
    }

    public Long getDurationMicros() {
        return durationMicros;
    }

    public void setDurationMicros(Long durationMicros) {
        this.durationMicros = durationMicros;
    }

    @Override
    public Map<String, Object> data2map() {

        Map<String, Object> map = new HashMap<>();
        map.put("srcService", this.srcService);
        map.put("srcServiceInstanceId", this.srcServiceInstanceId);
        map.put("descService", this.destService);
        map.put("destComponent", this.destComponent);
        map.put("protocol", this.protocol);
        map.put("srcAppId", this.srcAppId);
        map.put("descAppId", this.descAppId);
        map.put("timestamp", this.timestamp);
        map.put("durationMicros", this.durationMicros);
        return map;
    }
}
