/*
 * Contract for comparing one entity's source count and primary keys with a destination store.
 */
package kd.bos.dts.check.consistence;

import java.util.Set;

public interface ConsistenceChecker {

    long getDiffCount(long sourceCount, String entityNumber);
    
    Set<Object> checkPksExists(String entityNumber, Set<Object> ids, Class<?> idType);

    Set<Object> checkPksNotIn(String entityNumber, Set<Object> allSourcepks, Class<?> idType);
    
    void setRegion(String region);
}
