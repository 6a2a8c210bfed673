package kd.bos.orm.impl;

import kd.bos.util.ConfigurationUtil;

/**
 * How a query split into several SQLs is optimized: the part filtered by primary key runs first
 * (role on PK), the filtered parts run first and restrict the others (role on cost, up to
 * roleOnCostThreshold rows), a part's rows restrict its children below roleDownThreshold rows.
 */
public class ORMOptimization {

    private final boolean roleOnPK = true;
    private final boolean roleOnCost = true;
    private final int roleOnCostThreshold = ConfigurationUtil.getInteger("orm.opt.roleOnCostThreshold", 1000);
    private final int roleDownThreshold = ConfigurationUtil.getInteger("orm.opt.roleDownThreshold", 1000);

    public boolean isRoleOnPK() {
        return roleOnPK;
    }

    public boolean isRoleOnCost() {
        return roleOnCost;
    }

    public int getRoleOnCostThreshold() {
        return roleOnCostThreshold;
    }

    public int getRoleDownThreshold() {
        return roleDownThreshold;
    }
}
