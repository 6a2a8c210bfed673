/*
 * Exposes BigDecimal to scripts. Every arithmetic method converts its argument to BigDecimal with
 * KObjectConverter and returns a new wrapper, leaving this one unchanged. Rounding modes may be
 * given as the int codes of BigDecimal's legacy overloads, or as names such as ROUND_HALF_UP,
 * which a lookup table turns into those ints.
 */
package kd.bos.script.jsengine.objects;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.script.jsengine.def.KObjectConverter;
import kd.bos.util.resource.Resources;

import org.mozilla.javascript.KNumberOperation;
import org.mozilla.javascript.ScriptRuntime;

@KSObject(name = "BigDecimal", namespace = "")
public class KBigDecimalObject implements ScriptWrapper<BigDecimal> {

    /**
     * Zero by default, so the no-arg constructor yields 0. The Object constructor stores null for
     * a null argument, and methods that then call into value throw NullPointerException.
     */
    private BigDecimal value = BigDecimal.ZERO;

    public KBigDecimalObject() {
    }

    public KBigDecimalObject(Object value) {
        if (value == null) {
            this.value = null;
        } else {
            Class<?> cls = value.getClass();
            // Dispatch is on the exact runtime class. BigDecimal subclasses and other types such
            // as BigInteger, Byte or String fall through to the reflective branch.
            if (cls == BigDecimal.class) {
                BigDecimal decimal = (BigDecimal) value;
                this.value = decimal.setScale(decimal.scale());
            } else if (cls == KBigDecimalObject.class) {
                // BigDecimal is immutable, so sharing the inner value is enough.
                this.value = ((KBigDecimalObject) value).value;
            } else if (cls == float.class || cls == Float.class || cls == double.class || cls == Double.class) {
                // valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than the long
                // binary expansion that new BigDecimal(0.1) gives.
                this.value = BigDecimal.valueOf(((Number) value).doubleValue());
            } else if (cls == int.class || cls == Integer.class || cls == short.class || cls == Short.class) {
                this.value = BigDecimal.valueOf(((Number) value).intValue());
            } else if (cls == long.class || cls == Long.class) {
                this.value = BigDecimal.valueOf(((Number) value).longValue());
            } else {
                try {
                    // Needs a public BigDecimal constructor whose parameter type is exactly the
                    // argument's class, such as String or BigInteger. A Byte, a Boolean or an
                    // unparsable String ends in IllegalArgumentException wrapping the reflection
                    // error.
                    this.value = BigDecimal.class.getConstructor(value.getClass()).newInstance(value);
                } catch (Exception e) {
                    throw new IllegalArgumentException(cls + ":" + value, e);
                }
            }
        }
    }

    @KSMethod
    public String toString() {
        // Printed through double, so scale and digits beyond double precision are lost: 1.50
        // prints as 1.5.
        return ScriptRuntime.numberToString(value.doubleValue(), 10);
    }

    @KSMethod
    public KBigDecimalObject setScale(Object scale) {
        // Always rounds HALF_UP: 2.345 with scale 2 gives 2.35.
        return new KBigDecimalObject(value.setScale(KObjectConverter.toTypedObject(Integer.class, scale), RoundingMode.HALF_UP));
    }

    @KSMethod
    public int getScale() {
        return value.scale();
    }

    @KSMethod
    public int intValue() {
        return value.intValue();
    }

    @KSMethod
    public long longValue() {
        return value.longValue();
    }

    @KSMethod
    public double doubleValue() {
        return value.doubleValue();
    }

    @KSMethod
    public KBigDecimalObject add(Object object) {
        return new KBigDecimalObject(value.add(KObjectConverter.toTypedObject(BigDecimal.class, object)));
    }

    @KSMethod
    public KBigDecimalObject subtract(Object object) {
        return new KBigDecimalObject(value.subtract(KObjectConverter.toTypedObject(BigDecimal.class, object)));
    }

    @KSMethod
    public KBigDecimalObject multiply(Object object) {
        return new KBigDecimalObject(value.multiply(KObjectConverter.toTypedObject(BigDecimal.class, object)));
    }

    @KSMethod
    public KBigDecimalObject divide(Object object) {
        // Scale and rounding of the quotient are left to KNumberOperation.div.
        return new KBigDecimalObject(KNumberOperation.div(value, KObjectConverter.toTypedObject(BigDecimal.class, object)));
    }

    /**
     * @see RoundingMode
     */
    @KSMethod
    public KBigDecimalObject divide(Object divisor, int scale, int roundingMode){
        // roundingMode takes the legacy int codes, 0 for UP through 7 for UNNECESSARY. Other
        // values make BigDecimal throw IllegalArgumentException.
        return new KBigDecimalObject(value.divide(KObjectConverter.toTypedObject(BigDecimal.class, divisor), scale, roundingMode));
    }

