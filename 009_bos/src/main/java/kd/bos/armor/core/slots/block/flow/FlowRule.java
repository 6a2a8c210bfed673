package kd.bos.armor.core.slots.block.flow;

import kd.bos.armor.core.slots.block.AbstractRule;

/**
 * Limits the traffic to a resource: grade 1 counts requests per second, grade 0 concurrent
 * threads; count is the limit.
 */
public class FlowRule extends AbstractRule {
    private static final long serialVersionUID = 7163436934563851340L;

    private int grade = 1;
    private double count;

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
}
