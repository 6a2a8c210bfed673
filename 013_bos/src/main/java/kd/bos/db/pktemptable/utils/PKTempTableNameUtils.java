package kd.bos.db.pktemptable.utils;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.id.ID;

/**
 * Names of new-version PK temp tables: TEMP_PK, the kind's letter and a new id in base 36.
 */
public final class PKTempTableNameUtils {

    private PKTempTableNameUtils() {
    }

    public static String randomName(PKTempTableType type) {
        return "TEMP_PK" + type.getCode() + ID.longTo36Radix(ID.genLongId()).toUpperCase();
    }
}
