/*
 * A plain mutable holder: each of its seven string fields is set and read as is, with no checking
 * or conversion. A field that was never set reads as null, and syncStatus and syncDate carry
 * whatever text the caller put in.
 */
package kd.bos.dts.log.query;

/**
 * The last sync status of one entity's sync config: where it syncs to, its status, when, and the
 * exception if it failed.
 */
public class SyncStatusInfo {
	private String entityNumber;
	private String businessType;
	private String region;
	private String destinationType;
	private String syncStatus;
	/**
	 * Kept as text, not as a date; its format is whatever the setter was given.
	 */
	private String syncDate;
	private String exceptionInfo;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(String destinationType) {
		this.destinationType = destinationType;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public String getSyncDate() {
		return syncDate;
	}

	public void setSyncDate(String syncDate) {
		this.syncDate = syncDate;
	}

	public String getExceptionInfo() {
		return exceptionInfo;
	}

	public void setExceptionInfo(String exceptionInfo) {
		this.exceptionInfo = exceptionInfo;
	}
}
