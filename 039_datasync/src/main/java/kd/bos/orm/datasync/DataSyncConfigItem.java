package kd.bos.orm.datasync;

/**
 * One enabled data sync config of an entity: its fields, destination rule and state.
 */
public class DataSyncConfigItem {
	private long id;
	private String entityNumber;
	private String entityfields;
	private DestinationTransRule destinationRule;
	private ConfigureItemStatus status;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/**
	 * The synced fields, comma separated.
	 */
	public String getEntityfields() {
		return entityfields;
	}

	public void setEntityfields(String entityfields) {
		this.entityfields = entityfields;
	}

	public DestinationTransRule getDestinationRule() {
		return destinationRule;
	}

	public void setDestinationRule(DestinationTransRule destinationRule) {
		this.destinationRule = destinationRule;
	}

	public ConfigureItemStatus getStatus() {
		return status;
	}

	/**
	 * The state by its stored name; null or an unknown name leaves none.
	 */
	public void setStatus(String status) {
		this.status = null;
		for (ConfigureItemStatus s : ConfigureItemStatus.values()) {
			if (s.getName().equals(status)) {
				this.status = s;
			}
		}
	}
}
