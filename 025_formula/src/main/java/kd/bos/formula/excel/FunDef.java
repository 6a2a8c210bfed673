/*
 * Holds the registry of built-in formula functions: a static map from upper-cased name to FunDef,
 * filled once by initFunctions from the static initializer and read through getFunDef, contains
 * and getAllFuncNames. Each implementation receives the FunCall's unevaluated parameter
 * expressions and runs them against the ExecuteContext itself. It checks the argument count first,
 * evaluates only what it needs, and many implementations answer null when their leading argument
 * is null. Shared helpers carry the common rules: myToString renders dates as yyyy-MM-dd and
 * decimals without exponents, myToDate parses strings against a fixed pattern list or a given
 * pattern, and replace, substitute and round_ hold the replacement and rounding logic. Executables
 * that are not FunDefs are wrapped once per alias, so one implementation can answer to several
 * names and read call.getName() for its messages.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import kd.bos.util.DisCardUtil;
import kd.bos.util.resource.Resources;

/**
 * 公式中的内建函数处理.
 */
public abstract class FunDef implements FunCallExecutable {

    /**
     * Project name handed to every Resources.getString call below, together with the message text
     * and its key, so all error messages are looked up under one project.
     */
    private static final String PROJECT_NAME = "bos-formula";
    /**
     * Shared by the MONTH registration and by the month datepart checks in DATEDIF and DATEADD,
     * which compare it against a datepart that has already been upper-cased.
     */
    private static final String MONTH = "MONTH";
    /**
     * Name as given to the constructor; getName returns it unchanged, while register upper-cases
     * it for the map key, so a def created as "year" is stored under "YEAR".
     */
    private String name;

