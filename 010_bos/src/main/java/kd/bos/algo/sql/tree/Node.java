/*
 * Base of the SQL syntax tree nodes. It holds the node's source location, which may be empty but
 * not null. It also declares visitor dispatch and child access and replacement for subclasses.
 */
package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class Node {

    protected final Optional<NodeLocation> location;

    protected Node(Optional<NodeLocation> location) {
        // An empty Optional stands for "no location"; a null reference throws NullPointerException
        // at once.
        this.location = Objects.requireNonNull(location, "location is null");
    }

    public abstract <R, C> R accept(AstVisitor<R, C> visitor, C context);

    public Optional<NodeLocation> getLocation() {
        return location;
    }

    public abstract List<? extends Node> getChildren();

    public abstract void replaceChild(int index, Node newChild);
}
