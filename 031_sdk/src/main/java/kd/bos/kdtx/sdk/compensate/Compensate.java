/*
 * Declares the compensation operations for distributed transactions: retrying or timing out
 * transactions by xid list, listing transaction info and logs from query parameter objects,
 * maintaining transaction scene records, and reading or updating TxMcpInfo records per app. Both
 * list methods return Object, so the result type is up to each implementation.
 */
package kd.bos.kdtx.sdk.compensate;

import java.util.List;

import kd.bos.kdtx.common.entity.TxMcpInfo;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.sdk.entity.BaseTxSceneInfo;
import kd.bos.kdtx.sdk.param.BaseListTxInfoParam;
import kd.bos.kdtx.sdk.param.BaseListTxLogParam;

public interface Compensate {
    CompensateResponse manuallyRetry( List<String> xidList );

    CompensateResponse prepareTimeoutRollback( List<String> xidList );

    Object listTxInfoDataSet( BaseListTxInfoParam param );

    Object listTxLog( BaseListTxLogParam param );

    List<BaseTxSceneInfo> queryTxSceneInfo();

    void insertOrUpdateTxSceneInfo( BaseTxSceneInfo baseTxSceneInfo );

    BaseTxSceneInfo getTxSceneInfoById( String txSceneId );

    List<TxMcpInfo> getMcpInfoByApp( String appId );

    void updateTxMcpInfo( TxMcpInfo mcpInfo, int txStatus );
}
