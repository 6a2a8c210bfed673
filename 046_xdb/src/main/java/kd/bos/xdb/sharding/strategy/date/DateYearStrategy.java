package kd.bos.xdb.sharding.strategy.date;

/**
 * Date sharding by year: a row goes to the table of its date formatted as yyyy.
 */
public class DateYearStrategy extends BaseDateStrategy {

    public DateYearStrategy() {
        super("yyyy");
    }
}
