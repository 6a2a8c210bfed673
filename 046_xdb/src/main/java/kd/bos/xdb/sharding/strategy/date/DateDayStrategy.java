package kd.bos.xdb.sharding.strategy.date;

/**
 * Date sharding by day: a row goes to the table of its date formatted as yyyyMMdd.
 */
public class DateDayStrategy extends BaseDateStrategy {

    public DateDayStrategy() {
        super("yyyyMMdd");
    }
}
