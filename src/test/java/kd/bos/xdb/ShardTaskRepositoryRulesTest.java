/*
 * Both tests write through DBRoute.base between DBTestEnv.start and DBTestEnv.leave, using fresh
 * IDUtil ids for the task and its rows so that earlier runs leave nothing in the way. The first
 * test walks two progress rows through the repository's conditional updates, reading each int
 * result as the number of rows changed. The second feeds ShardLogConsumer one valid message and
 * one malformed message and records how each is acknowledged.
 */
package kd.bos.xdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestEnv;
import kd.bos.mq.MessageAcker;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.mq.OperationLogBody;
import kd.bos.xdb.mq.ShardLogConsumer;
import kd.bos.xdb.repository.ShardProgressRepository;

/**
 * The sharding task's progress rows (t_cbs_shard_progress, from xdb.sql, which DBTestEnv runs, on MariaDB test) move
 * only between the statuses allowed, and a moving log line from the queue lands in t_cbs_shard_log.
 */
class ShardTaskRepositoryRulesTest {

    @BeforeAll
    static void start() throws Exception {
        DBTestEnv.start();
    }

    @AfterAll
    static void end() {
        DBTestEnv.leave();
    }

    @Test
    void progressStatusMovesOnlyFromAllowedStatuses() {
        long taskId = IDUtil.id();
        long first = IDUtil.id();
        long second = IDUtil.id();
        for (long id : new long[] { first, second }) {
            // The two rows differ only in fid and shard index (0 and 1); both start as unexecuted.
            DB.execute(DBRoute.base, "insert into t_cbs_shard_progress (fid,ftaskid,fentitynumber,fshard_table,fshard_index,fshard_total_record,"
                    + "fshard_moving_record,ftaskstatus,fcreatetime) values (?,?,?,?,?,?,?,?,?)",
                    new Object[] { id, taskId, "bill", "t_bill", id == first ? 0 : 1, 10, 0, ShardTaskStatusEnum.UNEXECUTED.getKey(), new Date() });
        }
        ShardProgressRepository repo = ShardProgressRepository.get();
        List<ShardProgressEntity> unexecuted = repo.loadUnexecutedProgressList(taskId, null);
        // The loaded list must come back in the order first, second.
        assertEquals(List.of(first, second), List.of(unexecuted.get(0).getId(), unexecuted.get(1).getId()));

        assertEquals(1, repo.updateExecuting(first));
        // The second updateExecuting on the same row changes 0 rows, because its status is already
        // executing.
        assertEquals(0, repo.updateExecuting(first), "an executing row is not taken twice");
        assertEquals(1, repo.setProgressSuspended(first));
        // Loading by entity "bill" returns the suspended row together with the untouched one.
        assertEquals(2, repo.loadUnexecutedProgressList(taskId, "bill").size(), "a suspended row runs again");

        assertEquals(1, repo.updateExecuting(second));
        assertEquals(1, repo.updateProgressSuccess(second));
        // Only first, which is suspended, turns failed; second has already succeeded, so exactly 1
        // row changes.
        assertEquals(1, repo.setProgressFailedByTaskId(taskId), "a finished row does not fail");
        // The failed first row still counts as unclosed.
        assertEquals(1, repo.countProgressUnclosed(taskId));
        // A failed row cannot go straight to executing; setProgressUnexecuted has to reset it
        // first.
        assertEquals(0, repo.updateExecuting(first), "a failed row runs only after reset");
        assertEquals(1, repo.setProgressUnexecuted(first));
        assertEquals(1, repo.updateExecuting(first));
        assertEquals(1, repo.updateProgressSuccess(first));
        // With both rows successful, none are left unclosed.
        assertEquals(0, repo.countProgressUnclosed(taskId));
    }

    @Test
    void movingLogLineFromQueueIsStored() throws Exception {
        long taskId = IDUtil.id();
        List<String> acks = new ArrayList<>();
        MessageAcker acker = new MessageAcker() {
            public void ack(String messageId) {
                acks.add("ack");
            }

            public void deny(String messageId) {
                acks.add("deny");
            }

            public void discard(String messageId) {
                acks.add("discard");
            }
        };
        // The body is serialized with Jackson, in the form the consumer reads from the queue.
        String json = new ObjectMapper().writeValueAsString(new OperationLogBody(IDUtil.id(), taskId, "bill", "moved 10", "shardenable#datamove", new Date()));
        new ShardLogConsumer().onMessage(json, "m1", false, acker);
        new ShardLogConsumer().onMessage("not json", "m2", false, acker);

        // The valid message is acked and the malformed one is discarded rather than denied, in the
        // order they were sent.
        assertEquals(List.of("ack", "discard"), acks);
        assertEquals("moved 10", DB.query(DBRoute.base, "select foperationlog from t_cbs_shard_log where ftaskid = ?", new Object[] { taskId },
                rs -> rs.next() ? rs.getString(1) : null));
    }
}
