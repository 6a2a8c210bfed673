/*
 * Checks the Excel-style formula engine end to end: run evaluates a formula against a fixed map of
 * price, qty and name, and each test asserts the value, the listed variable names, the reprinted
 * formula text or the FormulaException that comes back.
 */
package kd.bos.formula;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.formula.excel.FormulaException;
import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.UDFunction;

import org.junit.jupiter.api.Test;

/**
 * Formulas parsed by the generated parser and scanner and run by FormulaEngine.
 */
class FormulaEngineTest {

    /**
     * Every call builds a fresh map, so no test sees another's variables; price is a BigDecimal of
     * scale 2 and qty an Integer, and these types decide the result types asserted below.
     */
    private static Object run(String formula) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("price", new BigDecimal("2.50"));
        vars.put("qty", 4);
        vars.put("name", "Alice");
        return FormulaEngine.execExcelFormula(formula, vars);
    }

    @Test
    void variablesOperatorsAndBuiltIns() {
        // A BigDecimal times an Integer stays a BigDecimal: 2.50 * 4 gives 10.00 with the scale of
        // 2 kept, and BigDecimal equality compares scale too.
        assertEquals(new BigDecimal("10.00"), run("price * qty"));
        // Integer literals give Integer results, and * binds tighter than +: 2 * 3 is 6, plus 1 is
        // 7.
        assertEquals(7, run("1 + 2 * 3"));
        assertEquals(9, run("(1 + 2) * 3"));
        assertEquals(1, run("10 % 3"));
        // Here = compares: qty = 4 is true, so the result is max(1, 8, 2), which is 8.
        assertEquals(8, run("IF(qty = 4, max(1, 8, 2), min(1, 0))"));
        assertEquals("Ali!", run("left(name, 3) & '!'"));
        // Inside a double-quoted literal a doubled double quote stands for one.
        assertEquals("it\"s", run("\"it\"\"s\""));
        // 2.675 rounds half up to 2.68, and the result is a Double, as the 3.0E9 case also shows
        // for a value past the int range.
        assertEquals(2.68, run("ROUND(2.675, 2)"));
        assertEquals(3.0E9, run("ROUND(3000000000.4, 0)"));
        // A start past the end of the text (name has five characters) gives an empty string, not
        // an error.
        assertEquals("", run("MID(name, 9, 2)"));
        assertEquals("a b", run("TRIM('a   b')"));
        // qty not in (4) is false, so not makes it true; with the LIKE and the IN terms all three
        // parts are true.
        assertEquals(true, run("name LIKE 'Al%' and qty in (1, 4) and not qty not in (4)"));
        // NOT binds tighter than and, and and tighter than or: (false and false) or true is true,
        // while NOT over the whole expression would give false.
        assertEquals(true, run("NOT true and false or true"));
        // The AS alias names the result and leaves the value alone: -5 + 2 is -3.
        assertEquals(-3, run("-5 + 2 AS total"));
    }

    @Test
    void userDefinedFunctionsComeBeforeBuiltIns() {
        UDFunction twice = new UDFunction() {
            public String getName() {
                return "Twice";
            }

            public Object call(Object... args) {
                return ((Number) args[0]).intValue() * 2;
            }
        };
        // Function names match regardless of case: TWICE finds the function whose getName is
        // Twice, and 4 * 2 gives 8.
        assertEquals(8, FormulaEngine.execExcelFormula("TWICE(qty)", Map.of("qty", 4), new UDFunction[] {twice}));
        FunDef.register("TWICE", (call, ctx) -> "built-in");
        // With no user functions passed, the built-in registered with FunDef answers.
        assertEquals("built-in", FormulaEngine.execExcelFormula("twice(1)"));
        // A user function passed with the call is chosen over the built-in of the same name.
        assertEquals(8, FormulaEngine.execExcelFormula("twice(4)", Map.of(), new UDFunction[] {twice}));
    }

    @Test
    void extractVariablesListsUndefinedNamesOnce() {
        // Names come in order of first use, each once; max is a function and not listed, a dotted
        // name stays whole and a bracketed name keeps its brackets and space.
        assertArrayEquals(new String[] {"a", "b.c", "d", "[e f]"},
                FormulaEngine.extractVariables("a + b.c * max(d, 1) + a + [e f]"));
        // The reprinted text puts strings in double quotes with the doubled single quote undone,
        // spaces binary operators, drops the space after commas and uppercases AS.
        assertEquals("if(a >= 1,\"x'y\",-b) AS r", FormulaEngine.parseFormula("if(a>=1, 'x''y', -b) as r").toString());
    }

    @Test
    void errors() {
        // An unclosed parenthesis fails at parse time; the parser's own error is the cause, and
        // its message must hold a fixed fragment.
        FormulaException open = assertThrows(FormulaException.class, () -> FormulaEngine.parseFormula("(1 + 2"));
        assertTrue(open.getCause().getMessage().contains("语句未正常结束"), open.getCause().getMessage());
        // An unknown character also fails parsing, and the cause's message must hold a fragment
        // giving its position.
        FormulaException bad = assertThrows(FormulaException.class, () -> FormulaEngine.parseFormula("1 # 2"));
        assertTrue(bad.getCause().getMessage().contains("在第2个字符"), bad.getCause().getMessage());
        assertThrows(FormulaException.class, () -> FormulaEngine.parseFormula(null));
        assertThrows(FormulaException.class, () -> run("nofunc(1)"));
        // Subtracting from a string, a non-boolean IF condition and a call with too few arguments
        // all fail when run, not when parsed.
        assertThrows(FormulaException.class, () -> run("name - 1"));
        assertThrows(FormulaException.class, () -> run("IF(1, 2, 3)"));
        assertThrows(FormulaException.class, () -> run("left(name)"));
    }
}
