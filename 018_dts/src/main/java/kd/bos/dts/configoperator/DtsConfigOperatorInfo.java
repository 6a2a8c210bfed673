/*
 * A serializable holder for one sync configuration: the entity, destination type, region, listened
 * business type, mapping rule, stored fields, enable state and timing order. It is filled either
 * by the all-arguments constructor or by the no-argument constructor followed by setters, and no
 * value is checked. The mappingRule and timingSequence getters turn null into an empty string,
 * while every other getter returns null when its field is unset.
 */
package kd.bos.dts.configoperator;

import java.io.Serializable;

import kd.bos.dts.enmu.DtsDestTypeEnum;

/**
 * 存储同步配置信息实体类
 */
public class DtsConfigOperatorInfo implements Serializable {
    private static final long serialVersionUID = 362825950642560779L;
    /**
     * 实体编码
     */
    private String entityNumber;
    /**
     * 同步类型
     */
    private DtsDestTypeEnum dtsDestType;
    /**
     * 区域
     */
    private  String region;
    /**
     * 监听类型
     */
    private String businessType;
    /**
     * 映射规则
     */
    private String mappingRule;
    /**
     * 入库字段
     */
    private String[] entityFields;
    /**
     * 配置项状态
     */
    private String enable;
    /**
     * 定时操作次序
     */
    private String timingSequence;

    public DtsConfigOperatorInfo() {}

    public DtsConfigOperatorInfo(String entityNumber, DtsDestTypeEnum dtsDestType, String region, String businessType, String mappingRule, String[] entityFields, String enable, String timingSequence) {
        this.entityNumber = entityNumber;
        this.dtsDestType = dtsDestType;
        this.region = region;
        this.businessType = businessType;
        this.mappingRule = mappingRule;
        // The array is stored by reference, so later writes to the caller's array show through
        // this object.
        this.entityFields = entityFields;
        this.enable = enable;
        this.timingSequence = timingSequence;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DtsDestTypeEnum getDtsDestType() {
        return dtsDestType;
    }

    public void setDtsDestType(DtsDestTypeEnum dtsDestType) {
        this.dtsDestType = dtsDestType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /**
     * An unset or null rule reads back as "", so callers can compare or join it without a null
     * check.
     */
    public String getMappingRule() {
        if (mappingRule == null)
            return "";
        return mappingRule;
    }

    public void setMappingRule(String mappingRule) {
        this.mappingRule = mappingRule;
    }

    /**
     * Hands out the stored array itself, so writes to it change this object.
     */
    public String[] getEntityFields() {
        return entityFields;
    }

    public void setEntityFields(String[] entityFields) {
        this.entityFields = entityFields;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    /**
     * Same null-to-empty rule as getMappingRule: after setTimingSequence(null) this returns "".
     */
    public String getTimingSequence() {
        if (timingSequence == null)
            return "";
        return timingSequence;
    }

    public void setTimingSequence(String timingSequence) {
        this.timingSequence = timingSequence;
    }
}
