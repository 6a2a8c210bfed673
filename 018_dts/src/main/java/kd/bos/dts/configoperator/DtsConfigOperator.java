package kd.bos.dts.configoperator;

/**
 * 同步配置表操作接口
 */
public interface DtsConfigOperator {

    /**
     * Matches the code of DtsDestTypeEnum.FULLTEXT. The four-argument defaults below pass this
     * string as destType, so changing it moves every default call to another destination.
     */
    String DEAFULTDESTINATIONTYPE = "fulltext";

    /**
     * 保存同步配置数据
     *
     * @param dtsConfigOperatorInfo 配置数据的实体类
     */
    void saveDtsConfig(DtsConfigOperatorInfo dtsConfigOperatorInfo);

    /**
     * 开启配置(同步类型：全文索引)
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     */
    default void enableDtsConfig(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule){
        // Implementations only need the five-argument form. This overload always targets the
        // full-text destination.
        this.enableDtsConfig(entityNumber, dtsMonitorTypeEnum, region, mappingRule, DEAFULTDESTINATIONTYPE);
    }

    /**
     * 停用配置(同步类型：全文索引)
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     */
    default void disableDtsConfig(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule){
        // Same delegation as enableDtsConfig, so the destination here is always full-text.
        this.disableDtsConfig(entityNumber, dtsMonitorTypeEnum, region, mappingRule, DEAFULTDESTINATIONTYPE);
    }

    /**
     * 删除配置(同步类型：全文索引)
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     */
    default void deleteDtsConfig(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule){
        // Delegates with the full-text destination. Deleting a configuration for another
        // destination needs the five-argument form.
        this.deleteDtsConfig(entityNumber, dtsMonitorTypeEnum, region, mappingRule, DEAFULTDESTINATIONTYPE);
    }

    /**
     * 判断是否已存在相同的配置(同步类型：全文索引)
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     */
    default boolean existsSyncConfigSnapshot(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule){
        // Always asks about the full-text destination. Pass destType explicitly to check another
        // one.
        return this.existsSyncConfigSnapshot(entityNumber, dtsMonitorTypeEnum, region, mappingRule, DEAFULTDESTINATIONTYPE);
    }

    /**
     * 开启配置
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     * @param destType DtsDestTypeEnum
     */
    void enableDtsConfig(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule, String destType);

    /**
     * 停用配置
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     * @param destType DtsDestTypeEnum
     */
    void disableDtsConfig(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule, String destType);

    /**
     * 删除配置
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     * @param destType DtsDestTypeEnum
     */
    void deleteDtsConfig(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule, String destType);

    /**
     * 判断是否已存在相同的配置
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     * @param destType DtsDestTypeEnum
     */
    boolean existsSyncConfigSnapshot(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule, String destType);

    /**
     * 全量/增量
     * @param entityNumber 表单唯一标识
     * @param dtsMonitorTypeEnum 监听类型枚举
     * @param region 区域
     * @param mappingRule 映射规则
     * @return true=全量 false=增量
     */
    boolean isFullSync(String entityNumber, String dtsMonitorTypeEnum, String region, String mappingRule);
}
