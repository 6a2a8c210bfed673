package kd.bos.xdb.sharding.strategy.hash;

/**
 * Date hash sharding: the date formatted by the pattern is hashed modulo mod (the rule of
 * DateHashModStrategy, under the name the sharding config uses).
 */
public class DateHashStrategy extends DateHashModStrategy {

    public DateHashStrategy(String dateFormatPattern, int mod) {
        super(dateFormatPattern, mod);
    }
}
