package kd.bos.db;

import java.sql.PreparedStatement;

/**
 * Base of the prepared batches DB hands out, over the statement they fill.
 */
public abstract class DefaultPreparedBatch implements PreparedBatch {
    protected final PreparedStatement stmt;

    protected DefaultPreparedBatch(PreparedStatement stmt) {
        this.stmt = stmt;
    }

    public PreparedStatement getStatement() {
        return stmt;
    }
}
