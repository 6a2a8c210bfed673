package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * The primary keys an entity had when it was loaded, kept on its state so that a save can tell the
 * rows to delete. The ORM fills it.
 */
public class PkSnapshotSet implements Serializable {
    private static final long serialVersionUID = -3424316766373520236L;
}
