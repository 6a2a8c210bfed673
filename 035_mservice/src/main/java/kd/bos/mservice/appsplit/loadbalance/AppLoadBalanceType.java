/*
 * Load-balancing choices; AppSplitServiceManager sends every one of them to random selection.
 */
package kd.bos.mservice.appsplit.loadbalance;

public enum AppLoadBalanceType {
	RANDOM, ROUND_ROBIN, LEAST_ACTIVE;
	private AppLoadBalanceType() {
	}
}
