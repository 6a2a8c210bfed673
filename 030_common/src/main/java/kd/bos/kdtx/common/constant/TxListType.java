/*
 * Five data-free constants; BaseTxListType in the SDK declares the same names.
 */
package kd.bos.kdtx.common.constant;

/**
 * 补偿控制台的事务列表类型
 */
public enum TxListType {
    EXCEPTION_TX_ALL,
    EXCEPTION_TX_TO_HANDLE,
    EXCEPTION_TX_HANDEL_SUCCESS,
    EXCEPTION_TX_HANDEL_FAIL,
    TX_ALL
}
