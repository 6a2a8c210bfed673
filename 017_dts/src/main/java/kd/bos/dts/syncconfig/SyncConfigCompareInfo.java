package kd.bos.dts.syncconfig;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;

/**
 * A difference between the issued sync configs and the applied snapshot: the config (its fields as
 * applied so far), what changed (insert, update, delete) and, for an update, the new fields.
 */
public class SyncConfigCompareInfo extends SyncConfigInfo {
    private static final long serialVersionUID = 1L;

    private OperationType operationStates;
    private String configgedNewEntityFileds;

    public OperationType getOperationStates() {
        return operationStates;
    }

    public void setOperationStates(OperationType operationStates) {
        this.operationStates = operationStates;
    }

    public String getConfiggedNewEntityFileds() {
        return configgedNewEntityFileds;
    }

    public void setConfiggedNewEntityFileds(String configgedNewEntityFileds) {
        this.configgedNewEntityFileds = configgedNewEntityFileds;
    }

    /**
     * The new fields are all fields ("*" or none listed).
     */
    public boolean isNewAllFields() {
        return "*".equals(configgedNewEntityFileds) || "".equals(configgedNewEntityFileds);
    }

    public DestinationRuleConfig getDestinationEntityConfig() {
        DestinationTransRule rule = new DestinationTransRule();
        rule.setType(DestinationType.getType(getDestinationtype()));
        rule.setRegion(getRegion());
        rule.setMappingrule(getMappingrule());
        rule.setBusinessType(getBusinessType());
        return DestinationRuleConfig.get(getEntitynumber(), rule);
    }

    @Override
    public String toString() {
        return super.toString() + "operation:" + operationStates + ",newentityfields:" + configgedNewEntityFileds;
    }
}
