/*
 * Turns formula text into an Expr tree. The text passes through a StringReader into the Lexer and
 * then into the parser class, and the value of the root Symbol is returned. Any exception thrown
 * by p.parse() is rewrapped as a FormulaException whose message carries the formula text. The two
 * static report methods read the Symbol's left field as a character position, and treat -1 as no
 * position.
 */
package kd.bos.formula.excel;

import java.io.Reader;
import java.io.StringReader;

import java_cup.runtime.Symbol;

import kd.bos.util.resource.Resources;

import org.apache.log4j.Logger;

public class ExprParser {

	private static Logger logger = Logger.getLogger(ExprParser.class);

	private static final String PROJECT_NAME = "bos-formula";

	/**
	 * 公式解析
	 *
	 * @param formula
	 * @return 解析树，通常是Expr实例。
	 */
	public static Expr parse(String formula) throws FormulaException {
		// Null is rejected up front with a FormulaException rather than being handed to
		// StringReader.
		if (formula == null) {
			throw new FormulaException("formula is null.");
		}

		Reader reader = new StringReader(formula);
		Lexer lexer = new Lexer(reader);
		parser p = new parser(lexer);

		Symbol parse_tree = null;

		try {
			parse_tree = p.parse();
		} catch (Exception e) {
			throw new FormulaException("parse error:" + formula, e);
		}

		// The cast requires the grammar's start symbol to carry an Expr as its value.
		return (Expr) parse_tree.value;
	}

	/**
	 * Only logs the position at debug level and ignores message. It does not throw, so control
	 * returns to the caller.
	 */
	public static void report_error(String message, Object info) {
		if (info instanceof Symbol) {
			if (((Symbol) info).left != -1) {
				logger.debug("\n在第" + ((Symbol) info).left + "个字符");
			}
		}
	}

	public static void report_fatal_error(String message, Object info) {
		StringBuilder err = new StringBuilder(Resources.getString("语法错误,", "ExprParser_0", PROJECT_NAME));

		err.append(message);

		// A known position gives "at character n". Without a position, a null value is reported as
		// an unfinished statement, possibly missing a closing ) or ]. A non-null value is quoted
		// as an invalid symbol.
		if (info instanceof Symbol) {
			if (((Symbol) info).left != -1) {
				err.append(Resources.getString("\n在第", "ExprParser_1", PROJECT_NAME)).append(((Symbol) info).left)
						.append(Resources.getString("个字符", "ExprParser_2", PROJECT_NAME));
			} else {
				if (((Symbol) info).value == null) {
					err.append(Resources.getString("\n语句未正常结束,可能是缺少)或]等匹配符号.", "ExprParser_3", PROJECT_NAME));
				} else {
					err.append(Resources.getString("\n无效符号\"", "ExprParser_4", PROJECT_NAME)).append(((Symbol) info).value)
							.append("\"");
				}
			}
		} else {
			// A non-Symbol info is appended through toString, so a null info fails with
			// NullPointerException before the FormulaException is built.
			err.append("\n").append(info.toString());
		}

		// Every path through this method ends by throwing.
		throw new FormulaException(err.toString());
	}

}
