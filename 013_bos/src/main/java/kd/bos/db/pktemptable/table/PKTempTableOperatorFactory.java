/*
 * Caches one operator per database kind; computeIfAbsent creates it on the first request, so
 * concurrent callers share a single instance.
 */
package kd.bos.db.pktemptable.table;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;

/**
 * One PK temp table operator per kind of database.
 */
public final class PKTempTableOperatorFactory {
    private static final Map<DBType, PKTempTableOperator> operators = new ConcurrentHashMap<>();

    private PKTempTableOperatorFactory() {
    }

    public static PKTempTableOperator get(DBType dbType) {
        return operators.computeIfAbsent(dbType, PKTempTableOperator::new);
    }
}
