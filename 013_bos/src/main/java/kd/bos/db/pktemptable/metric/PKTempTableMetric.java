package kd.bos.db.pktemptable.metric;

import kd.bos.metric.Counter;

/**
 * The metrics of the PK temp tables: the time of creating, getting, truncating and dropping a
 * table, and the lengths of the queues of idle tables, tables to reuse, to drop and under use
 * timeout check.
 */
public interface PKTempTableMetric {

    void enableMetric(boolean enable);

    PKTempTableCostMetric createTable();

    PKTempTableCostMetric getTable();

    PKTempTableCostMetric truncateTable();

    PKTempTableCostMetric dropTable();

    Counter tableQueueCounter();

    Counter asyncReuseQueueCounter();

    Counter asyncDropQueueCounter();

    Counter useTimeCheckQueueCounter();
}
