package kd.bos.orm.impl;

import kd.bos.util.ConfigurationUtil;

/**
 * How a query split into several SQLs is optimized: the part filtered by primary key runs first
 * (role on PK), the filtered parts run first and restrict the others (role on cost, up to
 * roleOnCostThreshold rows), a part's rows restrict its children below roleDownThreshold rows.
 */
public class ORMOptimization {

    private boolean roleOnPK = true;
    private boolean roleOnCost = true;
    private int roleOnCostThreshold = ConfigurationUtil.getInteger("orm.opt.roleOnCostThreshold", 1000);
    private int roleDownThreshold = ConfigurationUtil.getInteger("orm.opt.roleDownThreshold", 1000);

    public boolean isRoleOnPK() {
        return roleOnPK;
    }

    public void setRoleOnPK(boolean roleOnPK) {
        this.roleOnPK = roleOnPK;
    }

    public boolean isRoleOnCost() {
        return roleOnCost;
    }

    public void setRoleOnCost(boolean roleOnCost) {
        this.roleOnCost = roleOnCost;
    }

    public int getRoleOnCostThreshold() {
        return roleOnCostThreshold;
    }

    public void setRoleOnCostThreshold(int roleOnCostThreshold) {
        this.roleOnCostThreshold = roleOnCostThreshold;
    }

    public int getRoleDownThreshold() {
        return roleDownThreshold;
    }

    public void setRoleDownThreshold(int roleDownThreshold) {
        this.roleDownThreshold = roleDownThreshold;
    }
}
