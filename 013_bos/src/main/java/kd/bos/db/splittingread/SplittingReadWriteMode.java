package kd.bos.db.splittingread;

/**
 * How a thread's reads are routed: read to the read-only copies, write to the primary, auto to a
 * copy when the tables read allow it.
 */
public enum SplittingReadWriteMode {
    auto, read, write
}
