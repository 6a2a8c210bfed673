/*
 * Applies one data-sync configuration change taken from a message queue, or starts a rescan when
 * the message has no change attached. For a change, it takes a transaction-bound lock on the
 * entity/destination/region/mapping-rule key and re-reads the single pending change from the
 * snapshot store. It then runs the initializer for insert, update or delete and marks the snapshot
 * as applied. GidCaution brackets the work with begin/end, and progress is written to Oplog and
 * the status reporter at each stage. A repair message also first clears earlier init batches and
 * progress, and afterwards re-enables the destination config row and triggers a new config send.
 */
package kd.bos.dts.init;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.caution.GidCaution;
import kd.bos.dts.caution.GidCautionFactory;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.latch.BatchLatchFactory;
import kd.bos.dts.lock.Lock;
import kd.bos.dts.lock.LockFactory;
import kd.bos.dts.log.DtsStatusReporterFactory;
import kd.bos.dts.log.DtsStatusType;
import kd.bos.dts.oplog.Oplog;
import kd.bos.dts.oplog.Status;
import kd.bos.dts.rateofprogress.RateofprogressFactory;
import kd.bos.dts.retry.RetryStroage;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datasync.ConfigureItemStatus;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.UpgraderStatus;
import kd.bos.threads.ThreadPools;

public class DtsConfigureConsumer implements MessageConsumer {

    /**
     * Sets FENABLE back to '1' on the destination config row with the given FID. It is used only
     * after a successful repair.
     */
    private static final String REVISE_SQL = "UPDATE T_DTS_DATASYNCCONFIG SET FENABLE = '1' WHERE FID = ?";

