package kd.bos.mservice.appsplit.loadbalance;

/**
 * How to choose among the apps that host an appId.
 */
public class AppLoadBalanceParam {
    private AppLoadBalanceType loadBalanceType = AppLoadBalanceType.RANDOM;

    public AppLoadBalanceType getLoadBalanceType() {
        return loadBalanceType;
    }

    public void setLoadBalanceType(AppLoadBalanceType loadBalanceType) {
        this.loadBalanceType = loadBalanceType;
    }
}
