/*
 * Plain bean for one monitor row: FtMonitorDao.query fills it field by field, and
 * FtMonitorDao.update writes it back in FIELDS order. Each getter returns what its setter stored,
 * with no checks.
 */
package kd.bos.fulltext.monitor;

/**
 * One monitor row: an indexed property of an entity (a language, or "py" for its pinyin field),
 * its data type, table and column, times, state and log.
 */
public class FtMonitorMeta {
	/**
	 * 0 until FtMonitorDao.insert assigns an id; it is also the key of the stored document.
	 */
	private long fid;
	private String entityName;
	private String fpropertyName;
	/**
	 * The data type as text; search appends it to the result key to build the stored field name.
	 */
	private String fdataType;
	private String fbeginTime;
	private String fendTime;
	/**
	 * The state as text; search skips rows whose state equals the text of FTStatuEnum.DELETED.
	 */
	private String fstatus;
	private String finitLog;
	/**
	 * Null or "" means no language and "py" means the pinyin field; search builds its result keys
	 * from this value.
	 */
	private String flang;
	private String tableName;
	private String fieldName;

	public long getFid() {
		return fid;
	}

	public void setFid(long fid) {
		this.fid = fid;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFpropertyName() {
		return fpropertyName;
	}

	public void setFpropertyName(String fpropertyName) {
		this.fpropertyName = fpropertyName;
	}

	public String getFdataType() {
		return fdataType;
	}

	public void setFdataType(String fdataType) {
		this.fdataType = fdataType;
	}

	public String getFbeginTime() {
		return fbeginTime;
	}

	public void setFbeginTime(String fbeginTime) {
		this.fbeginTime = fbeginTime;
	}

	public String getFendTime() {
		return fendTime;
	}

	public void setFendTime(String fendTime) {
		this.fendTime = fendTime;
	}

	public String getFstatus() {
		return fstatus;
	}

	public void setFstatus(String fstatus) {
		this.fstatus = fstatus;
	}

	public String getFinitLog() {
		return finitLog;
	}

	public void setFinitLog(String finitLog) {
		this.finitLog = finitLog;
	}

	public String getFlang() {
		return flang;
	}

	public void setFlang(String flang) {
		this.flang = flang;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
