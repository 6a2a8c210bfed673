/*
 * For one physical database, keeps a map per root transaction id from table kind to a shared
 * TXTable. The first borrow in a transaction registers a commit listener. When the transaction
 * ends, committed or rolled back, that listener removes the map and ends each table. Each borrow
 * of a kind gets a Version view carrying the next version number. Inserts through a view tag rows
 * with a version and add to a running count. The physical table is truncated, if needed, and
 * closed only when the transaction ends.
 */
package kd.bos.db.pktemptable.service;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;

/**
 * Inside a transaction, the borrowers of one kind of table share one physical table: each borrow
 * is a new version of it (its rows carry the version), closing a borrow deletes its rows, and the
 * table goes back to the service when the transaction ends (truncated first once more than
 * db.temptable.tx_temptable_clean_threshold rows were inserted).
 */
class PKTempTableReuseInTXService {
    private final PKTempTableCoreService coreService;
    /**
     * Keyed by the id borrow reads through __peekTMRoot, so nested transactions under one root
     * share its tables.
     */
    private final Map<Long, Map<PKTempTableType, TXTable>> txTables = new ConcurrentHashMap<>();

    PKTempTableReuseInTXService(PKTempTableCoreService coreService) {
        this.coreService = coreService;
    }

    InnerPKTempTable borrow(PKTempTableType type) {
        long txId = TX.__getTXContext().__peekTMRoot().id();
        // The listener is registered inside computeIfAbsent, so it is added once per transaction
        // id. The synchronized EnumMap guards concurrent borrows of different kinds in the same
        // transaction.
        Map<PKTempTableType, TXTable> tables = txTables.computeIfAbsent(txId, id -> {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onEnded(boolean rollbacked) {
                    // remove makes a repeated onEnded for the same id find null, so the tables are
                    // not ended twice.
                    Map<PKTempTableType, TXTable> ended = txTables.remove(id);
                    if (ended != null) {
                        ended.values().forEach(TXTable::end);
                    }
                }
            });
            return Collections.synchronizedMap(new EnumMap<>(PKTempTableType.class));
        });
        // The physical table is fetched from the core service only on the first borrow of this
        // kind in the transaction.
        TXTable table = tables.computeIfAbsent(type, t -> new TXTable(coreService.getTableImmediate(t), coreService.getOperator()));
        return table.borrow();
    }

    /**
     * The physical table of a kind in one transaction.
     */
    private static final class TXTable {
        private final InnerPKTempTable real;
        private final PKTempTableOperator operator;
        /**
         * versions numbers the borrows 1, 2 and so on. inserted totals the keys inserted across
         * all versions and is used only to decide truncation.
         */
        private final AtomicInteger versions = new AtomicInteger();
        private final AtomicInteger inserted = new AtomicInteger();

        private TXTable(InnerPKTempTable real, PKTempTableOperator operator) {
            this.real = real;
            this.operator = operator;
        }

        private void deleteVersion(int version) {
            operator.delete(real.getRoute(), real, Collections.singleton(version));
        }

        private InnerPKTempTable borrow() {
            return new Version(versions.incrementAndGet());
        }

        private void end() {
            // Example: with a threshold of 1000, 1500 inserted keys cause a truncate before close.
            // With 800, rows of versions never deleted remain when real is closed.
            if (inserted.get() > PKTempTableConfig.getTxTempTableCleanThreshold()) {
                operator.truncate(real.getRoute(), real);
            }
            real.close();
        }

        /**
         * One borrow: the shared table under its own version.
         */
        private final class Version implements InnerPKTempTable {
            private final int version;

            private Version(int version) {
                this.version = version;
            }

            @Override
            public String getName() {
                return real.getName();
            }

            @Override
            public RequestContextInfo getContext() {
                return real.getContext();
            }

            @Override
            public DBRoute getRoute() {
                return real.getRoute();
            }

            @Override
            public PKTempTableType getType() {
                return real.getType();
            }

            @Override
            public void clear(int excludeVersion) {
                deleteVersion(version);
            }

            @Override
            public void close() {
                close(version);
            }

            @Override
            public int getVersion() {
                return version;
            }

            @Override
            public boolean valid() {
                return real.valid();
            }

            @Override
            public void onUsing() {
                real.onUsing();
            }

            @Override
            public String getPKFieldName() {
                return real.getPKFieldName();
            }

            @Override
            public String getVersionFieldName() {
                return real.getVersionFieldName();
            }

            @Override
            public void asyncDrop() {
                real.asyncDrop();
            }

            @Override
            public void reuseImmediate() {
                real.reuseImmediate();
            }

            @Override
            public void insert(Collection<?> pks, int v) {
                // Counts every key passed, duplicates included, before the insert runs, so an
                // insert that fails is still counted.
                inserted.addAndGet(pks.size());
                real.insert(pks, v);
            }

            @Override
            public void close(int v) {
                deleteVersion(v);
            }

            @Override
            public String toString() {
                return real + "#v" + version;
            }
        }
    }
}
