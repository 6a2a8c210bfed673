/*
 * Holds, for each entity type name, the set of property names to export, plus a flag for whether
 * property RefIds are included. register checks all its arguments before it touches the map, and
 * it merges names into a set, so repeated calls add up. GetExtractedProperties returns that live
 * set, or null for a type that was never registered.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/***
 * 标记导出配置信息
 */
public final class ExtractOption {

    /**
     * Keyed by entity type name. A key with an empty set means the type was registered with no
     * extra properties, which differs from an absent key, where lookup gives null.
     */
    private HashMap<String, Set<String>> _dict=new HashMap<>();

    /***
     * 是否包含属性的RefId
     */
    private boolean includeRefId=true;

    /***
     * 注册指定类型需要导出属性信息
     * @param dtName 实体类型名称
     * @param properties 需要导出属性集合，空值表示该类型只需基类属性，不需要实体类型属性
     */
    public void register(String dtName, String... properties){
        if (StringUtils.isEmpty(dtName)) {
            throw new IllegalArgumentException("dtName");
        }
        // Every name is checked before any is added, so one empty string anywhere leaves the map
        // unchanged.
        if (properties != null) {
            for (String property : properties) {
                if (StringUtils.isEmpty(property)) {
                    throw new IllegalArgumentException(ResManager.loadKDString("properties参数中包含空字符串", "ExtractOption_0", "bos-dataentity"));
                }
            }
        }

        // computeIfAbsent creates the entry even when properties is null or empty, so the type
        // still counts as registered.
        Set<String> props = _dict.computeIfAbsent(dtName, k -> new HashSet<>());
        if (properties != null){
            for (String property : properties) {
                props.add(property);
            }
        }
    }

    public Set<String> GetExtractedProperties(String dtName){

        if (StringUtils.isEmpty(dtName)) {
            throw new IllegalArgumentException("dtName");
        }

        Set<String> result;
        // Returns the stored set itself, so a caller that modifies it changes this option.
        if ((result =_dict.get(dtName)) != null) {
            return result;
        }

        return null;
    }

    public boolean isIncludeRefId() {
        return includeRefId;
    }

    /***
     * 设置是否包含属性的RefId，默认为包含
     */
    public void setIncludeRefId(boolean includeRefId) {
        this.includeRefId = includeRefId;
    }
}
