// Stands in for Rhino 1.7.7.2's org.mozilla.javascript.NativeNumber, which is package-private there: public, since 042_script's JSPrimitiveTypeMap names the class.
package org.mozilla.javascript;

/**
 * The script built-in {@code Number}: a number wrapper object, its constructor (called: a
 * conversion; with {@code new}: a wrapper), the constants and tests on the constructor and the
 * formatting methods on its prototype. Rhino's runtime uses {@link #init}, the
 * {@code NativeNumber(double)} constructor and {@link #isFinite}.
 */
public final class NativeNumber extends IdScriptableObject {

    private static final long serialVersionUID = 1L;

    private static final Object TAG = "Number";

    /** Largest digit count the formatting methods accept. */
    private static final int DIGITS_LIMIT = 100;

    private static final double SAFE_LIMIT = 9007199254740991.0; // 2^53 - 1

    // prototype members (positive ids)
    private static final int P_CONSTRUCTOR = 1;
    private static final int P_TO_STRING = 2;
    private static final int P_TO_LOCALE_STRING = 3;
    private static final int P_TO_SOURCE = 4;
    private static final int P_VALUE_OF = 5;
    private static final int P_TO_FIXED = 6;
    private static final int P_TO_EXPONENTIAL = 7;
    private static final int P_TO_PRECISION = 8;
    private static final int P_LAST = P_TO_PRECISION;

    // functions on the constructor (negative ids)
    private static final int C_IS_FINITE = -1;
    private static final int C_IS_NAN = -2;
    private static final int C_IS_INTEGER = -3;
    private static final int C_IS_SAFE_INTEGER = -4;
    private static final int C_PARSE_FLOAT = -5;
    private static final int C_PARSE_INT = -6;

    private final double value;

    NativeNumber(double value) {
        this.value = value;
    }

    /** Defines {@code Number} in the scope (Rhino's standard objects). */
    static void init(Scriptable scope, boolean sealed) {
        new NativeNumber(0.0).exportAsJSClass(P_LAST, scope, sealed);
    }

    /** The global {@code isFinite}: the argument as a number is neither NaN nor infinite. */
    static Object isFinite(Object arg) {
        double d = ScriptRuntime.toNumber(arg);
        return ScriptRuntime.wrapBoolean(!Double.isNaN(d) && !Double.isInfinite(d));
    }

    @Override
    public String getClassName() {
        return "Number";
    }

    @Override
    public String toString() {
        return ScriptRuntime.numberToString(value, 10);
    }

    @Override
    protected void fillConstructorProperties(IdFunctionObject ctor) {
        int attrs = DONTENUM | PERMANENT | READONLY;
        ctor.defineProperty("NaN", ScriptRuntime.NaNobj, attrs);
        ctor.defineProperty("POSITIVE_INFINITY", ScriptRuntime.wrapNumber(Double.POSITIVE_INFINITY), attrs);
        ctor.defineProperty("NEGATIVE_INFINITY", ScriptRuntime.wrapNumber(Double.NEGATIVE_INFINITY), attrs);
        ctor.defineProperty("MAX_VALUE", ScriptRuntime.wrapNumber(Double.MAX_VALUE), attrs);
        ctor.defineProperty("MIN_VALUE", ScriptRuntime.wrapNumber(Double.MIN_VALUE), attrs);
        ctor.defineProperty("MAX_SAFE_INTEGER", ScriptRuntime.wrapNumber(SAFE_LIMIT), attrs);
        ctor.defineProperty("MIN_SAFE_INTEGER", ScriptRuntime.wrapNumber(-SAFE_LIMIT), attrs);
        addIdFunctionProperty(ctor, TAG, C_IS_FINITE, "isFinite", 1);
        addIdFunctionProperty(ctor, TAG, C_IS_NAN, "isNaN", 1);
        addIdFunctionProperty(ctor, TAG, C_IS_INTEGER, "isInteger", 1);
        addIdFunctionProperty(ctor, TAG, C_IS_SAFE_INTEGER, "isSafeInteger", 1);
        addIdFunctionProperty(ctor, TAG, C_PARSE_FLOAT, "parseFloat", 1);
        addIdFunctionProperty(ctor, TAG, C_PARSE_INT, "parseInt", 2);
        super.fillConstructorProperties(ctor);
    }

    @Override
    protected int findPrototypeId(String name) {
        switch (name) {
            case "constructor": return P_CONSTRUCTOR;
            case "toString": return P_TO_STRING;
            case "toLocaleString": return P_TO_LOCALE_STRING;
            case "toSource": return P_TO_SOURCE;
            case "valueOf": return P_VALUE_OF;
            case "toFixed": return P_TO_FIXED;
            case "toExponential": return P_TO_EXPONENTIAL;
            case "toPrecision": return P_TO_PRECISION;
            default: return 0;
        }
    }

