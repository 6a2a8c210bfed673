package kd.bos.elect;

/**
 * A node taking part in an election, by its instance id.
 */
public class ElectMember {
    private final String instanceId;

    public ElectMember(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
