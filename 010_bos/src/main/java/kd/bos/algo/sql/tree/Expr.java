/*
 * Base for every expression node: it holds the children in its own array alongside their expected
 * types, and declares what each expression supplies, namely its result type, its SQL text and a
 * Calc evaluated per row. Children are changed in place through replaceChild, which is how
 * TraverResolver splices in rewritten subtrees, and getChildren views that same array, so such
 * replacements show through it.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * An expression node. Its children are expressions, each expected of a type (AnyType takes any);
 * sql() gives text the parser reads back, compile() a Calc over rows.
 */
public abstract class Expr extends Node {

	protected Expr[] children;
	protected DataType[] childrenTypes;

	protected Expr(Optional<NodeLocation> location, Expr[] children, DataType[] childrenTypes) {
		super(location);
		// Copying detaches the node from the caller's array, and the Expr[].class argument makes
		// the copy a true Expr[] even when a narrower array such as Literal[] is passed, so
		// replaceChild can later store any Expr there.
		this.children = Arrays.copyOf(children, children.length, Expr[].class);
		this.childrenTypes = childrenTypes;
	}

	public abstract DataType getDataType();

	public abstract String sql();

	public abstract Calc compile(CompileContext context);

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitExpr(this, context);
	}

	@Override
	public List<Expr> getChildren() {
		return Arrays.asList(children);
	}

	@Override
	public void replaceChild(int index, Node newChild) {
		// A newChild that is not an Expr fails the cast with ClassCastException.
		children[index] = (Expr) newChild;
	}

	public Expr getChild(int index) {
		return children[index];
	}

	public int getChildrenCount() {
		return children.length;
	}

	public DataType[] getChildrenTypes() {
		return childrenTypes;
	}

	protected Calc compileChild(CompileContext context, int index) {
		return children[index].compile(context);
	}

	protected Calc[] compileChildren(CompileContext context) {
		Calc[] calcs = new Calc[children.length];
		for (int i = 0; i < calcs.length; i++) {
			calcs[i] = children[i].compile(context);
		}
		return calcs;
	}

	protected static Expr[] concatExprs(Expr[] exprs, Expr last) {
		Expr[] ret = Arrays.copyOf(exprs, exprs.length + 1, Expr[].class);
		ret[exprs.length] = last;
		return ret;
	}

	protected static Expr[] concatExprs(Expr first, Expr[] exprs) {
		Expr[] ret = new Expr[exprs.length + 1];
		ret[0] = first;
		System.arraycopy(exprs, 0, ret, 1, exprs.length);
		return ret;
	}

	protected static Expr[] concatExprs(Expr first, Expr[] exprs, Expr last) {
		return concatExprs(concatExprs(first, exprs), last);
	}

	protected static DataType[] repeatDataTypes(DataType dataType, int count) {
		DataType[] types = new DataType[count];
		Arrays.fill(types, dataType);
		return types;
	}

	protected static String joinChildrenSql(Expr[] children) {
		// Joins the children's SQL with bare commas, e.g. a,(b + 1).
		return Arrays.stream(children).map(Expr::sql).collect(Collectors.joining(","));
	}

	@Override
	public String toString() {
		return sql();
	}
}
