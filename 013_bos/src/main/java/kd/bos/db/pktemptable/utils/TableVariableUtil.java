/*
 * Decides, for two separate DBType enums, whether a database is DM and whether table variables may
 * be used.
 */
package kd.bos.db.pktemptable.utils;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.xdb.datasource.DBType;

/**
 * 与临时表变量相关的工具类
 */
public class TableVariableUtil {

    private TableVariableUtil() {

    }

    public static boolean isDMDbType(DBType dbType) {
        return dbType == DBType.dm;
    }

    public static boolean isDMDbType(kd.bos.db.DBType dbType) {
        return dbType == kd.bos.db.DBType.DM;
    }

    /**
     * Oracle always qualifies. DM qualifies only when PKTempTableConfig.isDmEnableTableVariable()
     * is true, and every other type returns false.
     */
    public static boolean allowUseTableVariable(DBType dbType) {
        //达梦需打开开关才允许使用
        if (dbType != DBType.oracle &&
                (dbType != DBType.dm || !PKTempTableConfig.isDmEnableTableVariable())) {
            return false;
        }
        return true;
    }

    /**
     * The same rule for the kd.bos.db.DBType enum, whose constants are Oracle and DM.
     */
    public static boolean allowUseTableVariable(kd.bos.db.DBType dbType) {
        //达梦需打开开关才允许使用
        if (dbType != kd.bos.db.DBType.Oracle &&
                (dbType != kd.bos.db.DBType.DM || !PKTempTableConfig.isDmEnableTableVariable())) {
            return false;
        }
        return true;
    }
}