    /**
     * Package-private, so subclasses come from this package; the anonymous subclasses in
     * initFunctions and the wrapper in register supply execute.
     */
    FunDef(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    //注册内建的函数及实现方法
    private static HashMap<String, FunDef> defs = new HashMap<String, FunDef>();

    static {
        // Static initializers run in textual order, so the defs map declared above already exists
        // when initFunctions registers into it; placing this block above that field would make
        // every register call hit a null map.
        initFunctions();
    }

    public static void register(FunDef def) {
        // Keys by the def's own name; the second overload upper-cases the key again, which changes
        // nothing.
        register(def.getName().toUpperCase(), def);
    }

    public static void register(String name, FunDef def) {
        // Case is folded here and in contains and getFunDef, which is what makes lookups
        // case-insensitive. HashMap.put replaces any earlier def under the same key, so a later
        // registration overrides a built-in of that name.
        defs.put(name.toUpperCase(), def);
    }

    public static void register(String name, FunCallExecutable e) {
        // A FunDef is stored as it is under the given name, even if its own name differs; any
        // other executable gets an anonymous FunDef carrying the alias name, whose execute only
        // forwards the call.
        if (e instanceof FunDef) {
            register(name, (FunDef) e);
        } else {
            register(new FunDef(name) {
                @Override
                public Object execute(FunCall call, ExecuteContext context) {
                    return e.execute(call, context);
                }
            });
        }
    }

    /**
     * Each alias gets its own wrapper around the one shared executable, so such implementations
     * read call.getName() to put the alias into their error messages.
     */
    public static void register(String[] names, FunCallExecutable e) {
        for (String name : names) {
            register(name, e);
        }
    }

    public static boolean contains(String name) {
        // Upper-cases the argument before the lookup, so "round" and "Round" both match ROUND; a
        // null name throws NullPointerException from toUpperCase.
        return defs.containsKey(name.toUpperCase());
    }

    public static String[] getAllFuncNames() {
        // Copies the upper-cased keys into a new list and sorts them in String natural order, so
        // callers get a fresh alphabetical array on each call and changing it does not touch the
        // registry.
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(defs.keySet());
        Collections.sort(list);
        return list.toArray(new String[0]);
    }

    private static String myToString(Object v) {
        if (v == null) {
            return null;
        }
        // Dates keep only the day, dropping any time, and are formatted in the JVM default time
        // zone; a BigDecimal goes through toPlainString so no exponent appears, e.g. new
        // BigDecimal("1E+3") prints as 1000. Everything else uses toString, so a Double 2.0
        // becomes "2.0".
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        } else if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    private static SimpleDateFormat[] getDateFormats() {
        // A new set of formats is built per call because SimpleDateFormat keeps mutable parse
        // state, so no instance is shared between calls. Patterns with a time come first:
        // parse(String) need not consume the whole text, so a date-only pattern tried first would
        // accept text that has a time part and drop the time.
        return new SimpleDateFormat[] {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd"), new SimpleDateFormat("yyyy/MM/dd")};
    }

    private static Date myToDate(String v) {
        if (v == null) {
            return null;
        }
        SimpleDateFormat[] dateFormats = getDateFormats();
        // The first pattern that parses wins. A slash-separated day with no time fails both time
        // patterns and the dash pattern, then matches yyyy/MM/dd; text that matches none yields
        // null rather than an exception, leaving callers to reject the non-Date.
        for (int i = 0; i < dateFormats.length; i++) {
            try {
                return dateFormats[i].parse(v);
            } catch (ParseException e) {
                // A failed pattern is ignored so the loop can try the next one.
                DisCardUtil.discard();
            }
        }
        return null;
    }

    /**
     * Parses with exactly one caller-given pattern in the default time zone; unlike the
     * one-argument form, a failure is raised as FormulaException instead of returning null.
     */
    private static Date myToDate(String v, String format) {
        if (v == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            return dateFormat.parse(v);
        } catch (ParseException e) {
            throw new FormulaException(e);
        }
    }

    private static Date myToDate(String v, String format, String timeZoneId) {
        if (v == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // TimeZone.getTimeZone maps an unknown ID to GMT instead of failing, so an unrecognised
        // zone name still parses, only in GMT.
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        try {
            return dateFormat.parse(v);
        } catch (ParseException e) {
            throw new FormulaException(e);
        }
    }

    /**
     * Replaces at most n occurrences of r, left to right, rebuilding the string on each hit and
     * stopping as soon as no further match exists. A null replacement counts as empty, a null or
     * empty r returns str unchanged, and n <= 0 skips the loop. TRIM calls it with 100 and the
     * three-argument SUBSTITUTE/REPLACE with Integer.MAX_VALUE.
     */
    public static String replace(String str, String r, String replacement, int n) {
        if (replacement == null) {
            replacement = "";
        }
        if ((r == null) || (r.equals(""))) {
            return str;
        }
        int len = r.length();
        int rlen = replacement.length();
        int from = 0;
        for (int num = 0; num < n; num++) {
            int pos = str.indexOf(r, from);
            if (pos < 0) {
                return str;
            } else {
                str = str.substring(0, pos) + replacement + str.substring(pos + len);
                // Resuming at pos + rlen skips the inserted text, so it is never rescanned.
                // Tracing replace("aaa", "a", "aa", 10): hits at 0, 2 and 4 give "aaaa", "aaaaa"
                // and "aaaaaa", then the search from 6 finds nothing and the loop returns early
                // after three replacements.
                from = pos + rlen;
            }
        }
        return str;
    }

    /**
     * Replaces only the number-th occurrence of old_text and returns text unchanged when there are
     * fewer. Occurrences are counted without overlap because each search resumes at pos + len. For
     * substitute("a-b-c", "-", "+", 2) the hits are at 1 and 3, so the result is "a-b+c". The
     * SUBSTITUTE registration only calls it with number >= 1.
     */
    public static String substitute(String text, String old_text, String new_text, int number) {
        if (new_text == null) {
            new_text = "";
        }
        if ((old_text == null) || (old_text.equals(""))) {
            return text;
        }
        int len = old_text.length();
        int rlen = new_text.length();
        int pos = 0;
        int from = 0;
        for (int num = 0; num < number; num++) {
            pos = text.indexOf(old_text, from);
            if (pos < 0) {
                return text;
            } else {
                from = pos + len;
            }
        }
        // After the loop pos holds the position of the number-th hit, so only that one is spliced.
        text = text.substring(0, pos) + new_text + text.substring(pos + len);
        return text;
    }

    /**
     * Shared by ROUND, ROUNDUP and ROUNDDOWN, which differ only in the BigDecimal rounding mode
     * passed in. Needs exactly two arguments and answers 0 for a null value. Integer, Long and
     * BigInteger values come back unchanged whatever the scale, so ROUND(1234, -2) stays 1234,
     * while decimals are rounded through BigDecimal; a fractional scale is truncated by intValue.
     */
    private static Object round_(FunCall call, ExecuteContext context, int roundMode) {
        String name = call.getName();
        Expr[] exprs = call.getParams();
        if (exprs.length != 2) {
            throw new FormulaException(name
                +
                Resources
                .getString("函数需要2个参数,格式：", "FunDef_0", PROJECT_NAME, new Object[0]) + name
                + Resources.getString("(<数字>,<精度>)", "FunDef_1", PROJECT_NAME, new Object[0]));
        }
        // Both arguments are evaluated before the null check, so the scale expression runs, and
        // can fail, even when the value is null.
        Object v = exprs[0].execute(context);
        Object scaleValue = exprs[1].execute(context);
        if (v == null) {
            return 0;
        }
        // Because the null check comes first, a null value returns 0 even with a non-numeric
        // scale; only non-null inputs reach this type test.
        if ((v instanceof Number) && (scaleValue instanceof Number)) {
            int scale = ((Number) scaleValue).intValue();
            if (v instanceof Integer) {
                return v;
            } else if (v instanceof Long) {
                return v;
            } else if (v instanceof BigInteger) {
                return v;
            } else if (v instanceof BigDecimal) {
                // With scale <= 0 the result is narrowed to int when it fits. For example, 1234.5 at
                // scale -2 with HALF_UP becomes 1.2E+3, which is returned as 1200.
                BigDecimal r = ((BigDecimal) v).setScale(scale, roundMode);
                // A positive scale keeps the BigDecimal with exactly that scale, e.g. 2.345 at
                // scale 2 with HALF_UP gives 2.35.
                if (scale > 0) {
                    return r;
                } else if (r.compareTo(BigDecimal.valueOf(r.intValue())) == 0) {
                    return r.intValue();
                } else {
                    return r;
                }
            } else {
                // Other numbers such as Double or Float are converted through their decimal
                // string, not their binary value, so Double 2.675 at scale 2 with HALF_UP gives
                // 2.68 rather than the 2.67 that new BigDecimal(2.675) would round to.
                BigDecimal bd = new BigDecimal(v.toString());
                BigDecimal r = bd.setScale(scale, roundMode);
                if (scale > 0) {
                    // This branch answers a Double where the BigDecimal branch answers a
                    // BigDecimal, so the result type follows the input type.
                    return r.doubleValue();
                } else if (r.compareTo(BigDecimal.valueOf(r.intValue())) == 0) {
                    return r.intValue();
                } else {
                    return r.doubleValue();
                }
            }
        }
        throw new FormulaException(name
            + Resources.getString("函数参数必须为数字", "FunDef_2", PROJECT_NAME, new Object[0]));
    }

    /**
     * Called once from the static initializer. Every name registered here is distinct, so no
     * registration in this method replaces another, and all keys end up upper-cased.
     */
    private static void initFunctions() {
        register(new FunDef("YEAR") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources
                        .getString("YEAR函数需要1个参数,格式：YEAR([日期字段])", "FunDef_3", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                // Strings go through the fallback pattern list; text matching none becomes null
                // and then fails the Date check below with the YEAR message.
                if (v instanceof String) {
                    v = myToDate((String) v);
                }
                if (!(v instanceof Date)) {
                    throw new FormulaException(
                        Resources.getString("YEAR函数条件只接受日期字段", "FunDef_4", PROJECT_NAME, new Object[0]));
                }
                Date date = (Date) v;
                // Calendar.getInstance uses the JVM default time zone, so the year is read in that
                // zone; MONTH, DAY and QUARTER below do the same.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                return cal.get(Calendar.YEAR);
            }
        });
        register(new FunDef(MONTH) {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources
                        .getString("MONTH函数需要1个参数,格式：MONTH([日期字段])", "FunDef_5", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                if (v instanceof String) {
                    v = myToDate((String) v);
                }
                if (!(v instanceof Date)) {
                    throw new FormulaException(
                        Resources.getString("MONTH函数条件只接受日期字段", "FunDef_6", PROJECT_NAME, new Object[0]));
                }
                Date date = (Date) v;
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar.MONTH counts from 0, so 1 is added to give 1 for January through 12 for
                // December.
                return cal.get(Calendar.MONTH) + 1;
            }
        });
        register(new FunDef("DAY") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources
                        .getString("DAY函数需要1个参数,格式：DAY([日期字段])", "FunDef_7", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                if (v instanceof String) {
                    v = myToDate((String) v);
                }
                if (!(v instanceof Date)) {
                    throw new FormulaException(
                        Resources.getString("DAY函数条件只接受日期字段", "FunDef_8", PROJECT_NAME, new Object[0]));
                }
                Date date = (Date) v;
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // DAY_OF_MONTH is already 1-based, so no adjustment is needed.
                return cal.get(Calendar.DAY_OF_MONTH);
            }
        });
        register(new FunDef("QUARTER") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(Resources.getString("QUARTER函数需要1个参数,格式：QUARTER([日期])",
                        "FunDef_9", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                if (v instanceof String) {
                    v = myToDate((String) v);
                }
                if (!(v instanceof Date)) {
                    throw new FormulaException(
                        Resources.getString("QUARTER函数条件只接受日期", "FunDef_10", PROJECT_NAME, new Object[0]));
                }
                Date date = (Date) v;
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Integer division groups the zero-based months in threes: August is month 7, 7 /
                // 3 = 2, and adding 1 gives quarter 3.
                int month = cal.get(Calendar.MONTH);
                // month 从 0 开始
                return month / 3 + 1;
            }
        });
        register(new FunDef("ROUND") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                // ROUND_HALF_UP rounds halves away from zero, so ROUND(-2.5, 0) gives -3.
                return round_(call, context, BigDecimal.ROUND_HALF_UP);
            }
        });
        register(new FunDef("ROUNDUP") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                // ROUND_UP moves any discarded fraction away from zero: ROUNDUP(1.21, 1) gives 1.3
                // and ROUNDUP(-1.21, 1) gives -1.3.
                return round_(call, context, BigDecimal.ROUND_UP);
            }
        });
        register(new FunDef("ROUNDDOWN") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                // ROUND_DOWN truncates toward zero: ROUNDDOWN(1.29, 1) gives 1.2 and
                // ROUNDDOWN(-1.29, 1) gives -1.2.
                return round_(call, context, BigDecimal.ROUND_DOWN);
            }
        });
        register(new FunDef("IF") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 3) {
                    throw new FormulaException(Resources
                        .getString("IF函数需要3个参数,格式：IF(条件,真值,假值)", "FunDef_11", PROJECT_NAME, new Object[0]));
                }
                // A null condition counts as false and selects the third argument; any other
                // non-Boolean is rejected.
                Object v = exprs[0].execute(context);
                Boolean b = null;
                if (v == null) {
                    b = false;
                } else if (!(v instanceof Boolean)) {
                    throw new FormulaException(
                        Resources.getString("IF函数条件必须为布尔值", "FunDef_12", PROJECT_NAME, new Object[0]));
                } else {
                    b = (Boolean) v;
                }
                // Only the chosen branch is evaluated, so an expression in the other branch that
                // would fail is never run.
                if (b) {
                    return exprs[1].execute(context);
                } else {
                    return exprs[2].execute(context);
                }
            }
        });
        // Four aliases share one executable; the arity message quotes the name taken from the
        // call.
        register(new String[] {"TEXT", "T", "STR", "STRING"}, new FunCallExecutable() {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                String name = call.getName();
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(name
                        + Resources.getString("函数需要1个参数,格式：", "FunDef_13", PROJECT_NAME, new Object[0])
                        + name + Resources.getString("(<值>)", "FunDef_14", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                // Dates become yyyy-MM-dd and BigDecimals plain digits through myToString; other
                // values use toString.
                return myToString(v);
            }
        });
        register(new FunDef("LEFT") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 2) {
                    throw new FormulaException(
                        Resources
                        .getString("LEFT函数需要2个参数,格式：LEFT(<字符串>,<长度>)", "FunDef_15", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                // A null string returns null before the length argument is evaluated, so the
                // length's type is not checked in that case.
                if (v == null) {
                    return null;
                }
                String str = myToString(v);
                v = exprs[1].execute(context);
                if (!(v instanceof Number)) {
                    throw new FormulaException(
                        Resources.getString("LEFT函数第二个参数必须为整数", "FunDef_16", PROJECT_NAME, new Object[0]));
                }
                // intValue truncates, so a length of 2.9 acts as 2; after that, 0 or less is
                // rejected.
                int len = ((Number) v).intValue();
                if (len <= 0) {
                    throw new FormulaException(
                        Resources.getString("LEFT函数第二个参数必须为大于0的整数", "FunDef_17",
                            PROJECT_NAME, new Object[0]));
                }
                // Lengths past the end are clamped, so LEFT("abc", 5) returns "abc".
                if (len > str.length()) {
                    len = str.length();
                }
                return str.substring(0, len);
            }
        });
        register(new FunDef("RIGHT") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 2) {
                    throw new FormulaException(
                        Resources
                        .getString("RIGHT函数需要2个参数,格式：RIGHT(<字符串>,<长度>)", "FunDef_18", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                String str = myToString(v);
                v = exprs[1].execute(context);
                if (!(v instanceof Number)) {
                    throw new FormulaException(
                        Resources.getString("RIGHT函数第二个参数必须为整数", "FunDef_19", PROJECT_NAME, new Object[0]));
                }
                int len = ((Number) v).intValue();
                if (len <= 0) {
                    throw new FormulaException(
                        Resources.getString("RIGHT函数第二个参数必须为大于0的整数", "FunDef_20", PROJECT_NAME,
                            new Object[0]));
                }
                // start is where the kept suffix begins: RIGHT("abcdef", 2) gives start 4 and
                // returns "ef", while a length at or beyond the string length makes start <= 0 and
                // returns the whole string.
                int start = str.length() - len;
                if (start <= 0) {
                    return str;
                }
                if (len + start > str.length()) {
                    len = str.length() - start;
                }
                return str.substring(start, start + len);
            }
        });
        // Positions are zero-based: MID("abcdef", 1, 3) takes substring(1, 4) and returns "bcd".
        register(new String[] {"MID", "SUBSTR", "SUBSTRING"}, new FunCallExecutable() {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                String funcName = call.getName();
                Expr[] exprs = call.getParams();
                if (exprs.length != 3) {
                    throw new FormulaException(funcName
                        + Resources.getString("函数需要3个参数,格式：", "FunDef_21", PROJECT_NAME, new Object[0])
                        + funcName + "(text, start_num, num_chars)");
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                // The text is rendered with toString, not myToString, so a Date here gives its
                // Date.toString form and a BigDecimal may show an exponent.
                String str = v.toString();
                v = exprs[1].execute(context);
                int from = -1;
                // Non-Integer values are parsed from their string form, so a Long 2 or the string
                // "2" works but a Double 2.0 ("2.0") does not; a failed parse, or a null value
                // whose toString throws inside the try, leaves from at -1 and triggers the error
                // below.
                if (!(v instanceof Integer)) {
                    try {
                        from = Integer.parseInt(v.toString());
                    } catch (Exception e) {
                        DisCardUtil.discard();
                    }
                } else {
                    from = ((Integer) v).intValue();
                }
                if (from < 0) {
                    throw new FormulaException(
                        Resources.getString("start_num必须为>=0的整数.", "FunDef_22", PROJECT_NAME, new Object[0]));
                }
                v = exprs[2].execute(context);
                int len = -1;
                // Parsed the same way as start_num; anything that does not give a positive int is
                // rejected.
                if (!(v instanceof Integer)) {
                    try {
                        len = Integer.parseInt(v.toString());
                    } catch (Exception e) {
                        DisCardUtil.discard();
                    }
                } else {
                    len = ((Integer) v).intValue();
                }
                if (len <= 0) {
                    throw new FormulaException(Resources.getString("num_chars必须为>0的整数.", "FunDef_23",
                        PROJECT_NAME, new Object[0]));
                }
                // Both ends are clamped to the string: MID("abc", 2, 5) becomes from 2, len 1 and
                // returns "c", while MID("abc", 7, 2) moves from to 3 with len 0 and returns "".
                if (len + from > str.length()) {
                    from = Math.min(from, str.length());
                    len = str.length() - from;
                }
                return str.substring(from, from + len);
            }
        });
        register(new FunDef("ABS") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources
                        .getString("ABS函数需要1个参数,格式：ABS(<数字>)", "FunDef_24", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                if (!(v instanceof Number)) {
                    throw new FormulaException(
                        Resources.getString("ABS函数参数必须为数字", "FunDef_25", PROJECT_NAME, new Object[0]));
                }
                // Any value whose double form is positive is returned as it is, keeping its
                // original type and precision.
                if (((Number) v).doubleValue() > 0) {
                    return v;
                }
                String s = v.toString();
                // 用 BigDecimal 判断正负以保持精度
                java.math.BigDecimal decimalValue = new java.math.BigDecimal(s);
                // Zero and non-negative values land here. A Float is returned as it is, and so is
                // any value whose text has no leading minus, such as Integer 0; a Double -0.0
                // compares equal to zero but starts with "-", so it falls through and is negated
                // to 0.0.
                if (decimalValue.compareTo(BigDecimal.ZERO) >= 0) {
                    if (!(v instanceof Double) && v instanceof Float) {
                        return v;
                    }
                    if (!s.startsWith("-")) {
                        return v;
                    }
                }
                // Negative values are negated by multiplying by -1 through KDNumber, and its
                // getValue result is returned.
                KDNumber n = new KDNumber((Number) v);
                n = n.multiply(Integer.valueOf("-1"));
                return n.getValue();
            }
        });
        register(new FunDef("REPT") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 2) {
                    throw new FormulaException(Resources.getString("REPT函数需要2个参数,格式：REPT(<字符串>,NUM)",
                        "FunDef_26", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                String str = myToString(v);
                v = exprs[1].execute(context);
                if (!(v instanceof Number)) {
                    throw new FormulaException(
                        Resources.getString("REPT函数第二个参数必须为整数", "FunDef_27", PROJECT_NAME, new Object[0]));
                }
                // intValue truncates the count, so 2.9 repeats twice; REPT("ab", 3) gives
                // "ababab", and an empty string repeats to an empty string.
                int len = ((Number) v).intValue();
                if (len <= 0) {
                    throw new FormulaException(
                        Resources.getString("REPT函数第二个参数必须为大于0的整数", "FunDef_28", PROJECT_NAME,
                            new Object[0]));
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < len; i++) {
                    sb.append(str);
                }
                return sb.toString();
            }
        });
        register(new FunDef("TRIM") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources.getString("TRIM函数需要1个参数,格式：TRIM(<字符串>)", "FunDef_29", PROJECT_NAME,
                            new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                String str = myToString(v);
                // Trims the ends, then repeatedly collapses double spaces while a pass still
                // shortens the string. " a   b" trims to "a   b", then becomes "a  b", then "a b",
                // and stops when a pass changes nothing. At least one pass always runs.
                String trim = str.trim();
                do {
                    str = trim;
                    // Each pass collapses up to 100 double spaces, resuming after every inserted
                    // single space, so a run of four spaces shrinks to two in one pass and to one
                    // in the next. Only space characters are collapsed; tabs inside the text stay,
                    // though String.trim already removed any at the ends.
                    trim = replace(str, "  ", " ", 100);
                } while (trim.length() != str.length());
                return trim;
            }
        });
        register(new FunDef("LOWER") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources
                        .getString("LOWER函数需要1个参数,格式：LOWER(<字符串>)", "FunDef_30", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                String str = myToString(v);
                // toLowerCase without a locale applies the JVM default locale's case rules.
                return str.toLowerCase();
            }
        });
        register(new FunDef("UPPER") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources
                        .getString("UPPER函数需要1个参数,格式：UPPER(<字符串>)", "FunDef_31", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                String str = myToString(v);
                // toUpperCase without a locale applies the JVM default locale's case rules.
                return str.toUpperCase();
            }
        });
        register(new FunDef("FIND") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 2 && exprs.length != 3) {
                    throw new FormulaException(
                        Resources.getString("FIND函数需要2-3个参数,格式(参考Excel)：FIND(find_text, within_text, [start_num])",
                            "FunDef_32", PROJECT_NAME, new Object[0]));
                }
                // A null find_text answers 0 and a null within_text answers -1, both before
                // start_num is looked at; the result is otherwise a zero-based index or -1.
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return 0;
                }
                String find_text = myToString(v);
                v = exprs[1].execute(context);
                if (v == null) {
                    return -1;
                }
                String within_text = myToString(v);
                // start_num is a zero-based offset; a missing, non-numeric or negative third
                // argument means 0.
                int start_num = 0;
                if (exprs.length > 2) {
                    v = exprs[2].execute(context);
                    if (v instanceof Number) {
                        start_num = ((Number) v).intValue();
                    }
                    if (start_num <= 0) {
                        start_num = 0;
                    }
                }
                // An offset past the end answers -1; otherwise the search runs on the suffix and
                // the offset is added back, so FIND("a", "abcabc", 1) searches "bcabc", finds 2
                // and returns 3. An empty find_text matches at the offset itself.
                if (start_num > within_text.length()) {
                    return -1;
                }
                if (start_num > 0) {
                    within_text = within_text.substring(start_num);
                }
                int find = within_text.indexOf(find_text);
                if (find < 0) {
                    return -1;
                }
                return start_num + find;
            }
        });
        register(new String[] {"CONCAT", "CONCATENATE"}, new FunCallExecutable() {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                // Null arguments are skipped, and zero arguments give an empty result. The value
                // returned is a String.
                StringBuilder result = new StringBuilder();
                for (Expr expr : exprs) {
                    Object v = expr.execute(context);
                    if (v != null) {
                        // myToString renders a Date argument as yyyy-MM-dd with no time and a
                        // BigDecimal in plain digits.
                        result.append(myToString(v));
                    }
                }
                return result.toString();
            }
        });
        register(new String[] {"SUBSTITUTE", "REPLACE"}, new FunCallExecutable() {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                String funcName = call.getName();
                Expr[] exprs = call.getParams();
                if (exprs.length != 3 && exprs.length != 4) {
                    throw new FormulaException(
                        funcName
                        + Resources.getString("函数需要3-4个参数,格式(参考Excel)：", "FunDef_33", PROJECT_NAME, new Object[0])
                        + funcName + "(text ,old_text ,new_text [,instance_num])");
                }
                // A null text answers null without evaluating the other arguments.
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                String str = myToString(v);
                v = exprs[1].execute(context);
                if (v == null) {
                    return str;
                }
                String old_text = myToString(v);
                v = exprs[2].execute(context);
                // A null new_text counts as empty, so old_text is removed. A
                // null old_text returns the text unchanged.
                if (v == null) {
                    v = "";
                }
                String new_text = myToString(v);
                if (exprs.length > 3) {
                    v = exprs[3].execute(context);
                    // The fourth argument must be a Number; intValue truncates it, so 2.7 selects
                    // the second occurrence, and anything below 1 is rejected.
                    if (!(v instanceof Number)) {
                        throw new FormulaException(funcName
                            + Resources.getString("函数第4个参数必须为大于0的整数", "FunDef_34", PROJECT_NAME,
                                new Object[0]));
                    }
                    int num = ((Number) v).intValue();
                    if (num <= 0) {
                        throw new FormulaException(funcName
                            + Resources.getString("函数第4个参数必须为大于0的整数", "FunDef_34", PROJECT_NAME,
                                new Object[0]));
                    }
                    // With an instance number only that occurrence changes, e.g. REPLACE("x.y.z",
                    // ".", "", 1) gives "xy.z".
                    return substitute(str, old_text, new_text, num);
                }
                // Without it every occurrence is replaced, e.g. SUBSTITUTE("a-b-c", "-", "") gives
                // "abc"; both aliases work on matching text, not on positions.
                return replace(str, old_text, new_text, Integer.MAX_VALUE);
            }
        });
        register(new String[] {"DATEDIF", "DATEDIFF"}, new FunCallExecutable() {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                String funcName = call.getName();
                Expr[] exprs = call.getParams();
                if (exprs.length != 3) {
                    throw new FormulaException(
                        funcName
                        + Resources.getString("函数需要3个参数：", "FunDef_35", PROJECT_NAME, new Object[0])
                        + funcName
                        + "(start_date,end_date,datepart)," + Resources
                        .getString("datepart可以为Year,Month,Day,Hour,Minute,Second", "FunDef_36", PROJECT_NAME, new Object[0]));
                }
                // A null start or end date answers -1 before the datepart is evaluated; strings
                // are parsed with the fallback patterns, and text that matches none fails the Date
                // check.
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return -1;
                }
                if (v instanceof String) {
                    v = myToDate((String) v);
                }
                if (!(v instanceof Date)) {
                    throw new FormulaException(
                        Resources.getString("第一个参数必须为非空日期", "FunDef_37", PROJECT_NAME, new Object[0]));
                }
                Date date1 = (Date) v;
                v = exprs[1].execute(context);
                if (v == null) {
                    return -1;
                }
                if (v instanceof String) {
                    v = myToDate((String) v);
                }
                if (!(v instanceof Date)) {
                    throw new FormulaException(
                        Resources.getString("第二个参数必须为非空日期", "FunDef_38", PROJECT_NAME, new Object[0]));
                }
                Date date2 = (Date) v;
                v = exprs[2].execute(context);
                // When the datepart value is null, the string form of the expression object
                // itself, from its toString, is used instead.
                if (v == null) {
                    v = exprs[2] == null ? null : exprs[2].toString();
                }
                if (v == null) {
                    throw new FormulaException(Resources.getString("第三个参数必须为非空关键字", "FunDef_39",
                        PROJECT_NAME, new Object[0]));
                }
                // Matching is case-insensitive because the datepart is upper-cased first; the year
                // and month branches answer an Integer, the others a Long.
                String datepart = v.toString().toUpperCase();
                if ("YEAR".equals(datepart) || "YYYY".equals(datepart) || "YY".equals(datepart) || ("Y".equals(datepart))) {
                    GregorianCalendar gc1 = new GregorianCalendar();
                    GregorianCalendar gc2 = new GregorianCalendar();
                    gc1.setTime(date1);
                    gc2.setTime(date2);
                    // The whole-month count comes from the year and month fields only; the day
                    // difference then takes back a month that is not yet complete, in either
                    // direction. Starting on day 31 and ending two calendar months later on day 15
                    // gives monthdif 2 and daydif -16, so 1 month is counted. Times of day are not
                    // compared.
                    int monthdif = (gc2.get(Calendar.YEAR) - gc1.get(Calendar.YEAR)) * 12
                        + (gc2.get(Calendar.MONTH) - gc1.get(Calendar.MONTH));
                    int daydif = gc2.get(Calendar.DATE) - gc1.get(Calendar.DATE);
                    if (daydif < 0) {
                        if (monthdif > 0) {
                            monthdif--;
                        }
                    } else if (daydif > 0) {
                        if (monthdif < 0) {
                            monthdif++;
                        }
                    }
                    // Months divided by 12 truncate toward zero: ending one day short of two full
                    // years after the start gives 24 - 1 = 23 months and 1 year, and the same
                    // dates reversed give -24 + 1 = -23 months and -1 year.
                    return (monthdif / 12);
                } else if (MONTH.equals(datepart) || "MM".equals(datepart) || ("M".equals(datepart))) {
                    GregorianCalendar gc1 = new GregorianCalendar();
                    GregorianCalendar gc2 = new GregorianCalendar();
                    gc1.setTime(date1);
                    gc2.setTime(date2);
                    int monthdif = (gc2.get(Calendar.YEAR) - gc1.get(Calendar.YEAR)) * 12
                        + (gc2.get(Calendar.MONTH) - gc1.get(Calendar.MONTH));
                    int daydif = gc2.get(Calendar.DATE) - gc1.get(Calendar.DATE);
                    if (daydif < 0) {
                        if (monthdif > 0) {
                            monthdif--;
                        }
                    } else if (daydif > 0) {
                        if (monthdif < 0) {
                            monthdif++;
                        }
                    }
                    return monthdif;
                } else if ("DAY".equals(datepart) || "DD".equals(datepart) || ("D".equals(datepart))) {
                    // Day, hour, minute and second use raw elapsed milliseconds, divided and
                    // truncated toward zero, so calendar days are not counted: a 23-hour span
                    // gives 0 days even when it crosses midnight. 86400 * 1000 still fits in an
                    // int.
                    return (date2.getTime() - date1.getTime()) / (86400 * 1000);
                } else if ("HOUR".equals(datepart) || "HH".equals(datepart) || ("H".equals(datepart))) {
                    return (date2.getTime() - date1.getTime()) / (3600 * 1000);
                } else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || ("N".equals(datepart))) {
                    // MI and N both mean minutes, leaving M for months.
                    return (date2.getTime() - date1.getTime()) / (60 * 1000);
                } else if ("SECOND".equals(datepart) || "SS".equals(datepart) || ("S".equals(datepart))) {
                    return (date2.getTime() - date1.getTime()) / (1000);
                } else {
                    throw new FormulaException(
                        Resources.getString("datepart不合法:", "FunDef_40", PROJECT_NAME, new Object[0]) + datepart);
                }
            }
        });
        register(new FunDef("DATEADD") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 3) {
                    throw new FormulaException(
                        Resources
                        .getString("DATEADD函数需要3个参数,格式(参考SQL)：DATEADD(datepart,number,date),datepart可以为Year,Month,Day,Hour,Minute,Second",
                            "FunDef_41", PROJECT_NAME, new Object[0]));
                }
                // Arguments are datepart, number, date, but the date is evaluated first: a null
                // date answers null without evaluating the other two.
                Object v = exprs[2].execute(context);
                if (v == null) {
                    return null;
                }
                if (v instanceof String) {
                    v = myToDate((String) v);
                }
                if (!(v instanceof Date)) {
                    throw new FormulaException(
                        Resources.getString("第三个参数必须为日期类型", "FunDef_42", PROJECT_NAME, new Object[0]));
                }
                Date date = (Date) v;
                v = exprs[1].execute(context);
                // The number must evaluate to an Integer; the cast rejects Long or Double values,
                // and a null cannot be unboxed.
                int value = (Integer) v;
                v = exprs[0].execute(context);
                if (v == null) {
                    // A null datepart falls back to the string form of the expression itself, as
                    // in DATEDIF.
                    v = exprs[0].toString();
                }
                if (v == null) {
                    throw new FormulaException(
                        Resources.getString("第一个参数必须为非空字符串", "FunDef_43", PROJECT_NAME, new Object[0]));
                }
                String datepart = v.toString().toUpperCase();
                // Unlike DATEDIF, no single-letter Y alias is accepted here, and the hour branch
                // below has no H alias.
                if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    cal.add(GregorianCalendar.YEAR, value);
                    return cal.getTime();
                } else if (MONTH.equals(datepart) || "MM".equals(datepart) || ("M".equals(datepart))) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    // GregorianCalendar.add clamps the day to the target month's length, so adding
                    // one month to the 31st of a month followed by a 30-day month lands on the
                    // 30th.
                    cal.add(GregorianCalendar.MONTH, value);
                    return cal.getTime();
                } else if ("DAY".equals(datepart) || "DD".equals(datepart) || ("D".equals(datepart))) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    // Adding to DAY_OF_YEAR carries into the year when the sum passes the year's
                    // end, so the date moves by plain days.
                    cal.add(GregorianCalendar.DAY_OF_YEAR, value);
                    return cal.getTime();
                } else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    // add on HOUR shifts the time by that many hours even though HOUR is the
                    // 12-hour field.
                    cal.add(GregorianCalendar.HOUR, value);
                    return cal.getTime();
                } else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || ("N".equals(datepart))) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    cal.add(GregorianCalendar.MINUTE, value);
                    return cal.getTime();
                } else if ("SECOND".equals(datepart) || "SS".equals(datepart) || ("S".equals(datepart))) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTime(date);
                    cal.add(GregorianCalendar.SECOND, value);
                    return cal.getTime();
                } else {
                    throw new FormulaException(
                        Resources.getString("datepart不合法:", "FunDef_40", PROJECT_NAME, new Object[0]) + datepart);
                }
            }
        });
        register(new FunDef("NOW") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                // Ignores any arguments and returns the current instant including its time of day.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                return cal.getTime();
            }
        });
        register(new FunDef("TODAY") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // Takes today's fields in the default zone and builds midnight of that day; the
                // deprecated constructor counts years from 1900 and wants a zero-based month,
                // which Calendar.MONTH already is.
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int date = cal.get(Calendar.DATE);
                return new Date(year - 1900, month, date);
            }
        });
        register(new FunDef("LEN") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources
                        .getString("LEN函数需要1个参数,格式：LEN(<字符串>)", "FunDef_44", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return 0;
                }
                // Counts characters of toString, not of myToString, so Double 1.0 has length 3 and
                // a Date counts its full Date.toString text; null counts as 0.
                return v.toString().length();
            }
        });
        register(new FunDef("INT") {
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 1) {
                    throw new FormulaException(
                        Resources
                        .getString("INT函数需要1个参数,格式：INT(<值>)", "FunDef_45", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }
                // Integer, Long and BigInteger come back unchanged, so a Long beyond the int range
                // is not narrowed.
                if (v instanceof Integer) {
                    return v;
                } else if (v instanceof Long) {
                    return v;
                } else if (v instanceof BigInteger) {
                    return v;
                } else if (v instanceof Number) {
                    // Other numbers are truncated toward zero by intValue, so -2.7 gives -2.
                    return ((Number) v).intValue();
                } else {
                    // Non-numbers are parsed as a double and cast, so the string "3.9" gives 3;
                    // text that does not parse gives 0 instead of an error.
                    int i = 0;
                    try {
                        i = (int) Double.parseDouble(v.toString());
                    } catch (Exception e) {
                        i = 0;
                    }
                    return i;
                }
            }
        });
        register(new FunDef("DATE") {
            @SuppressWarnings("deprecation")
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                // With no arguments DATE acts like NOW, returning the current instant with its
                // time.
                if (exprs.length == 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    return cal.getTime();
                } else if (exprs.length == 1) {
                    // With one argument a Date passes through and anything else is parsed with the
                    // fallback patterns, answering null rather than an error if none match. Two
                    // arguments, or more than three, fall into the arity error below.
                    Object v = exprs[0].execute(context);
                    if (v == null) {
                        return null;
                    } else if (v instanceof Date) {
                        return v;
                    } else {
                        String s = v.toString();
                        return myToDate(s);
                    }
                } else if (exprs.length != 3) {
                    throw new FormulaException(
                        Resources
                        .getString("Date函数需要3个参数,格式：Date(year, month, day)", "FunDef_46", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    throw new FormulaException(
                        Resources.getString("year不能为空", "FunDef_47", PROJECT_NAME, new Object[0]));
                }
                int year = -1;
                try {
                    // Each part is read with Integer.parseInt on its string form, so Integer 5 and
                    // "5" work but a Double 5.0 ("5.0") is rejected; month and day below are read
                    // the same way.
                    year = Integer.parseInt(v.toString());
                } catch (Exception e) {
                    throw new FormulaException(
                        Resources.getString("year必须为整数", "FunDef_48", PROJECT_NAME, new Object[0]), e);
                }
                v = exprs[1].execute(context);
                if (v == null) {
                    throw new FormulaException(
                        Resources.getString("month不能为空", "FunDef_49", PROJECT_NAME, new Object[0]));
                }
                int month = -1;
                try {
                    month = Integer.parseInt(v.toString());
                } catch (Exception e) {
                    throw new FormulaException(
                        Resources.getString("month必须为整数", "FunDef_50", PROJECT_NAME, new Object[0]), e);
                }
                v = exprs[2].execute(context);
                if (v == null) {
                    throw new FormulaException(
                        Resources.getString("day不能为空", "FunDef_51", PROJECT_NAME, new Object[0]));
                }
                int day = -1;
                try {
                    day = Integer.parseInt(v.toString());
                } catch (Exception e) {
                    throw new FormulaException(
                        Resources.getString("day必须为整数", "FunDef_52", PROJECT_NAME, new Object[0]), e);
                }
                // Month is turned from 1-based into the zero-based value the deprecated
                // constructor wants, and years count from 1900. The constructor normalizes
                // out-of-range parts, so month 13 becomes January of the following year and day 0
                // the last day of the previous month.
                return new Date(year - 1900, month - 1, day);
            }
        });

        register(new FunDef("TO_DATE") {
            @SuppressWarnings("deprecation")
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                // Fewer than two arguments is the only arity error; arguments beyond the third are
                // ignored.
                if (exprs.length < 2) {
                    throw new FormulaException(
                        Resources
                        .getString("TO_DATE函数需要2个参数,格式：TO_DATE(STR, 'yyyy-MM-dd')", "FunDef_53", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                }else if (v instanceof Date) {
                    return v;
                }

                // The format argument is cast to String, so it must evaluate to a String.
                String format = (String) exprs[1].execute(context);
                String s = v.toString();
                // The third argument names the time zone only when exactly three are given;
                // otherwise the JVM default zone is used.
                String timeZoneId = exprs.length==3?(String) exprs[2].execute(context):TimeZone.getDefault().getID();
                // Text the pattern cannot parse raises FormulaException rather than returning
                // null.
                return myToDate(s,format,timeZoneId);
            }
        });
        register(new FunDef("TO_CHAR") {
            @SuppressWarnings("deprecation")
            @Override
            public Object execute(FunCall call, ExecuteContext context) {
                Expr[] exprs = call.getParams();
                if (exprs.length != 2) {
                    throw new FormulaException(
                        Resources
                        .getString("TO_CHAR函数需要2个参数,格式：TO_CHAR(STR, 'yyyy-MM-dd')", "FunDef_54", PROJECT_NAME, new Object[0]));
                }
                Object v = exprs[0].execute(context);
                if (v == null) {
                    return null;
                } else if (!(v instanceof Date)) {
                    throw new FormulaException(Resources.getString("TO_CHAR第一个参数需要为Date类型.","FunDef_55",PROJECT_NAME,new Object[0]));
                }
                String format = (String) exprs[1].execute(context);
                // Formats with the given SimpleDateFormat pattern in the JVM default time zone.
                return new SimpleDateFormat(format).format((Date)v);
            }
        });
        
        //Number/Value(...) 将值转换为数值
		register(new String[] { "NUMBER", "VALUE" }, new FunCallExecutable() {

			public Object execute(FunCall call, ExecuteContext context) {
				String name = call.getName();
				Expr[] exprs = call.getParams();
				if (exprs.length != 1) {
					throw new FormulaException(name
							+ Resources.getString("函数需要1个参数,格式：", "FunDef_13", PROJECT_NAME, new Object[0])
							+ name + Resources.getString("(<字符串>)", "FunDef_56", PROJECT_NAME, new Object[0]));
				}
				Object v = exprs[0].execute(context);
				if (v == null) {
					return null;
				}
				// Numbers pass through unchanged whatever their type.
				if (v instanceof Number) {
					return v;
				} else {
					BigDecimal n = null;
					try {
						// BigDecimal parsing accepts no surrounding spaces, so " 12" or "abc" ends
						// in the catch and answers 0 rather than an error.
						n = new BigDecimal(v.toString());
						// Whole values with scale 0 are narrowed as far as they fit: "12" gives
						// Integer 12, and "3000000000" wraps in intValue, fails this test and
						// gives Long 3000000000. "12.0" (scale 1) and "1E+3" (scale -3) give
						// Double 12.0 and 1000.0.
						if (n.compareTo(new BigDecimal(n.intValue())) == 0 && n.scale() == 0) {
							return n.intValue();
						} else if (n.compareTo(new BigDecimal(n.longValue())) == 0 && n.scale() == 0) {
							return n.longValue();
						} else {
							return n.doubleValue();
						}
					} catch (Exception e) {
						return 0;
					}
				}
			}
		});
		
		register(new FunDef("EMPTY_TO_INT") {
			public Object execute(FunCall call, ExecuteContext context) {
				Expr[] exprs = call.getParams();
				if (exprs.length != 2) {
					throw new FormulaException(Resources.getString("EMPTY_TO_INT函数需要2个参数,格式：EMPTY_TO_INT(<空值字段>,<整数>)",
							"FunDef_57", PROJECT_NAME, new Object[0]));
				}
				Object v = exprs[0].execute(context);
				// Only null counts as empty: an empty string or any other value comes back as it
				// is, without conversion to int.
				if (v != null) {
					return v;
				}
				v = exprs[1].execute(context);
				if (v instanceof Number) {
					// The numeric fallback is truncated, so 2.9 gives 2.
					return ((Number) v).intValue();
				} else {
					int i = 0;
					try {
						// A fallback string is parsed as a double and cast; an unparseable or null
						// fallback gives 0, since the NullPointerException from toString is caught
						// here too.
						i = (int) Double.parseDouble(v.toString());
					} catch (Exception e) {
						i = 0;
					}
					return i;
				}
			}
		});
		register(new FunDef("EMPTY_TO_NUMBER") {
			public Object execute(FunCall call, ExecuteContext context) {
				Expr[] exprs = call.getParams();
				if (exprs.length != 2) {
					throw new FormulaException(Resources.getString("EMPTY_TO_NUMBER函数需要2个参数,格式：EMPTY_TO_NUMBER(<空值字段>,<数值>)",
							"FunDef_58", PROJECT_NAME, new Object[0]));
				}
				Object v = exprs[0].execute(context);
				// A non-null first value is returned unconverted, so the result is a Double only
				// when the fallback is used.
				if (v != null) {
					return v;
				}
				v = exprs[1].execute(context);
				if (v instanceof Number) {
					return ((Number) v).doubleValue();
				} else {
					double i = 0;
					try {
						// Unparseable or null fallbacks become 0.0 the same way as in
						// EMPTY_TO_INT.
						i = Double.parseDouble(v.toString());
					} catch (Exception e) {
						i = 0;
					}
					return i;
				}
			}
		});
		register(new FunDef("EMPTY_TO_TEXT") {
			public Object execute(FunCall call, ExecuteContext context) {
				Expr[] exprs = call.getParams();
				if (exprs.length != 2) {
					throw new FormulaException(Resources.getString("EMPTY_TO_TEXT函数需要2个参数,格式：EMPTY_TO_TEXT(<空字符串>,<字符串>)",
							"FunDef_59", PROJECT_NAME, new Object[0]));
				}
				Object v = exprs[0].execute(context);
				// A non-null first value, even one that is not a String, is returned unchanged.
				if (v != null) {
					return v;
				}
				v = exprs[1].execute(context);
				// The fallback becomes "" when null and otherwise its toString, not myToString, so
				// a Date fallback keeps its Date.toString form.
				if (v == null) {
					v = "";
				} else {
					v = v.toString();
				}
				return v;
			}
		});
    }

    public static FunDef getFunDef(String name) {
        // Case-insensitive lookup; an unknown name gives null, and a null name throws
        // NullPointerException from toUpperCase.
        return defs.get(name.toUpperCase());
    }
}
