/*
 * Maps an ActionType to the handler object for it, with separate registries for transaction-level
 * and branch-level actions. Both maps are filled once in the static initializer, keyed by
 * ActionType.getName(). Every lookup returns the same shared handler instance rather than a new
 * one.
 */
package kd.bos.kdtx.server.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.action.branch.BranchAction;
import kd.bos.kdtx.server.action.branch.impl.BranchRegisterAction;
import kd.bos.kdtx.server.action.branch.impl.BranchReportAction;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.action.tx.impl.BeginTxAction;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.action.tx.impl.RollbackTxAction;

public class ActionFactory {
    /**
     * No shown code writes to either map after the static block, so lookups only read them.
     */
    private static Map<String, TxAction> txActionMap = new HashMap<>();
    private static Map<String, BranchAction> BranchActionMap = new HashMap<>();

    static {
        txActionMap.put(ActionType.TX_BEGIN.getName(), new BeginTxAction());
        txActionMap.put(ActionType.TX_COMMIT.getName(), new CommitTxAction());
        txActionMap.put(ActionType.TX_ROLLBACK.getName(), new RollbackTxAction());

        BranchActionMap.put(ActionType.BRANCH_REGISTER.getName(), new BranchRegisterAction());
        BranchActionMap.put(ActionType.BRANCH_REPORT.getName(), new BranchReportAction());
    }

    /**
     * Throws KdtxException on null. A type with no transaction entry returns null: for example,
     * BRANCH_REGISTER finds no key here. Only TX_BEGIN, TX_COMMIT and TX_ROLLBACK are registered.
     */
    public static TxAction getTxActionInstance(ActionType type) {
        if(type == null) {
            throw new KdtxException("action type can not be null");
        }
        return txActionMap.get(type.getName());
    }

    /**
     * Same null rule; only BRANCH_REGISTER and BRANCH_REPORT resolve, and other types return null.
     */
    public static BranchAction getBranchActionInstance(ActionType type) {
        if(type == null) {
            throw new KdtxException("action type can not be null");
        }
        return BranchActionMap.get(type.getName());
    }
}
