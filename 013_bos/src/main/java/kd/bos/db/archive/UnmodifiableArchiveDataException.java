package kd.bos.db.archive;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Thrown on a write to an archive database outside a WriteArchiveContext: archived data is read
 * only.
 */
public class UnmodifiableArchiveDataException extends KDException {
    private static final long serialVersionUID = 2203470012493937531L;

    public UnmodifiableArchiveDataException(String routeKey, String archiveRouteKey) {
        super(BosErrorCode.sQL, "Archived data can not be modified: route " + routeKey + " is mapped to archive "
                + archiveRouteKey + ".");
    }
}
