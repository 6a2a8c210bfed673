/*
 * Static checks that treat null as empty, so isEmpty(null) is true and isNotEmpty(null) false.
 */
package kd.bos.krpc.common.utils;

import java.util.Collection;

/**
 * Null-safe emptiness of collections.
 */
public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
