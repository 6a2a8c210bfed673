/*
 * Stand-in for org.mozilla.javascript.KNumberOperation, a class the platform added to its patched
 * Rhino (outside code that cannot be had; see README, "stubs/"). Written from its one caller,
 * KBigDecimalObject.divide: decimal division.
 */
package org.mozilla.javascript;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Number operations on decimals for scripts.
 */
public final class KNumberOperation {

    private KNumberOperation() {
    }

    /**
     * a / b: exact when the quotient ends, else to 34 significant digits (half even).
     */
    public static BigDecimal div(BigDecimal a, BigDecimal b) {
        try {
            return a.divide(b);
        } catch (ArithmeticException e) {
            if (b.signum() == 0) {
                throw e;
            }
            return a.divide(b, MathContext.DECIMAL128);
        }
    }
}
