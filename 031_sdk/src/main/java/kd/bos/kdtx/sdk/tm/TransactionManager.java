/*
 * Contract for the global transaction calls that sessions make: begin, branch registration, commit
 * and rollback.
 */
package kd.bos.kdtx.sdk.tm;

import kd.bos.kdtx.common.DtxParas;

/**
 * 事务管理
 */
public interface TransactionManager {
    void begin() throws Exception;
    void branchRegister(DtxParas tccParas)throws Exception ;
    void txCommit() throws Exception;
    void txRollback() throws  Exception;
}
