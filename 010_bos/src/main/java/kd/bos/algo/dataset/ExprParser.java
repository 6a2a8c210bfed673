/*
 * Turns expression text into typed expression trees against one row meta. parse hands the text to
 * SqlParser and then to resolve, which runs the binder, then RuleTraverResolver, then a recursive
 * type check. The binder swaps names for column references or parameter literals, and unresolved
 * calls for function nodes. The row meta and the optional parameter map are fixed per instance and
 * shared by every call.
 */
package kd.bos.algo.dataset;

import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.resolve.ColumnAliasTransformer;
import kd.bos.algo.sql.resolve.RuleTraverResolver;
import kd.bos.algo.sql.resolve.TraverResolver;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.ConstantTypeFun;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.NullToZero;
import kd.bos.algo.sql.tree.PreRowValueExpr;
import kd.bos.algo.sql.tree.Round;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.algo.sql.tree.agg.AvgExpr;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.GroupConcatExpr;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MaxPExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.MinPExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.func.FormulaExpr;

/**
 * Parses expressions and binds them to a row meta: names become fields (else parameters from
 * params), calls become the functions of their names, string additions StringAdd; then each
 * operand's type is checked. transformAlias names each expression's result column.
 */
public class ExprParser {

	private final RowMeta rowMeta;
	private final Map<String, Object> params;

	public ExprParser(RowMeta rowMeta) {
		this(rowMeta, null);
	}

	public ExprParser(RowMeta rowMeta, Map<String, Object> params) {
		this.rowMeta = rowMeta;
		this.params = params;
	}

	public Expr parse(String expr) {
		return resolve(new SqlParser().parseExpr(expr));
	}

	public Expr[] parse(String[] exprs) {
		Expr[] ret = new Expr[exprs.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = parse(exprs[i]);
		}
		return ret;
	}

	public Expr resolve(Expr expr) {
		// Binding comes first so the rule resolver sees resolved columns and functions; the type
		// check then runs on the final tree.
		Expr e = RuleTraverResolver.instance.resolve(binder.resolve(expr));
		checkTypes(e);
		return e;
	}

	public Expr[] resolve(Expr[] exprs) {
		Expr[] ret = new Expr[exprs.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = resolve(exprs[i]);
		}
		return ret;
	}

	public Alias transformAlias(Expr expr) {
		return (Alias) ColumnAliasTransformer.instance.resolve(expr);
	}

	public Alias[] transformAlias(Expr[] exprs) {
		Alias[] ret = new Alias[exprs.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = transformAlias(exprs[i]);
		}
		return ret;
	}

	private static void checkTypes(Expr expr) {
		// types may be null or shorter than the children; children beyond it are still checked
		// recursively but not matched against a type.
		DataType[] types = expr.getChildrenTypes();
		for (int i = 0; i < expr.getChildrenCount(); i++) {
			Expr child = expr.getChild(i);
			// Each child's subtree is checked before the child itself is compared, so the deepest
			// mismatch is reported first.
			checkTypes(child);
			if (types != null && i < types.length && !types[i].accepts(child.getDataType())) {
				throw AlgoException.create("Type %s of %s not allowed in %s, %s expected.", child.getDataType(),
						child.sql(), expr.sql(), types[i]);
			}
		}
	}

	private final TraverResolver binder = new TraverResolver() {
		@Override
		public Expr resolveSelf(Expr expr) {
			if (expr instanceof UnresolvedAttribute) {
				return bind(expr, ((UnresolvedAttribute) expr).getName());
			} else if (expr instanceof ColumnRef) {
				return bind(expr, ((ColumnRef) expr).getName());
			} else if (expr instanceof UnresolvedFuncall) {
				return bindCall((UnresolvedFuncall) expr);
			}
			return expr;
		}
	};

	private Expr bind(Expr expr, String name) {
		// A negative index means no such field, and the name is then tried as a parameter; a field
		// wins over a parameter of the same name.
		int index = rowMeta.getFieldIndex(name, false);
		if (index >= 0) {
			Field f = rowMeta.getField(index);
			return new ColumnRef(expr.getLocation(), index, f.getName(), f.getAlias(), f.getDataType());
		}
		if (params != null && params.containsKey(name)) {
			Object value = params.get(name);
			return new Literal(expr.getLocation(), value, DataType.fromValue(value));
		}
		throw AlgoException.create("field %s not found.", name);
	}

	private Expr bindCall(UnresolvedFuncall call) {
		// Lowercased, so SUM(x) and sum(x) bind alike; the lowercased name is also what
		// ConstantTypeFun and FormulaExpr receive.
		String name = call.getName().toLowerCase();
		int n = call.getChildrenCount();
		Expr[] args = call.getChildren().toArray(new Expr[0]);
		// Every function here needs at least one argument, so a zero-argument call fails before
		// dispatch.
		if (n == 0) {
			throw AlgoException.create("Function %s needs an argument.", call.getName());
		}
		switch (name) {
		case "sum":
			return new SumExpr(call.getLocation(), args[0]);
		case "avg":
			return new AvgExpr(call.getLocation(), args[0]);
		case "max":
			return new MaxExpr(call.getLocation(), args[0]);
		case "min":
			return new MinExpr(call.getLocation(), args[0]);
		case "count":
			return new CountExpr(call.getLocation(), args[0]);
		case "group_concat":
			// A second argument must have bound to a Literal, such as a parameter, else the cast
			// fails; without one, group_concat(name) joins with a comma.
			String separator = n > 1 ? String.valueOf(((Literal) args[1]).getValue()) : ",";
			return new GroupConcatExpr(call.getLocation(), args[0], separator);
		case "maxp":
			// maxp and minp read two arguments, so a one-argument call fails with an index error.
			return new MaxPExpr(call.getLocation(), args[0], args[1]);
		case "minp":
			return new MinPExpr(call.getLocation(), args[0], args[1]);
		case "round":
			// round(x) is taken as round(x, 0).
			Expr digits = n > 1 ? args[1] : new Literal(call.getLocation(), 0, DataType.IntegerType);
			return new Round(call.getLocation(), args[0], digits);
		case "nulltozero":
			return new NullToZero(call.getLocation(), args[0]);
		case "prerowvalue":
			return new PreRowValueExpr(call.getLocation(), args[0], DataType.AnyType);
		// These type names act as casts: int(x) becomes a ConstantTypeFun named int over x, and
		// any further arguments are dropped.
		case "int":
		case "integer":
		case "long":
		case "decimal":
		case "bigdecimal":
		case "bool":
		case "boolean":
		case "string":
			return new ConstantTypeFun(name, call.getLocation(), args[0]);
		default:
			// Any other name is passed, with all its arguments, to FormulaExpr, so unknown names
			// are not rejected here.
			return new FormulaExpr(call.getLocation(), name, args);
		}
	}
}
