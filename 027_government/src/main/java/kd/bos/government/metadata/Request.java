package kd.bos.government.metadata;

/**
 * A request to the governance metadata store (for the database a DBRequest).
 */
public interface Request {
}
