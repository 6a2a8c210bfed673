package kd.bos.orm.query.cache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The query objects (entity paths, comma separated, any case) whose results a query may take from
 * a cache.
 */
public class CacheQueryObjects {

    public static final CacheQueryObjects EMPTY = new CacheQueryObjects(null);

    private final Set<String> objects;

    public CacheQueryObjects(String cacheQueryObjects) {
        if (cacheQueryObjects == null || cacheQueryObjects.trim().isEmpty()) {
            objects = Collections.emptySet();
        } else {
            objects = new HashSet<>();
            for (String s : cacheQueryObjects.split(",")) {
                if (!s.trim().isEmpty()) {
                    objects.add(s.trim().toLowerCase());
                }
            }
        }
    }

    public boolean contains(String objectName) {
        return objectName != null && objects.contains(objectName.toLowerCase());
    }
}
