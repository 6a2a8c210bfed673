/*
 * Reads rows that a separate query step puts on the shared queue of a ShardActionEnableAnalysis,
 * builds sharding-index entries for them and writes those entries in batches of PAGE_SIZE rows.
 * After each batch that the insert call does not report as paused, the progress record is stored
 * with that batch's last primary key. The query side signals completion through queryFinish, and
 * this consumer signals its own end through insertFinish. doMoving returns true when the insert
 * call or the task runtime reports a pause.
 */
package kd.bos.xdb.service.action.parallel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bundle.BosRes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.MovingActionAbst;
import kd.bos.xdb.service.action.ShardActionEnableAnalysis;

public class EnableAnalysisCallable extends MovingActionAbst {

    private static final Log log = LogFactory.getLog(EnableAnalysisCallable.class);
    private ShardActionEnableAnalysis analysis;

    public EnableAnalysisCallable(ShardActionEnableAnalysis actionEnableAnalysis, ShardTaskEntity taskEntity) {
        super(taskEntity);
        this.analysis = actionEnableAnalysis;
    }

    /**
     * Returns the pause flag. Any failure is logged with its full stack trace and rethrown as an
     * exception wrapped around that trace.
     */
    public Boolean doMoving() throws Exception {
        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler EnableAnalysisCallable begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
        }

        boolean isPaused = false;
        try {
            // When stored progress says sharding is being continued, the saved moving index is
            // passed for the first rows. It is reset to -1 once any batch is stored.
            long lastIndex = -1;
            if (analysis.sp.isContinueSharding()) {
                lastIndex = analysis.sp.getMovingShardingIndex();
            }

            // The map is ordered by its Long key and is cleared after every stored batch, so each
            // insert call gets only new entries.
            Map<Long, List<Object>> shardingIndexMap = new TreeMap<>();

            // pageSize counts rows in the current batch, and firstPk and lastPk bound that batch
            // for the progress text and the stored toPk.
            int pageSize = 0;
            Object firstPk = null;
            Object lastPk = null;
            int finishSize = -1;
            for (;;) {
                MovingRow row = analysis.queryQueue.poll();
                if (null == row) {
                    // An empty queue while the query side is still running means more rows may
                    // come, so the loop waits five seconds and polls again.
                    if (!analysis.queryFinish.get()) {
                        Thread.sleep(5000);
                        continue;
                    } else {
                        // Rows can arrive between the failed poll and the finish check, so a
                        // non-empty queue sends the loop back to drain them first.
                        finishSize = analysis.queryQueue.size();
                        if (finishSize != 0) {
                            continue;
                        }
                        // Flushes the last partial batch. For example, 2,500 rows with a PAGE_SIZE
                        // of 1,000 leave 500 rows here.
                        if (!shardingIndexMap.isEmpty()) {
                            analysis.sp.setProgressDesc_1(
                                BosRes.get("bos-xdb-manager", "ShardActionEnableAnalysis_3", "表头分片分析:fromPK={0}, toPK={1}, pks={2}",
                                    firstPk, lastPk, pageSize));
                            if (analysis.shardingIndexMapInsert(shardingIndexMap)) {
                                isPaused = true;
                            } else {
                                lastIndex = -1;
                                analysis.sp.setMovingShardingIndex(lastIndex);
                                analysis.sp.setToPk(lastPk);
                                analysis.sp.store(true);
                                shardingIndexMap.clear();
                            }
                        } else {
                            // With nothing left to write, a pause is detected only by asking the
                            // task runtime.
                            if (analysis.shardTaskRuntime.isTaskPaused(analysis.mainTable)) {
                                isPaused = true;
                            }
                        }
                        break;
                    }
                } else {
                    Object[] segValues = row.segValues;
                    Object pk = row.pk;

                    lastPk = pk;
                    if (pageSize == 0) {
                        firstPk = pk;
                    }
                    ++pageSize;

                    analysis.shardingIndexMap(pk, segValues, lastIndex, shardingIndexMap);
                    if (pageSize != PAGE_SIZE) {
                        continue;
                    } else {
                        analysis.sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableAnalysis_3", "表头分片分析:fromPK={0}, toPK={1}, pks={2}",
                            firstPk, lastPk, pageSize));
                        // False means the batch was written without a pause. Progress is stored
                        // with this batch's last key, and the counters restart so the next row
                        // becomes firstPk.
                        if (!analysis.shardingIndexMapInsert(shardingIndexMap)) {
                            lastIndex = -1;
                            analysis.sp.setMovingShardingIndex(lastIndex);
                            analysis.sp.setToPk(lastPk);
                            analysis.sp.store(true);

                            shardingIndexMap.clear();
                            pageSize = 0;
                            continue;
                        } else {
                            // On a pause, the rows still queued are dropped unprocessed and the
                            // loop ends. The stored toPk stays at the last saved batch.
                            finishSize = analysis.queryQueue.size();
                            if (finishSize > 0) {
                                analysis.queryQueue.clear();
                            }
                            isPaused = true;
                            break;
                        }
                    }
                }
            }

            // Set after the loop ends by finishing or pausing. It is not reached when an exception
            // escapes.
            analysis.insertFinish.compareAndSet(false, true);

        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();
            String error = MessageFormat.format("ShardTaskMovingHandler EnableAnalysisCallable error, entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                taskEntity.getEntitynumber(), taskEntity.getId(), stackTrace);
            log.error(error, e);
            throw ExceptionUtil.wrap(stackTrace);
        }

        if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
            log.info(MessageFormat.format("ShardTaskMovingHandler EnableAnalysisCallable end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(),
                taskEntity.getId()));
        }
        return isPaused;
    }

}
