/*
 * Holds the outcome of checking a table limit across nodes: a flag, plus the ids of the nodes that
 * confirmed and of those still pending. The sets are stored as passed in.
 */
package kd.bos.db.sharding.tablerw;

import java.util.Set;

/**
 * Whether every node confirmed a table limit: the nodes that did and those that did not (yet).
 */
public class ZKWatichConfirmNotifier {
    private final boolean allConfirmed;
    private final Set<String> confirmedNodes;
    private final Set<String> unconfirmedNodes;

    public ZKWatichConfirmNotifier(boolean allConfirmed, Set<String> confirmedNodes, Set<String> unconfirmedNodes) {
        this.allConfirmed = allConfirmed;
        this.confirmedNodes = confirmedNodes;
        this.unconfirmedNodes = unconfirmedNodes;
    }

    public boolean isConfirmAll() {
        return allConfirmed;
    }

    public Set<String> getConfirmedNodes() {
        return confirmedNodes;
    }

    /**
     * Returns the unconfirmed nodes. The flag given to the constructor is kept as given and is not
     * worked out from these sets.
     */
    public Set<String> getTobeNotifier() {
        return unconfirmedNodes;
    }

    @Override
    public String toString() {
        return "allConfirmed=" + allConfirmed + ", confirmed=" + confirmedNodes + ", unconfirmed=" + unconfirmedNodes;
    }
}
