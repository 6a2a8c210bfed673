package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens one more physical connection to the data source of a connection, for reads run in
 * parallel beside it.
 */
@FunctionalInterface
public interface ParallelConnectionSupplier {
    Connection get() throws SQLException;
}
