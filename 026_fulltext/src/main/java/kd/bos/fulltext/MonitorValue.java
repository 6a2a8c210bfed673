/*
 * Plain data holder for the monitor's view of one field; each getter returns what its setter
 * stored, with no checks, so a field that was never set stays null.
 */
package kd.bos.fulltext;

import java.sql.Timestamp;

/**
 * The monitor's record of one indexed field: when it was added and ended, its state and log.
 */
public class MonitorValue {
	private String entityName;
	private String propertyName;
	/**
	 * Kept as text rather than as FTDataType.
	 */
	private String dataType;
	private Timestamp beginTime;
	private Timestamp endTime;
	/**
	 * Null until setStatus is called; the custom sync query treats an entity as configured only
	 * when one of its rows has FTStatuEnum.ADDED here.
	 */
	private FTStatuEnum status;
	private String initLog;

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Timestamp getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Timestamp beginTime) {
		this.beginTime = beginTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public FTStatuEnum getStatus() {
		return status;
	}

	public void setStatus(FTStatuEnum status) {
		this.status = status;
	}

	public String getInitLog() {
		return initLog;
	}

	public void setInitLog(String initLog) {
		this.initLog = initLog;
	}
}
