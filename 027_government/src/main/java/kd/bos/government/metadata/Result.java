package kd.bos.government.metadata;

/**
 * One result of a metadata query (for the database a Row).
 */
public interface Result {
}
