package kd.bos.orm.datasync;

/**
 * State of a data sync config (column fstatus of t_dts_datasyncconfig, stored by name).
 */
public enum ConfigureItemStatus {
	prepare, prepareError, working, suspend;

	public String getName() {
		return name();
	}
}
