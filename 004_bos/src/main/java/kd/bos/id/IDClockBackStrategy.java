/*
 * Lists the three ways to handle a clock that runs backwards; each constant's description is read
 * from bos-id resources under its own key when the enum loads.
 */
package kd.bos.id;

import kd.bos.bundle.Resources;

public enum IDClockBackStrategy {
    abandon_then_restart(Resources.getString(BosIdConstant.PROJECT_NAME, "IDClockBackStrategy_0", null)),
    ignore_then_continue(Resources.getString(BosIdConstant.PROJECT_NAME, "IDClockBackStrategy_1", null)),
    throw_exception(Resources.getString(BosIdConstant.PROJECT_NAME, "IDClockBackStrategy_2", null));

    private String desc;

    IDClockBackStrategy(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }

}
