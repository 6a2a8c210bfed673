package kd.bos.xdb.sharding.strategy.date;

/**
 * Date sharding by month: a row goes to the table of its date formatted as yyyyMM.
 */
public class DateMonthSrategy extends BaseDateStrategy {

    public DateMonthSrategy() {
        super("yyyyMM");
    }
}
