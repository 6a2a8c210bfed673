/*
 * Starts a global transaction when none exists yet for the xid. saveTx requires a transaction type
 * and a scene code in TcContext, resolves the code to a row of t_cbs_dtx_tx_scenes, and inserts
 * the transaction in PREPARING with the tenant and account from RequestContext. If that insert
 * reports success and the context carries business ids, saveBusinessInfo links each distinct id to
 * the xid in t_cbs_dtx_business.
 */
package kd.bos.kdtx.server.state.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.adapter.BaseTcAdapter;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class NotFoundState extends BaseTcAdapter{
	
	public NotFoundState() {
		name = GlobalTxStatus.NOT_FOUND.getName();
		state = GlobalTxStatus.NOT_FOUND;
	}

	/**事务发起*/
	@Override
	public void saveTx() throws Exception {
		String xid = TcContext.get().getXid() ;
		String txType = TcContext.get().getTxType();
		String txCode = TcContext.get().getTxCode();
		
		if(StringUtils.isEmpty(txType)){
			throw new TxBeginException(DtxErrorCodeConstants.TXTYPE_EMPTY);
		}
		
		if(StringUtils.isEmpty(txCode)){
			throw new TxBeginException(DtxErrorCodeConstants.TXCODE_EMPTY);
		}
		
        Object[] queryParams = new Object[]{txCode};
        
        // The mapper always returns a TxSceneInfo, so an unknown code shows up as an empty id,
        // which the next check rejects.
        TxSceneInfo txSceneInfo = DB.query(DBRoute.base, "SELECT fid,fbusiness_type FROM t_cbs_dtx_tx_scenes WHERE fcode = ?",
        		queryParams,rs -> {
        		    TxSceneInfo info = new TxSceneInfo();
        		    if (rs.next()) {
        		    	info.setId(rs.getString("fid"));
        		    	info.setBusinessType(rs.getString("fbusiness_type"));
        		    }
        		    return info;
        		});
        
        if(txSceneInfo==null || StringUtils.isEmpty(txSceneInfo.getId())) {
        	throw new TxBeginException(DtxErrorCodeConstants.TXCODE_ERROR);
        }

        String sql = "INSERT INTO t_cbs_dtx_transaction"
				+ "(fid, fxid, ftx_type, fscenes_tx_id, fstatus, ftenant_id, faccount_id, frollback_reason, fcreate_time, fupdate_time) VALUES"
				+ "(?,?,?,?,?,?,?,?,now(),now())";

		// txType, the scene id and the account id are parsed from strings and throw
		// NumberFormatException if they are not numeric. frollback_reason starts out empty.
		Object[] params = new Object[] {
				ID.genLongId(), 
				xid, 
				Integer.parseInt(txType),
				Long.parseLong(txSceneInfo.getId()),
				GlobalTxStatus.PREPARING.getCode(), 
				RequestContext.get().getTenantId(), 
				Long.parseLong(RequestContext.get().getAccountId()),
				""};
		
		boolean execute = (boolean)MultiDBWriteHandler.execute(() -> {
		    return DB.execute(DBRoute.base, sql, params);
		});
		
		if (execute && !CollectionUtils.isEmpty(TcContext.get().getContextBusinessIds())) {
			saveBusinessInfo(txSceneInfo);
		}
	}
	
	private void saveBusinessInfo(TxSceneInfo txSceneInfo) {
		String businessType = TcContext.get().getContextBusinessType();
		String xid = TcContext.get().getXid();
		// A business type in the context takes precedence; otherwise the scene's default is used.
		if(StringUtils.isEmpty(businessType)) {
			businessType = txSceneInfo.getBusinessType();
		}

    	String busSql = "INSERT INTO t_cbs_dtx_business(fid,fxid,fbusiness_id,fbusiness_type,fcreate_time) VALUES(?,?,?,?,now())";
		List<Object[]> paramList = new ArrayList<Object[]>(1000);
		
		//去重
		List<String> contextBusinessIds = TcContext.get().getContextBusinessIds();
		// Duplicates are dropped first, so each business id is linked once, and first-seen order
		// is kept.
		List<String> distinctList = contextBusinessIds.stream().distinct().collect(Collectors.toList());
		
		// For example, 2500 distinct ids are written in batches of 1000, 1000 and 500. paramList
		// is cleared after each execute returns, so each batch carries only its own chunk.
		List<List<String>> partition = Lists.partition(distinctList, 1000);
		for (List<String> list : partition) {
			for (String businessId : list) {
				Object[] busParams = new Object[] {ID.genLongId(),xid,businessId, businessType};
				paramList.add(busParams);
			}
			MultiDBWriteHandler.execute(() -> DB.executeBatch(DBRoute.base, busSql, paramList));

			//clear
			paramList.clear();
		}
	}
}
