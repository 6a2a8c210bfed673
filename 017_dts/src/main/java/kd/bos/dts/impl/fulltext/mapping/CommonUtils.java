package kd.bos.dts.impl.fulltext.mapping;

import kd.bos.fulltext.common.util.CommonUtil;

/**
 * Names of the full-text index's documents and fields, as the full-text part (CommonUtil) writes
 * them, with the language given as text (a row's flocaleid).
 */
public class CommonUtils {

    public static String getIdByEntityNamePkId(String entityName, Object pkId) {
        return CommonUtil.getIdByEntityNamePkId(entityName, pkId);
    }

    public static String getLangPN(String propertyName, String lang) {
        if (lang == null) {
            return propertyName;
        }
        return propertyName + "_" + lang.toLowerCase();
    }

    public static String getPinyinPN(String propertyName) {
        return CommonUtil.getPinyinPN(propertyName);
    }
}
