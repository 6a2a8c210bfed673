/*
 * Parses a cron string once into one BitSet per field, in which bit i is set when value i is
 * allowed. parse splits each field into comma items with optional steps, and number resolves a
 * name or digit and checks its range. Weekdays are parsed in Quartz numbering and then shifted to
 * the 0-6 index that nextTimeAfter computes from java.time. nextTimeAfter walks forward from a
 * time, skipping a whole month, day, hour or minute when that field fails before it tests seconds.
 * The fields are final and never changed after construction.
 */
package kd.bos.archive.schedule.cron;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;
import java.util.Locale;

/**
 * A cron expression: "second minute hour day-of-month month day-of-week" (a five-field expression
 * has no seconds and fires at second 0). A field is *, ?, a value, a range a-b, a list, or a step
 * x/n; months and weekdays also by name (JAN, MON); weekdays 1-7 are SUN-SAT as in Quartz (0 is SUN
 * too).
 */
public final class CronExpression {

    /**
     * With nameBase 1, index 0 gives JAN=1 up to DEC=12.
     */
    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
    /**
     * With nameBase 1 this gives SUN=1 up to SAT=7, the Quartz numbering that the constructor
     * shifts afterwards.
     */
    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    private final String expr;
    /**
     * Each set holds the allowed values of one field; a bit index equals the field value.
     */
    private final BitSet seconds;
    private final BitSet minutes;
    private final BitSet hours;
    private final BitSet daysOfMonth;
    private final BitSet months;
    private final BitSet daysOfWeek;

    public CronExpression(String expr) {
        if (expr == null) {
            throw new IllegalArgumentException("cron expression is null");
        }
        this.expr = expr;
        // Upper-casing lets names such as mon match; fields are split on any run of whitespace, so
        // "0 0 2 * * ?" gives six parts.
        String[] parts = expr.trim().toUpperCase(Locale.ROOT).split("\\s+");
        if (parts.length == 5) {
            parts = new String[]{"0", parts[0], parts[1], parts[2], parts[3], parts[4]};
        } else if (parts.length != 6) {
            throw new IllegalArgumentException("cron expression must have 5 or 6 fields: " + expr);
        }
        seconds = parse(parts[0], 0, 59, null, 0);
        minutes = parse(parts[1], 0, 59, null, 0);
        hours = parse(parts[2], 0, 23, null, 0);
        daysOfMonth = parse(parts[3], 1, 31, null, 0);
        months = parse(parts[4], 1, 12, MONTHS, 1);
        // The range 0-7 accepts 0 as a second number for SUN.
        BitSet dow = parse(parts[5], 0, 7, DAYS, 1);
        // Quartz numbers weekdays 1 (SUN) to 7 (SAT): shift them to 0-6, java.time's value % 7.
        BitSet shifted = new BitSet(7);
        for (int i = dow.nextSetBit(0); i >= 0; i = dow.nextSetBit(i + 1)) {
            // 1 (SUN) becomes 0 and 7 (SAT) becomes 6, and 0 stays 0. For example, MON-FRI parses
            // to 2..6 and shifts to 1..5, which matches java.time MONDAY(1) to FRIDAY(5) % 7.
            shifted.set(i == 0 ? 0 : i - 1);
        }
        daysOfWeek = "*".equals(parts[5]) || "?".equals(parts[5]) ? all(0, 6) : shifted;
    }

    private static BitSet all(int min, int max) {
        BitSet b = new BitSet(max + 1);
        b.set(min, max + 1);
        return b;
    }

    /**
     * Names map to numbers starting at nameBase (JAN=1, SUN=1).
     */
    private BitSet parse(String field, int min, int max, String[] names, int nameBase) {
        BitSet bits = new BitSet(max + 1);
        for (String item : field.split(",")) {
            int step = 1;
            int slash = item.indexOf('/');
            if (slash >= 0) {
                // A step must be between 1 and the field's max; a step of 0 would never advance
                // the loop below.
                step = number(item.substring(slash + 1), 1, max, null, 0);
                item = item.substring(0, slash);
            }
            int from;
            int to;
            if ("*".equals(item) || "?".equals(item)) {
                from = min;
                to = max;
            } else {
                int dash = item.indexOf('-');
                // Only a dash after the first character splits a range; a leading '-' stays in the
                // text and fails the number parse.
                if (dash > 0) {
                    from = number(item.substring(0, dash), min, max, names, nameBase);
                    to = number(item.substring(dash + 1), min, max, names, nameBase);
                } else {
                    from = number(item, min, max, names, nameBase);
                    to = slash >= 0 ? max : from;
                }
            }
            // Ranges do not wrap, so FRI-MON (6 to 2) is rejected.
            if (from > to) {
                throw new IllegalArgumentException("invalid range in cron expression: " + expr);
            }
            for (int i = from; i <= to; i += step) {
                bits.set(i);
            }
        }
        return bits;
    }

    private int number(String s, int min, int max, String[] names, int nameBase) {
        // Names are tried before digits; a name's number always lies inside its field's range, so
        // it skips the range check.
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(s)) {
                    return i + nameBase;
                }
            }
        }
        int v;
        try {
            v = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid value '" + s + "' in cron expression: " + expr);
        }
        if (v < min || v > max) {
            throw new IllegalArgumentException("value " + v + " out of range in cron expression: " + expr);
        }
        return v;
    }

    /**
     * The first time strictly after the given one that the expression matches.
     */
    public ZonedDateTime nextTimeAfter(ZonedDateTime afterTime) {
        // Dropping fractions and adding one second makes the result strictly later than afterTime.
        ZonedDateTime t = afterTime.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1);
        // A combination that never matches, such as day 31 in February, ends in the exception
        // below instead of looping forever.
        ZonedDateTime limit = afterTime.plusYears(5);
        while (t.isBefore(limit)) {
            if (!months.get(t.getMonthValue())) {
                // Skip to midnight on the first day of the next month.
                t = t.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1);
            } else if (!daysOfMonth.get(t.getDayOfMonth()) || !daysOfWeek.get(t.getDayOfWeek().getValue() % 7)) {
                t = t.truncatedTo(ChronoUnit.DAYS).plusDays(1);
            } else if (!hours.get(t.getHour())) {
                t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
            } else if (!minutes.get(t.getMinute())) {
                t = t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
            } else if (!seconds.get(t.getSecond())) {
                t = t.plusSeconds(1);
            } else {
                return t;
            }
        }
        // Reached when no match lies within five years of afterTime.
        throw new IllegalArgumentException("cron expression never fires: " + expr);
    }

    @Override
    public String toString() {
        return expr;
    }
}
