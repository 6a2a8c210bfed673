/*
 * Holds one route key and its ordered archive entries, the first of which MCArchive makes the
 * current entry keyed by the route key.
 */
package kd.bos.db.archive;

import java.util.ArrayList;
import java.util.List;

public class RouteInfo
{
    private transient boolean hasArchiveRouteInited;
    private transient boolean hasArchiveRoute;
    private String routeKey;
    private List<ArchiveInfo> archiveInfo;

    public RouteInfo() {
        this.archiveInfo = new ArrayList();
    }

    public RouteInfo(String routeKey) {
        this.archiveInfo = new ArrayList();

        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return this.routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public List<ArchiveInfo> getArchiveInfo() {
        return this.archiveInfo;
    }

    public void setArchiveInfo(List<ArchiveInfo> archiveInfo) {
        this.archiveInfo = archiveInfo;
    }

    /**
     * Computed once on the first call: true when any entry's key differs from routeKey, false for
     * an empty list. Later setter calls or list changes do not reset the cached answer. A null
     * routeKey throws when the list is non-empty.
     */
    public boolean hasArchiveRoute() {
        if (!this.hasArchiveRouteInited) {
            for (ArchiveInfo ai : this.archiveInfo) {
                if (!this.routeKey.equals(ai.getKey())) {
                    this.hasArchiveRoute = true;
                    break;
                }
            }
            this.hasArchiveRouteInited = true;
        }
        return this.hasArchiveRoute;
    }
}
