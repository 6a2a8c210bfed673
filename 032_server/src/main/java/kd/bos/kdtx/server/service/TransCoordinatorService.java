/*
 * Declares the coordinator's four entry points. Each takes an action type naming the action to run
 * and that action's parameter object, and may throw any Exception.
 */
package kd.bos.kdtx.server.service;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.TxActionParam;

/**
 * The coordinator: global transaction and branch actions, logged (proxyHandle*) or not (handle*).
 */
public interface TransCoordinatorService {

    void proxyHandleTx(ActionType actionType, TxActionParam param) throws Exception;

    void proxyHandleBranch(ActionType actionType, BranchActionParam param) throws Exception;

    void handleTx(ActionType actionType, TxActionParam param) throws Exception;

    void handleBranch(ActionType actionType, BranchActionParam param) throws Exception;
}
