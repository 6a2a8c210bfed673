/*
 * Same five constants as TxListType, kept as a separate type on the SDK side.
 */
package kd.bos.kdtx.sdk.constant;

/**
 * 补偿控制台的事务列表类型（SDK 侧）
 */
public enum BaseTxListType {
    EXCEPTION_TX_ALL,
    EXCEPTION_TX_TO_HANDLE,
    EXCEPTION_TX_HANDEL_SUCCESS,
    EXCEPTION_TX_HANDEL_FAIL,
    TX_ALL
}
