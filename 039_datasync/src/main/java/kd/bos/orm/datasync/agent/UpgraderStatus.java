package kd.bos.orm.datasync.agent;

/**
 * Whether this node is upgrading (data sync then loads no configs); status is the node's one. The
 * upgrade service that would set it is not in the repo, so it stays false.
 */
public class UpgraderStatus {
	public static final UpgraderStatus status = new UpgraderStatus();

	private volatile boolean upgradering;

	public boolean isUpgradering() {
		return upgradering;
	}
}
