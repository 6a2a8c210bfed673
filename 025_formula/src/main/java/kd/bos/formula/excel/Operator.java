/*
 * Defines each formula operator as a constant whose execute evaluates its operand expressions and
 * combines the results. Binary operators read params[0] and params[1], while NOT and UMINUS read
 * only params[0]. Every operator evaluates each operand it reads before checking types, so nothing
 * short-circuits. Numeric arithmetic and comparison go through KDNumber, and most branches encode
 * a per-operator rule for null. Most type mismatches raise FormulaException with a localized
 * message from Resources.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;

import kd.bos.util.resource.Resources;

public abstract class Operator {
	/**
	 * Project id passed with each localized message key Operator_0 to Operator_12.
	 */
	private static final String PROJECT_NAME = "bos-formula";
    /**
     * Both operands are evaluated even when the left is false, so work and errors on the right
     * side always happen. A null or non-Boolean on either side throws.
     */
    public static final Operator AND = new Operator("and") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left instanceof Boolean && right instanceof Boolean) {
                return ((Boolean) left) && ((Boolean) right);
            }
            throw new FormulaException(Resources.getString("执行出错,and操作符适用于逻辑对象", "Operator_0",PROJECT_NAME));
        }
    };

    /**
     * As with AND, the right side runs even when the left is true, and a null operand throws
     * rather than counting as false.
     */
    public static final Operator OR = new Operator("or") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left instanceof Boolean && right instanceof Boolean) {
                return ((Boolean) left) || ((Boolean) right);
            }

            throw new FormulaException(Resources.getString("执行出错,or操作符适用于逻辑对象", "Operator_1",PROJECT_NAME));
        }
    };

    /**
     * Computed as inequality of the two booleans: true xor false gives true, and true xor true
     * gives false.
     */
    public static final Operator XOR = new Operator("xor") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left instanceof Boolean && right instanceof Boolean) {
                return ((Boolean) left).booleanValue() != ((Boolean) right).booleanValue();
            }

            throw new FormulaException(Resources.getString("执行出错,xor操作符适用于逻辑对象", "Operator_2",PROJECT_NAME));
        }
    };

    /**
     * Only params[0] is read, and a null operand throws rather than yielding null.
     */
    public static final Operator NOT = new Operator("not") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object o = params[0].execute(context);

            if (o instanceof Boolean) {
                return !(Boolean) o;
            }
            throw new FormulaException(Resources.getString("执行出错,not操作符适用于逻辑对象", "Operator_3",PROJECT_NAME));
        }
    };

    /**
     * Null acts as an identity: null + 5 gives 5, and null + null gives null.
     */
    public static final Operator PLUS = new Operator("+") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return null;
            }

            if (left == null) {
                return right;
            }

            if (right == null) {
                return left;
            }

            // Only a String on the left concatenates, so "a" + 1 gives "a1". 1 + "a" falls through
            // to the throw because the left is not a String.
            if (left instanceof String) {
                return ((String) left) + right.toString();
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).add((Number) right).getValue();
            }
            throw new FormulaException(Resources.getString("执行出错,+操作符适用于数字或字符串对象", "Operator_4",PROJECT_NAME));
        }
    };

    /**
     * A null left becomes 0, so null - 5 is computed as 0 - 5 = -5. A null right returns the left
     * unchanged without a type check, so "x" - null returns "x".
     */
    public static final Operator MINUS = new Operator("-") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return null;
            }

            if (left == null) {
                // Autoboxes to Integer 0, which then goes through the same Number check and
                // KDNumber subtraction as any other left value.
                left = 0;
            }

            if (right == null) {
                return left;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).subtract((Number) right).getValue();
            }
            throw new FormulaException(Resources.getString("执行出错,-操作符适用于数字对象", "Operator_5",PROJECT_NAME));
        }
    };

    /**
     * Unlike PLUS and MINUS, any null operand makes the whole product null.
     */
    public static final Operator TIMES = new Operator("*") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null || right == null) {
                return null;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).multiply((Number) right).getValue();
            }
            throw new FormulaException(Resources.getString("执行出错,*操作符适用于数字对象", "Operator_6",PROJECT_NAME));
        }
    };

    /**
     * A null in either operand yields null, and the handling of a zero divisor is left to
     * KDNumber.divide.
     */
    public static final Operator DIVIDE = new Operator("/") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null || right == null) {
                return null;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).divide((Number) right).getValue();
            }
            throw new FormulaException(Resources.getString("执行出错,/操作符适用于数字对象", "Operator_7",PROJECT_NAME));
        }
    };

    /**
     * Accepts only Integer operands, so Long, Double or BigDecimal values throw. A zero divisor
     * returns null instead of raising ArithmeticException. Java's % keeps the sign of the left, so
     * -7 % 3 gives -1.
     */
    public static final Operator MOD = new Operator("%") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null || right == null) {
                return null;
            }

            if (left instanceof Integer && right instanceof Integer) {
                if (((Integer) right).intValue() == 0) {
                    return null;
                }
                return ((Integer) left) % ((Integer) right);
            }
            throw new FormulaException(Resources.getString("执行出错,%操作符适用于整数对象", "Operator_8",PROJECT_NAME));
        }
    };

    /**
     * Shares the name "-" with MINUS and differs only in reading one operand. UnaryExpr prints it
     * directly before the operand, giving "-x".
     */
    public static final Operator UMINUS = new Operator("-") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object right = params[0].execute(context);

            if (right == null) {
                return null;
            }

            if (right instanceof Number) {
                // BigDecimal, Double, Float and Long keep their type. Every other Number goes
                // through intValue.
                if (right instanceof BigDecimal) {
                    // Multiplying by -1 keeps the scale, so 1.50 becomes -1.50.
                    return ((BigDecimal) right).multiply(BigDecimal.valueOf(-1));
                } else if (right instanceof Double) {
                    return -((Number) right).doubleValue();
                } else if (right instanceof Float) {
                    return -((Number) right).floatValue();
                } else if (right instanceof Long) {
                    return -((Number) right).longValue();
                } else {
                    // A Short 3 yields Integer -3, and a BigInteger outside int range loses its
                    // high bits in intValue before negation.
                    return -((Number) right).intValue();
                }
            }
            // Reuses the same message key, Operator_5, as binary MINUS.
            throw new FormulaException(Resources.getString("执行出错,-操作符适用于数字对象", "Operator_5",PROJECT_NAME));
        }
    };

    /**
     * Two nulls are equal and a single null is unequal. Two Numbers compare through
     * KDNumber.compareTo rather than equals, so an Integer and a Double can be compared against
     * each other.
     */
    public static final Operator EQ = new Operator("=") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return Boolean.TRUE;
            }

            if (left == null || right == null) {
                return Boolean.FALSE;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).compareTo((Number) right) == 0;
            }

            // Uses raw compareTo, so two Comparables of unlike classes, such as a String and a
            // Date, can throw ClassCastException here.
            if (left instanceof Comparable && right instanceof Comparable) {
                return ((Comparable) left).compareTo((Comparable) right) == 0;
            }

            // Non-comparable values fall back to equals, as in NE.
            if (left.equals(right)) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    };

    /**
     * Null sorts lowest: null > x is false, x > null is true, and null > null is false.
     */
    public static final Operator GT = new Operator(">") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return Boolean.FALSE;
            }

            if (left == null) {
                return Boolean.FALSE;
            }

            if (right == null) {
                return Boolean.TRUE;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).compareTo((Number) right) > 0;
            }

            // Other Comparables, such as strings or dates, use their natural order, and operands
            // that are not Comparable throw.
            if (left instanceof Comparable && right instanceof Comparable) {
                return ((Comparable) left).compareTo((Comparable) right) > 0;
            }

            throw new FormulaException(Resources.getString("执行出错,>操作符适用于数字和日期对象", "Operator_9",PROJECT_NAME));
        }
    };

    /**
     * Same null order as GT, but two nulls count as equal, so null >= null is true.
     */
    public static final Operator GE = new Operator(">=") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return Boolean.TRUE;
            }

            if (left == null) {
                return Boolean.FALSE;
            }

            if (right == null) {
                return Boolean.TRUE;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).compareTo((Number) right) >= 0;
            }
            if (left instanceof Comparable && right instanceof Comparable) {
                return ((Comparable) left).compareTo((Comparable) right) >= 0;
            }

            throw new FormulaException(Resources.getString("执行出错,>=操作符适用于数字和日期对象", "Operator_10",PROJECT_NAME));
        }
    };

    /**
     * Mirror of GT: null < x is true, x < null is false, and null < null is false.
     */
    public static final Operator LT = new Operator("<") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return Boolean.FALSE;
            }

            if (left == null) {
                return Boolean.TRUE;
            }

            if (right == null) {
                return Boolean.FALSE;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).compareTo((Number) right) < 0;
            }
            if (left instanceof Comparable && right instanceof Comparable) {
                return ((Comparable) left).compareTo((Comparable) right) < 0;
            }
            throw new FormulaException(Resources.getString("执行出错,<操作符适用于数字和日期对象", "Operator_11",PROJECT_NAME));
        }
    };

    /**
     * null <= anything is true, including null <= null, and x <= null is false.
     */
    public static final Operator LE = new Operator("<=") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return Boolean.TRUE;
            }

            if (left == null) {
                return Boolean.TRUE;
            }

            if (right == null) {
                return Boolean.FALSE;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).compareTo((Number) right) <= 0;
            }
            if (left instanceof Comparable && right instanceof Comparable) {
                return ((Comparable) left).compareTo((Comparable) right) <= 0;
            }
            throw new FormulaException(Resources.getString("执行出错,<=操作符适用于数字和日期对象", "Operator_12",PROJECT_NAME));
        }
    };

    /**
     * Non-comparable values fall back to equals, so two distinct but equal objects are not "<>".
     * EQ would call them equal.
     */
    public static final Operator NE = new Operator("<>") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return Boolean.FALSE;
            }

            if (left == null) {
                return Boolean.TRUE;
            }

            if (right == null) {
                return Boolean.TRUE;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).compareTo((Number) right) != 0;
            }
            if (left instanceof Comparable && right instanceof Comparable) {
                return ((Comparable) left).compareTo((Comparable) right) != 0;
            }
            // Reached only when at least one side is not Comparable.
            return !left.equals(right);
        }
    };

    /**
     * Behaves exactly like NE under the name "!=": the same null, numeric, Comparable and equals
     * rules apply.
     */
    public static final Operator NE2 = new Operator("!=") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return Boolean.FALSE;
            }

            if (left == null) {
                return Boolean.TRUE;
            }

            if (right == null) {
                return Boolean.TRUE;
            }

            if (left instanceof Number && right instanceof Number) {
                return new KDNumber((Number) left).compareTo((Number) right) != 0;
            }
            if (left instanceof Comparable && right instanceof Comparable) {
                return ((Comparable) left).compareTo((Comparable) right) != 0;
            }
            return !left.equals(right);
        }
    };

    /**
     * params[1] must evaluate to an Object[] holding the value list. Matching uses equal rather
     * than EQ's rules, so a null left matches a null element. The loop returns true at the first
     * match.
     */
    public static final Operator IN = new Operator("IN") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object[] values = (Object[]) params[1].execute(context);

            for (int i = 0; i < values.length; i++) {
                if (equal(left, values[i])) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Numbers are compared by doubleValue, so Integer 1 matches Double 1.0. Other values use
     * equals, so the String "1" never matches the Number 1.
     */
    private static boolean equal(Object a, Object b) {
        if (a == null) {
            return b == null;
        }

        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }

        return a.equals(b);
    }

    /**
     * Exact negation of IN over the same list. For example, a null left is NOT IN a list unless
     * the list holds a null.
     */
    public static final Operator NOTIN = new Operator("NOT IN") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object[] values = (Object[]) params[1].execute(context);

            for (int i = 0; i < values.length; i++) {
                if (equal(left, values[i])) {
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Unlike PLUS, it accepts any types and calls toString on each, so 1 & 2 gives "12". A single
     * null is dropped (null & 5 gives "5"), and two nulls give null.
     */
    public static final Operator CONCAT = new Operator("&") {
        public Object execute(ExecuteContext context, Expr[] params) {
            Object left = params[0].execute(context);
            Object right = params[1].execute(context);

            if (left == null && right == null) {
                return null;
            }

            if (left == null) {
                return right.toString();
            }

            if (right == null) {
                return left.toString();
            }

            return left.toString() + right.toString();
        }
    };
    
    
    /**
     * Returns checkLike's result directly.
     */
    public static final Operator LIKE = new Operator("LIKE") {
        public Object execute(ExecuteContext context, Expr[] params) {
            return checkLike(context, params);
        }
    };
    
    /**
     * Negates checkLike, so it throws the same exceptions and returns true when the left value is
     * null.
     */
    public static final Operator NOTLIKE = new Operator("NOT LIKE") {
        public Object execute(ExecuteContext context, Expr[] params) {
            return !checkLike(context, params);
        }
    };
    
    /**
     * Supports only a leading and/or trailing %, with no _ or inner wildcards: "%ab%" tests
     * contains, "%ab" tests endsWith, "ab%" tests startsWith, and anything else tests exact
     * equality. The pattern is trimmed but the left value is not.
     */
    private static boolean checkLike(ExecuteContext context, Expr[] params){
        Object left = params[0].execute(context);
        Object right = params[1].execute(context);
        // The right side is validated before the left, so a null or non-String pattern throws even
        // when the left value is null.
        if(null == right){
            throw new FormulaException("LIKE can't be null");
        }
        if(!(right instanceof String)){
            throw new FormulaException("LIKE right must be String");
        }
        // A null left value never matches once the pattern has been validated.
        if(null == left){
            return false;
        }
        if(!(left instanceof String)){
            throw new FormulaException("LIKE left must be String");
        }
        // A pattern of just "%" becomes "" after the leading strip, so it no longer ends with %
        // and becomes endsWith(""), which matches every string. "%%" strips to "" and becomes
        // contains(""), which also matches every string.
        String pattern = right.toString().trim();
        boolean isLeftLike = false;
        boolean isRightLike = false;
        if(pattern.startsWith("%")){
            isLeftLike = true;
            pattern = pattern.substring(1);
        }
        if(pattern.endsWith("%")){
            isRightLike = true;
            pattern = pattern.substring(0, pattern.length() - 1);
        }
        if(isLeftLike && isRightLike){
            return left.toString().contains(pattern);
        }else if(isLeftLike){
            return left.toString().endsWith(pattern);
        }else if(isRightLike){
            return left.toString().startsWith(pattern);
        }else{
            // Without wildcards this is a case-sensitive equals against the trimmed pattern, so
            // "ab " LIKE "ab " is false because the pattern becomes "ab".
            return left.equals(pattern);
        }
    }
    
    /**
     * Symbol returned by getName and toString, and printed by UnaryExpr.
     */
    private String name;

    /**
     * Private, so the only instances are the anonymous subclasses declared as constants in this
     * class.
     */
    private Operator(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * params holds the operand expressions in source order. Each implementation evaluates them
     * itself against context, and evaluates each operand it reads once per call.
     */
    public abstract Object execute(ExecuteContext context, Expr[] params);

    public String toString() {
        return name;
    }
}
