package kd.bos.db.pktemptable.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * What a route's database allows, asked once per route: whether a MySQL server takes LOAD DATA
 * LOCAL INFILE (local_infile on).
 */
public final class DBFeaturesUtils {
    private static final Map<String, Boolean> loadDataInfile = new ConcurrentHashMap<>();

    private DBFeaturesUtils() {
    }

    public static boolean supportedLoadDataInfile(DBRoute route) {
        return loadDataInfile.computeIfAbsent(route.getRouteKey(), k -> DB.query(route,
                "/*dialect*/SHOW VARIABLES LIKE 'local_infile'", rs -> rs.next() && "ON".equalsIgnoreCase(rs.getString(2))));
    }
}
