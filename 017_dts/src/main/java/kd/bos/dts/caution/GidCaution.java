package kd.bos.dts.caution;

/**
 * Marks a sync config (entity, destination, region, mapping rule) as being initialized, with the
 * fields and the kind of the last change; retries of the config wait while it is initializing.
 */
public class GidCaution {
    private volatile boolean initializing;
    private volatile String changeFields;
    private volatile String operationType;

    public void begin() {
        initializing = true;
    }

    public void end() {
        initializing = false;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public void setChangeFields(String changeFields) {
        this.changeFields = changeFields;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void clearAll() {
        initializing = false;
        changeFields = null;
        operationType = null;
    }
}