    @Override
    protected void initPrototypeId(int id) {
        switch (id) {
            case P_CONSTRUCTOR: initPrototypeMethod(TAG, id, "constructor", 1); break;
            case P_TO_STRING: initPrototypeMethod(TAG, id, "toString", 1); break;
            case P_TO_LOCALE_STRING: initPrototypeMethod(TAG, id, "toLocaleString", 1); break;
            case P_TO_SOURCE: initPrototypeMethod(TAG, id, "toSource", 0); break;
            case P_VALUE_OF: initPrototypeMethod(TAG, id, "valueOf", 0); break;
            case P_TO_FIXED: initPrototypeMethod(TAG, id, "toFixed", 1); break;
            case P_TO_EXPONENTIAL: initPrototypeMethod(TAG, id, "toExponential", 1); break;
            case P_TO_PRECISION: initPrototypeMethod(TAG, id, "toPrecision", 1); break;
            default: throw new IllegalArgumentException(String.valueOf(id));
        }
    }

    @Override
    public Object execIdCall(IdFunctionObject f, Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        if (!f.hasTag(TAG)) {
            return super.execIdCall(f, cx, scope, thisObj, args);
        }
        int id = f.methodId();
        if (id < 0) {
            return onConstructor(id, args);
        }
        if (id == P_CONSTRUCTOR) {
            double d = args.length == 0 ? 0.0 : ScriptRuntime.toNumber(args[0]);
            return thisObj == null ? new NativeNumber(d) : ScriptRuntime.wrapNumber(d);
        }
        if (!(thisObj instanceof NativeNumber)) {
            throw incompatibleCallError(f);
        }
        double d = ((NativeNumber) thisObj).value;
        Object first = args.length == 0 ? Undefined.instance : args[0];
        switch (id) {
            case P_TO_STRING:
            case P_TO_LOCALE_STRING:
                int radix = first == Undefined.instance ? 10 : ScriptRuntime.toInt32(first);
                return ScriptRuntime.numberToString(d, radix);
            case P_TO_SOURCE:
                return "(new Number(" + ScriptRuntime.toString(d) + "))";
            case P_VALUE_OF:
                return ScriptRuntime.wrapNumber(d);
            case P_TO_FIXED:
                if (Double.isNaN(d) || Math.abs(d) >= 1e21) {
                    return ScriptRuntime.toString(d);
                }
                return format(d, DToA.DTOSTR_FIXED, digits(first, 0, 0));
            case P_TO_EXPONENTIAL:
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return ScriptRuntime.toString(d);
                }
                if (first == Undefined.instance) {
                    return format(d, DToA.DTOSTR_STANDARD_EXPONENTIAL, 0);
                }
                return format(d, DToA.DTOSTR_EXPONENTIAL, digits(first, 0, 0) + 1);
            case P_TO_PRECISION:
                if (first == Undefined.instance || Double.isNaN(d) || Double.isInfinite(d)) {
                    return ScriptRuntime.toString(d);
                }
                return format(d, DToA.DTOSTR_PRECISION, digits(first, 1, 0));
            default:
                throw new IllegalArgumentException(String.valueOf(id));
        }
    }

    private static Object onConstructor(int id, Object[] args) {
        Object arg = args.length == 0 ? Undefined.instance : args[0];
        switch (id) {
            case C_PARSE_FLOAT:
                return NativeGlobal.js_parseFloat(args);
            case C_PARSE_INT:
                return NativeGlobal.js_parseInt(args);
            default:
                break;
        }
        if (!(arg instanceof Number)) {
            return Boolean.FALSE;
        }
        double d = ((Number) arg).doubleValue();
        boolean whole = !Double.isNaN(d) && !Double.isInfinite(d) && Math.floor(d) == d;
        switch (id) {
            case C_IS_FINITE:
                return isFinite(arg);
            case C_IS_NAN:
                return ScriptRuntime.wrapBoolean(Double.isNaN(d));
            case C_IS_INTEGER:
                return ScriptRuntime.wrapBoolean(whole);
            case C_IS_SAFE_INTEGER:
                return ScriptRuntime.wrapBoolean(whole && Math.abs(d) <= SAFE_LIMIT);
            default:
                throw new IllegalArgumentException(String.valueOf(id));
        }
    }

    /** The digit count argument of toFixed/toExponential/toPrecision; a RangeError outside [min, 100]. */
    private static int digits(Object arg, int min, int whenUndefined) {
        if (arg == Undefined.instance) {
            return whenUndefined;
        }
        double n = ScriptRuntime.toInteger(arg);
        if (n < min || n > DIGITS_LIMIT) {
            throw ScriptRuntime.constructError("RangeError",
                    ScriptRuntime.getMessage1("msg.bad.precision", ScriptRuntime.toString(arg)));
        }
        return (int) n;
    }

    private static String format(double d, int mode, int digits) {
        StringBuilder sb = new StringBuilder();
        DToA.JS_dtostr(sb, mode, digits, d);
        return sb.toString();
    }
}
