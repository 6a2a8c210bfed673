package kd.bos.db.blinking;

import java.util.Set;

import kd.bos.db.datasource.DBConfig;

/**
 * Tells whether a read-only copy has caught up with the primary for some tables.
 */
public interface BlinkingAWait {

    boolean isLastAt(DBConfig readOnlyConfig, Set<String> tables);
}
