package kd.bos.db.temptable.pk.registry.db;

import java.time.LocalDateTime;

/**
 * An instance registered in an account's t_pktemp_instance, and its last heartbeat (null when it
 * never beat).
 */
public class DBRegistryInstanceHeartbeat {
    private final String instanceId;
    private final LocalDateTime lastHeartbeatTime;

    public DBRegistryInstanceHeartbeat(String instanceId, LocalDateTime lastHeartbeatTime) {
        this.instanceId = instanceId;
        this.lastHeartbeatTime = lastHeartbeatTime;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public LocalDateTime getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    @Override
    public String toString() {
        return instanceId + '@' + lastHeartbeatTime;
    }
}
