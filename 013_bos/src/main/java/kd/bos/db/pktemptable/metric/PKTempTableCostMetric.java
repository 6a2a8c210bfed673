package kd.bos.db.pktemptable.metric;

/**
 * Times one PK temp table operation, from its making to its close.
 */
public interface PKTempTableCostMetric extends AutoCloseable {

    @Override
    void close();
}
