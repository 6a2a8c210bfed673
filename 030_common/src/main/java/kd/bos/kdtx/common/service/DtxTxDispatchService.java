/*
 * begin takes a scene code, a type string and business info. Branch registration and reports both
 * carry a BranchActionParam. commit and rollback take only an async flag. The two query methods
 * list retry info and look up business info by type and ids.
 */
package kd.bos.kdtx.common.service;

import java.util.List;

import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;

/**
 * 协调者提供的全局事务调度服务：事务开始、分支登记/报告、提交、回滚与事务查询
 */
public interface DtxTxDispatchService {

	void begin(String code, String txType, TxBusinessInfo txBusinessInfo) throws Exception;

	void commit(boolean async) throws Exception;

	void rollback(boolean async) throws Exception;

	void branchRegister(BranchActionParam param) throws Exception;

	void branchReport(BranchActionParam param) throws Exception;

	List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam listTxInfoParam);

	TxBusinessInfo queryTxBusinessInfo(String businessType, List<String> businessIds);
}
