/*
 * Declares a per-table cache that maps each primary key to an index value. A default unwrapPK
 * reduces any PK argument to one plain value before it is used as a key.
 */
package kd.bos.xdb.sharding.indexpk;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;

public interface IndexPKCache {

    void initCache(String tableName);

    void set(String tableName, long index, Object... pks);

    Long get(ActionMetric actionMetric, String tableName, Object pk);

    Map<Object, Long> get(ActionMetric actionMetric, String tableName, Object... pks);

    void clear(String... tableNames);

    /**
     * First unwraps a SelfSetParameter, then accepts a one-element Iterable or array and unwraps
     * that element as well. For example, a list holding one parameter that wraps 5 yields 5. Empty
     * or multi-element containers throw IllegalArgumentException; null and any other object come
     * back unchanged.
     */
    default Object unwrapPK(Object pk) {
        if (pk instanceof SelfSetParameter) {
            pk = ((SelfSetParameter)pk).getValue();
        }
        if(pk instanceof Iterable) {
            Iterator iter = ((Iterable) pk).iterator();
            Object ret = null;
            if(iter.hasNext()) {
                ret = iter.next();
                if(! iter.hasNext()) {
                    if(ret instanceof SelfSetParameter)
                        ret = ((SelfSetParameter)ret).getValue();
                    return ret;
                }
            }
            throw new IllegalArgumentException("Illegal PK value: " + pk);
        } else if(pk != null && pk.getClass().isArray()) {
            if(Array.getLength(pk) == 1) {
                Object ret = Array.get(pk, 0);
                if(ret instanceof SelfSetParameter)
                    ret = ((SelfSetParameter)ret).getValue();
                return ret;
            }
            throw new IllegalArgumentException("Illegal PK value: " + pk);
        } else
            return pk;
    }
}
