package kd.bos.armor.core.slots.block.degrade;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * Cuts a resource off for timeWindow seconds when it degrades: grade 0 by response time, 1 by
 * exception ratio, 2 by exception count; count is the threshold.
 */
public class DegradeRule extends AbstractRule {
    private static final long serialVersionUID = -2346573826429452651L;

    private int grade;
    private double count;
    private int timeWindow;

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public int getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(int timeWindow) {
        this.timeWindow = timeWindow;
    }
}