    @KSMethod
    public KBigDecimalObject divide(Object divisor, int scale, String roundingMode) {
        // A name such as " round_half_even " is trimmed, upper-cased, mapped to 6 and passed to
        // the int overload.
        return divide(divisor, scale, parseRoundingMode(roundingMode));
    }

    /**
     * @see RoundingMode
     */
    @KSMethod
    public KBigDecimalObject setScale(int newScale, int roundingMode){
        return new KBigDecimalObject(value.setScale(newScale, roundingMode));
    }

    @KSMethod
    public KBigDecimalObject setScale(int newScale, String roundingMode) {
        return setScale(newScale, parseRoundingMode(roundingMode));
    }
    @KSMethod
    public KBigDecimalObject abs() {
        return new KBigDecimalObject(value.abs());
    }

    @KSMethod
    public KBigDecimalObject negate() {
        return new KBigDecimalObject(value.negate());
    }

    @KSMethod
    public int precision() {
        return value.precision();
    }

    @KSMethod
    public KBigDecimalObject pow(Object n) {
        return new KBigDecimalObject(value.pow(KObjectConverter.toTypedObject(Integer.class, n)));
    }

    @KSMethod
    public KBigDecimalObject remainder(Object divisor) {
        return new KBigDecimalObject(value.remainder(KObjectConverter.toTypedObject(BigDecimal.class, divisor)));
    }

    @KSMethod
    public KBigDecimalObject[] divideAndRemainder(Object divisor) {
        // Returns two wrappers, the integer quotient and the remainder: 7 divided by 2 gives 3 and
        // 1.
        BigDecimal[] vs = value.divideAndRemainder(KObjectConverter.toTypedObject(BigDecimal.class, divisor));
        KBigDecimalObject[] rets = new KBigDecimalObject[vs.length];
        int i = 0;
        for (BigDecimal v : vs) {
            rets[i++] = new KBigDecimalObject(v);
        }
        return rets;
    }

    @KSMethod
    public KBigDecimalObject ulp() {
        return new KBigDecimalObject(value.ulp());
    }

    @KSMethod
    public int signum() {
        return value.signum();
    }

    @KSMethod
    public int compareTo(Object val) {
        // Ignores scale, so 2.0 and 2.00 compare as 0, unlike equals.
        return value.compareTo(KObjectConverter.toTypedObject(BigDecimal.class, val));
    }

    @Override
    public boolean equals(Object x) {
        // Unwraps a wrapper argument and then uses BigDecimal.equals, which also compares scale,
        // so 2.0 is not equal to 2.00. Any other kind of argument gives false.
        if (x instanceof KBigDecimalObject) {
            x = ((KBigDecimalObject) x).value;
        }
        return value.equals(x);
    }

    @Override
    public BigDecimal unwrap() {
        return value;
    }

    /**
     * Maps each RoundingMode name with a ROUND_ prefix to its ordinal. The enum's ordinals match
     * the legacy BigDecimal int constants, which is why the int overloads accept them.
     */
    private static final Map<String, Integer> roundingModeMap = new HashMap<>(10);

    static {
        roundingModeMap.put("ROUND_UP", RoundingMode.UP.ordinal());
        roundingModeMap.put("ROUND_DOWN", RoundingMode.DOWN.ordinal());
        roundingModeMap.put("ROUND_CEILING", RoundingMode.CEILING.ordinal());
        roundingModeMap.put("ROUND_FLOOR", RoundingMode.FLOOR.ordinal());
        roundingModeMap.put("ROUND_HALF_UP", RoundingMode.HALF_UP.ordinal());
        roundingModeMap.put("ROUND_HALF_DOWN", RoundingMode.HALF_DOWN.ordinal());
        roundingModeMap.put("ROUND_HALF_EVEN", RoundingMode.HALF_EVEN.ordinal());
        roundingModeMap.put("ROUND_UNNECESSARY", RoundingMode.UNNECESSARY.ordinal());
    }

    private static int parseRoundingMode(final String roundingMode) {
        if (roundingMode != null) {
            Integer mode = roundingModeMap.get(roundingMode.trim().toUpperCase());
            if (mode != null) {
                return mode;
            }
        }
        // A null or unknown name ends here, with the rejected text appended to the message.
        throw new IllegalArgumentException(Resources.getString("参数roundingMode不正确：", "KBigDecimalObject_0", "bos-serverscript", new Object[0]) + roundingMode);
    }
}