    @Override
    public void onMessage(Object message, String messageid, boolean redelivered, MessageAcker acker) {
        @SuppressWarnings("unchecked")
        Map<String, Object> payload = (Map<String, Object>)message;
        SyncConfigCompareInfo compare = (SyncConfigCompareInfo)payload.get("dts_config_change_key");
        // During an upgrade this only writes a log line. The change is still processed below.
        if (UpgraderStatus.status.isUpgradering()) {
            ExceptionLogger.log(DtsConfigureConsumer.class, "dts is upgradering ,will apply configure later : " + compare);
        }
        if (compare != null) {
            DestinationRuleConfig entityRuleConfig = compare.getDestinationEntityConfig();
            Oplog.get().recordTask(compare, Status.accept_sync_task);
            OperationType operateType = compare.getOperationStates();
            String compareOperateTypeName = operateType.getName();
            DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName, DtsStatusType.CONFIG_RECIVED);
            // One key, built from entity number, destination type, region and mapping rule, is
            // shared by the lock, the batch latch, the progress tracker and the caution for this
            // configuration.
            String lockkey = DtsUtils.getEntitySplitKey(compare.getEntitynumber(), compare.getDestinationtype(), compare.getRegion(), compare.getMappingrule());
            boolean isrepaire = false;
            Object repair = payload.get("repair");
            // Only the String "true" counts as repair; a Boolean TRUE would not match equals here.
            if (repair != null && "true".equals(repair)) {
                isrepaire = true;
                // 清理掉所有的初始化进表的批次，重头开始
                BatchLatchFactory.get(lockkey).clearAll();
                // 进度条清除
                RateofprogressFactory.get(lockkey).clear();
            }
            // The lock lives inside the "bos_dts_lock" transaction and is released when both are
            // closed. If lock() returns false, the message ends with no further record.
            try (TXHandle txHandle = TX.required("bos_dts_lock")) {
                try (Lock lock = LockFactory.create(lockkey)) {
                    if (lock.lock()) {
                        List<SyncConfigCompareInfo> compareList = DtsSnapConfigDao.instance.getDtsConfigChanged(compare.getEntitynumber(),
                            compare.getDestinationtype(), compare.getRegion(), compare.getMappingrule());
                        // More than one pending change for one key is treated as an error. It is
                        // caught by the outer handler, which logs it and reports it.
                        if (compareList.size() > 1) {
                            throw new KDException(DtsErrorCode.exectueDBError, new Object[] {lockkey + " query over one "});
                        }
                        // No pending change means it has already been applied elsewhere, so only
                        // the no-change status is recorded.
                        if (compareList.size() == 0) {
                            Oplog.get().recordTask(compare, Status.begin_have_finish_sync_task);
                            DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
                                DtsStatusType.CONFIG_NOCHANGE_FINISH);
                            return;
                        }
                        if (DtsUtils.isAsyncInitImportData()) {
                            //等待异步初始化执行完毕
                            BatchLatchFactory.get(lockkey).await();
                        }
                        Oplog.get().recordTask(compare, Status.begin_sync_task);
                        DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
                            DtsStatusType.CONFIG_BEGIN_INIT);
                        GidCaution caution = GidCautionFactory.get(lockkey);
                        try {
                            caution.begin();

                            // From here on, the stored change replaces the one from the message.
                            // operateType, however, still comes from the message.
                            compare = compareList.get(0);
                            DestinationTransRule transRule = new DestinationTransRule();
                            transRule.setType(DestinationType.getType(compare.getDestinationtype()));
                            transRule.setMappingrule(compare.getMappingrule());
                            transRule.setRegion(compare.getRegion());
                            transRule.setBusinessType(compare.getBusinessType());
                            Initialize initializer = InitializeFactory.getInitializer(transRule);
                            // 变更DB配置状态，变更同步配置的状态准备开始同步（增删改都是这个流程，先改状态）
                            DtsSnapConfigDao.instance.updateStatus(compare, ConfigureItemStatus.prepare);
                            // A skipped change still reaches DtsSnapConfigDao.update, so it is
                            // marked as applied without touching the destination.
                            if (!initializer.isSkip(compare)) {
                                if (OperationType.INSERT.equals(operateType)) {
                                    // 从重试表里面将对应的同步批次删除
                                    RetryStroage.get().removeItem(compare.getFid());
                                    initializer.initCreateEntityMeta(compare);
                                    initializer.initImportEntityData(compare);
                                    // 设置变更的字段
                                    caution.setChangeFields(compare.getEntityfields());
                                } else if (OperationType.UPDATE.equals(operateType)) {
                                    initializer.updateEntity(compare);
                                    String field = compare.getConfiggedNewEntityFileds();
                                    // 动态属性的变更，也放到配置变更的字段里面
                                    if (compare.getDynEntityfields() != null && !compare.isNewAllFields()) {
                                        field += "," + compare.getDynEntityfields();
                                    }
                                    caution.setChangeFields(field);
                                } else if (OperationType.DELETE.equals(operateType)) {
                                    initializer.deleteEntity(compare);
                                    // 设置变更的字段
                                    caution.setChangeFields(compare.getEntityfields());
                                    // 从重试表里面将对应的同步批次删除
                                    RetryStroage.get().removeItem(compare.getFid());
                                }
                                initializer.notifyEndInit(operateType, compare.getEntitynumber());
                            }
                            DtsSnapConfigDao.instance.update(compare);
                            if (isrepaire) {
                                // A separate transaction lets the re-enable commit on its own,
                                // apart from the outer lock transaction.
                                try (TXHandle tx = TX.requiresNew();){
                                    try (DtsThreadContext dtsContext = DtsThreadContext.create();) {
                                        //目标端配置表复原为有效
                                        DB.execute(DBRoute.basedata, REVISE_SQL, new Object[] {compare.getFid()});
                                    }
                                }
                                // 这个主要是成功初始化了，需要发一次配置，驱动同步
                                DtsConfigMonitor.get().queryAndSend();
                            }
                            // The operation type is recorded on the caution only on the success
                            // path. caution.end still runs on failure.
                            caution.setOperationType(operateType.getName());
                        } catch (Exception e) {
                            // 发生异常，将配置置为错误状态
                            DtsSnapConfigDao.instance.updateStatus(compare, ConfigureItemStatus.prepareError);
                            throw e;
                        } finally {
                            caution.end();
                        }
                        if (isrepaire) {
                            // Reached only when no exception occurred, so a failed repair keeps
                            // its caution data.
                            caution.clearAll();
                        }
                        // Delete gets its own end status, and insert and update share the other.
                        if (OperationType.DELETE.equals(operateType)) {
                            Oplog.get().recordTask(compare, Status.end_delete_sync_task);
                            DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
                                DtsStatusType.CONFIG_FINISH_DELETE_INIT);
                        } else {
                            Oplog.get().recordTask(compare, Status.end_sync_task);
                            DtsStatusReporterFactory.get().confInitReport(entityRuleConfig, compareOperateTypeName,
                                DtsStatusType.CONFIG_FINISH_INIT);
                        }
                    }
                }
            } catch (Exception e) {
                Oplog.get().error(compare, ExceptionLogger.getStack(e));
                DtsStatusReporterFactory.get().confInitReportError(e, entityRuleConfig);
            }

        } else {
            if (compare == null) {
                // Turns each stage of the rescan (changes found, config sent, config not
                // available) into a status report.
                MonitorRecorder recorder = new MonitorRecorder() {
                    @Override
                    public void recordFind(List<SyncConfigCompareInfo> configList) {
                        List<String> ls = new ArrayList<>();
                        configList.forEach(v -> ls.add(v.toString()));
                        DtsStatusReporterFactory.get().confInitFoundReport(ls, DtsStatusType.CONFIG_CHANGED_NOT_FOUND);
                    }
                    @Override
                    public void recordSend(SyncConfigCompareInfo configInfo) {
                        DtsStatusReporterFactory.get().confInitReport(configInfo.getDestinationEntityConfig(),
                            configInfo.getOperationStates().getName(), DtsStatusType.CONFIG_SENDED);
                    }
                    @Override
                    public void recordNotAvailable(SyncConfigCompareInfo configInfo) {
                        DtsStatusReporterFactory.get().confInitReport(configInfo.getDestinationEntityConfig(),
                            configInfo.getOperationStates().getName(), DtsStatusType.CONFIG_NOT_SEND_UNAVAIABLE);
                    }
                };
                // The rescan runs on a pool thread, so onMessage returns without waiting for it.
                ThreadPools.executeOnce("DtsConfigMonitor", () -> {DtsConfigMonitor.get().queryAndSend(recorder);});
            }
        }
    }
}
