/*
 * Per-thread mapping from one route key to an archive route key, meant for try-with-resources.
 * Creating a route installs it on the current thread, and close restores the route that was active
 * before, so routes nest like a stack.
 */
package kd.bos.db.archive;

import kd.bos.util.ThreadLocals;

public final class ArchiveRoute implements AutoCloseable {
    private static final ThreadLocal<ArchiveRoute> thArchiveRoute = ThreadLocals.create();
    /**
     * Field initializers run before the constructor body, so this captures the previous route
     * before the constructor replaces it.
     */
    private final ArchiveRoute parent = thArchiveRoute.get();
    private final String routeKey;
    private final String archiveRouteKey;

    public static ArchiveRoute mapRoute(String routeKey, String archiveRouteKey) {
        return new ArchiveRoute(routeKey, archiveRouteKey);
    }

    public static ArchiveRoute get() {
        return thArchiveRoute.get();
    }

    public static String getMapRoute(String routeKey) {
        ArchiveRoute archiveRoute = thArchiveRoute.get();
        // Only the innermost route is checked, and keys are stored trimmed and lowercased. So
        // mapRoute(" T_A ", "t_a_arc") makes getMapRoute("T_A") return "t_a_arc", while any other
        // key comes back unchanged.
        if (archiveRoute != null && routeKey.toLowerCase().equals(archiveRoute.routeKey)) {
            return archiveRoute.archiveRouteKey;
        } else {
            return routeKey;
        }
    }

    private ArchiveRoute(String routeKey, String archiveRouteKey) {
        this.routeKey = routeKey.trim().toLowerCase();
        this.archiveRouteKey = archiveRouteKey.trim().toLowerCase();
        thArchiveRoute.set(this);
    }

    public String getRouteKey() {
        return this.routeKey;
    }

    public String getArchiveRouteKey() {
        return this.archiveRouteKey;
    }

    public boolean isEffective() {
        return this.routeKey != null && this.routeKey.length() > 0 && this.archiveRouteKey != null && this.archiveRouteKey.length() > 0;
    }

    @Override
    public void close() {
        // Routes must close in reverse order of creation; closing out of order restores the wrong
        // route.
        if (this.parent == null) {
            thArchiveRoute.remove();
        } else {
            thArchiveRoute.set(this.parent);
        }
    }

    @Override
    public String toString() {
        return this.routeKey + ':' + this.archiveRouteKey;
    }
}
