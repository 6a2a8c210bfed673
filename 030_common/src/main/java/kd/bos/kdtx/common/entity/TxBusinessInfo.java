/*
 * Serializable holder that is passed to DtxTxDispatchService.begin and returned by
 * queryTxBusinessInfo. Fields default to null, and the two-argument constructor leaves fxid unset
 * until setFxid is called.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 事务关联的业务信息：业务类型、业务id列表及所属事务
 */
public class TxBusinessInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fxid;

	private String fbusinessType;

	private List<String> businessIds;

	public TxBusinessInfo() {
	}

	/**
	 * Keeps the caller's list reference as it is, so any later change to that list shows through
	 * getBusinessIds.
	 */
	public TxBusinessInfo(List<String> businessIds, String fbusinessType) {
		this.businessIds = businessIds;
		this.fbusinessType = fbusinessType;
	}

	public String getFxid() {
		return fxid;
	}

	public void setFxid(String fxid) {
		this.fxid = fxid;
	}

	public String getFbusinessType() {
		return fbusinessType;
	}

	public void setFbusinessType(String fbusinessType) {
		this.fbusinessType = fbusinessType;
	}

	public List<String> getBusinessIds() {
		return businessIds;
	}

	public void setBusinessIds(List<String> businessIds) {
		this.businessIds = businessIds;
	}
}
