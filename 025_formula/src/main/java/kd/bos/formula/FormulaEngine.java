/*
 * Parses Excel-style formula text into an Expr tree and evaluates it against a map of named
 * variables. It can also list the symbols a formula uses that are not defined. Each String
 * overload parses with ExprParser and hands the tree to the matching Expr overload. The full Expr
 * overload builds a MapExecuteContext, registers the built-in UDFunctions.all and then any
 * caller-supplied functions, and executes the tree. Overloads without a map pass an empty map, and
 * those without functions pass null, which skips the extra registration. Parse and execution
 * exceptions reach the caller unchanged.
 */
package kd.bos.formula;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.UDFunction;
import kd.bos.formula.excel.VerifyVisitor;
import kd.bos.formula.functions.UDFunctions;

public class FormulaEngine {

	public static Expr parseFormula(String formula) {
		return ExprParser.parse(formula);
	}

	/**
	 * 解析并执行公式，
	 * 
	 * @Description
	 * @param formula
	 * @return
	 */
	public static Object execExcelFormula(String formula) {
		return execExcelFormula(formula, Collections.emptyMap());
	}

	public static Object execExcelFormula(String formula, Map<String, Object> variableMap) {
		return execExcelFormula(formula, variableMap, null);
	}

	public static Object execExcelFormula(String formula, Map<String, Object> variableMap,
			UDFunction[] userDefinedFunctions) {
		Object ret = null;
		try {
			Expr expr = ExprParser.parse(formula);
			ret = execExcelFormula(expr, variableMap, userDefinedFunctions);
		} catch (Exception e) {
			throw e;
		}

		return ret;
	}

	public static Object execExcelFormula(Expr expr) {
		return execExcelFormula(expr, Collections.emptyMap());
	}

	public static Object execExcelFormula(Expr expr, Map<String, Object> variableMap) {
		return execExcelFormula(expr, variableMap, null);
	}

	public static Object execExcelFormula(Expr expr, Map<String, Object> variableMap,
			UDFunction[] userDefinedFunctions) {
		Object ret;
		try {
			MapExecuteContext context = new MapExecuteContext(variableMap);

			// Built-in functions are added before the caller's own, so both sets are present in
			// the one context the tree runs against.
			for (UDFunction func : UDFunctions.all) {
				context.addUDFunction(func);
			}

			// 用户自定义函数
			if (userDefinedFunctions != null) {
				for (UDFunction func : userDefinedFunctions) {
					context.addUDFunction(func);
				}
			}

			ret = expr.execute(context);
		} catch (Exception e) {
			throw e;
		}

		return ret;
	}

	/**
	 * 提取公式中未定义的符号（通常是变量）
	 * 
	 * @param formula
	 * @return
	 */
	public static String[] extractVariables(String formula) {
		Expr expr = ExprParser.parse(formula);
		// The context is built with no variables, so any name is reported only if the visitor
		// finds it undefined against that empty context.
		VerifyVisitor visitor = new VerifyVisitor(new MapExecuteContext());
		expr.accept(visitor);

		// The visitor's collected list is copied into an array, so an empty list yields a
		// zero-length array rather than null.
		List<String> list = visitor.getInvalidSymboList();

		return list.toArray(new String[list.size()]);
	}
}
