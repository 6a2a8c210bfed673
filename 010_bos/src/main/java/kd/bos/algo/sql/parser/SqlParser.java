/*
 * Tokenizes the whole text up front into a list that ends in an EOF token, then walks it with pos.
 * Each precedence level has its own method, chained from parseOr down through parseAnd, parseNot,
 * parsePredicate, parseAdditive, parseMultiplicative and parseUnary to parsePrimary. The state
 * lives in tokens, pos and sql, and init resets it on each public call, so one instance must not
 * parse two texts at the same time. Every node gets the line and column of its token, and syntax
 * errors report them together with the full text.
 */
package kd.bos.algo.sql.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Add;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.AllColumns;
import kd.bos.algo.sql.tree.Arithmetic;
import kd.bos.algo.sql.tree.CaseWhenClause;
import kd.bos.algo.sql.tree.CaseWhenSearch;
import kd.bos.algo.sql.tree.CaseWhenSimple;
import kd.bos.algo.sql.tree.Cast;
import kd.bos.algo.sql.tree.Comparison;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.GroupBy;
import kd.bos.algo.sql.tree.GroupingElement;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.Like;
import kd.bos.algo.sql.tree.Limit;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Logical;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.OrderBy;
import kd.bos.algo.sql.tree.Query;
import kd.bos.algo.sql.tree.QuerySpecification;
import kd.bos.algo.sql.tree.Select;
import kd.bos.algo.sql.tree.SelectItem;
import kd.bos.algo.sql.tree.SingleColumn;
import kd.bos.algo.sql.tree.SortItem;
import kd.bos.algo.sql.tree.Statement;
import kd.bos.algo.sql.tree.StringAdd;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;

/**
 * Recursive-descent parser of the engine's SQL: a query
 * {@code SELECT [DISTINCT] items [FROM t] [WHERE e] [GROUP BY e,...] [HAVING e] [ORDER BY e [ASC|DESC],...] [LIMIT [start,] n]}
 * and expressions: OR, AND, NOT, comparisons, IS [NOT] NULL, [NOT] IN (list) or IN param,
 * [NOT] LIKE, [NOT] BETWEEN, + - * / % ||, CASE, CAST(e AS type), f(args) and count(*). Strings
 * stand in single or double quotes, names may stand in backquotes. Names and calls stay
 * unresolved; ExprParser binds them to a row meta.
 */
public class SqlParser {

	/**
	 * A bare name in this set is never taken as an implicit alias. Among these words, only NULL,
	 * TRUE, FALSE, CASE and CAST may start an expression. Matching is case-insensitive.
	 */
	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("SELECT", "DISTINCT", "FROM", "WHERE",
			"GROUP", "BY", "HAVING", "ORDER", "LIMIT", "AND", "OR", "NOT", "IS", "NULL", "IN", "LIKE", "BETWEEN", "CASE",
			"WHEN", "THEN", "ELSE", "END", "AS", "ASC", "DESC", "TRUE", "FALSE", "CAST"));

	private enum Kind {
		NAME, QUOTED_NAME, NUMBER, STRING, OP, EOF
	}

	private static final class Token {
		final Kind kind;
		final String text;
		final int line;
		final int column;

		Token(Kind kind, String text, int line, int column) {
			this.kind = kind;
			this.text = text;
			this.line = line;
			this.column = column;
		}
	}

	private List<Token> tokens;
	private int pos;
	private String sql;

	public Statement parseStatement(String sql) {
		init(sql);
		// The SELECT token is kept so the Query, the QuerySpecification and the Select all carry
		// the location where the statement starts.
		Token start = peek();
		expectKeyword("SELECT");
		boolean distinct = acceptKeyword("DISTINCT");
		List<SelectItem> items = new ArrayList<>();
		do {
			Token t = peek();
			// t is read before the star is accepted, so AllColumns gets the star's location.
			if (acceptOp("*")) {
				items.add(new AllColumns(loc(t)));
			} else {
				Expr e = parseOr();
				// An item may be followed by AS name, a backquoted name, or any non-keyword name.
				// For example, "a + 1 total" names the column total.
				items.add(new SingleColumn(loc(t), e, parseAlias()));
			}
		} while (acceptOp(","));
		Optional<String> from = Optional.empty();
		if (acceptKeyword("FROM")) {
			// FROM takes exactly one name, which may be backquoted.
			from = Optional.of(expectName());
		}
		Optional<Expr> where = acceptKeyword("WHERE") ? Optional.of(parseOr()) : Optional.empty();
		Optional<GroupBy> groupBy = Optional.empty();
		if (isKeyword(peek(), "GROUP")) {
			Token t = next();
			expectKeyword("BY");
			// All the grouping expressions go into one GroupingElement, and both nodes carry the
			// location of GROUP.
			groupBy = Optional.of(new GroupBy(loc(t), List.of(new GroupingElement(loc(t), parseExprList()))));
		}
		Optional<Expr> having = acceptKeyword("HAVING") ? Optional.of(parseOr()) : Optional.empty();
		Optional<OrderBy> orderBy = Optional.empty();
		if (isKeyword(peek(), "ORDER")) {
			Token t = next();
			expectKeyword("BY");
			List<SortItem> sortItems = new ArrayList<>();
			do {
				Token s = peek();
				Expr key = parseOr();
				// DESC makes asc false; otherwise an optional ASC is consumed, so "ORDER BY a" and
				// "ORDER BY a ASC" give the same SortItem.
				boolean asc = !acceptKeyword("DESC");
				if (asc) {
					acceptKeyword("ASC");
				}
				sortItems.add(new SortItem(loc(s), key, asc));
			} while (acceptOp(","));
			orderBy = Optional.of(new OrderBy(loc(t), sortItems));
		}
		Optional<Limit> limit = Optional.empty();
		if (isKeyword(peek(), "LIMIT")) {
			Token t = next();
			int first = expectInt();
			// "LIMIT 10" builds Limit(loc, 0, 10), and "LIMIT 5, 10" builds Limit(loc, 5, 10).
			limit = Optional.of(acceptOp(",") ? new Limit(loc(t), first, expectInt()) : new Limit(loc(t), 0, first));
		}
		// One trailing semicolon is allowed, and any other leftover token fails in expectEof.
		acceptOp(";");
		expectEof();
		Select select = new Select(loc(start), distinct, items);
		return new Query(loc(start), new QuerySpecification(loc(start), select, from, where, groupBy, having, orderBy, limit));
	}

	/**
	 * One expression, optionally followed by [AS] alias (then an Alias).
	 */
	public Expr parseExpr(String expr) {
		init(expr);
		Token t = peek();
		Expr e = parseOr();
		Optional<String> alias = parseAlias();
		expectEof();
		return alias.isPresent() ? new Alias(loc(t), e, alias.get()) : e;
	}

	private void init(String text) {
		this.sql = text;
		this.tokens = tokenize(text);
		this.pos = 0;
	}

	private Optional<String> parseAlias() {
		if (acceptKeyword("AS")) {
			return Optional.of(expectName());
		}
		Token t = peek();
		// && binds tighter than ||, so a backquoted name always qualifies as an alias, while a
		// plain name qualifies only when it is not a keyword. In "a FROM t", FROM is therefore
		// left for the FROM clause.
		if (t.kind == Kind.QUOTED_NAME || t.kind == Kind.NAME && !KEYWORDS.contains(t.text.toUpperCase())) {
			next();
			return Optional.of(t.text);
		}
		return Optional.empty();
	}

	private List<Expr> parseExprList() {
		List<Expr> list = new ArrayList<>();
		do {
			list.add(parseOr());
		} while (acceptOp(","));
		return list;
	}

	private Expr parseOr() {
		Expr e = parseAnd();
		while (isKeyword(peek(), "OR")) {
			Token t = next();
			// Left-associative: "a OR b OR c" becomes Logical(Logical(a, b), c). The false flag
			// marks OR here, and true in parseAnd marks AND.
			e = new Logical(loc(t), e, parseAnd(), false);
		}
		return e;
	}

	private Expr parseAnd() {
		Expr e = parseNot();
		while (isKeyword(peek(), "AND")) {
			Token t = next();
			e = new Logical(loc(t), e, parseNot(), true);
		}
		return e;
	}

	private Expr parseNot() {
		if (isKeyword(peek(), "NOT")) {
			Token t = next();
			// NOT recurses into parseNot, so it binds looser than comparisons. "NOT a = b" becomes
			// Not(a = b), and "NOT NOT x" nests two Nots.
			return new Not(loc(t), parseNot());
		}
		return parsePredicate();
	}

	private Expr parsePredicate() {
		Expr e = parseAdditive();
		Token t = peek();
		// Comparisons do not chain. After one operator the predicate returns, so in "a < b < c"
		// the second "<" is left for callers, which reject it.
		if (t.kind == Kind.OP && Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=").contains(t.text)) {
			next();
			return new Comparison(loc(t), e, parseAdditive(), t.text);
		}
		if (acceptKeyword("IS")) {
			boolean not = acceptKeyword("NOT");
			expectKeyword("NULL");
			// The IS node takes the location of the token after the left operand, which is the IS
			// keyword.
			return new IsNull(loc(t), e, not);
		}
		// This is the infix NOT of "a NOT IN", "a NOT LIKE" and "a NOT BETWEEN". If none of them
		// follows, the error names all three.
		boolean not = acceptKeyword("NOT");
		Expr p;
		if (acceptKeyword("IN")) {
			Expr[] list;
			if (acceptOp("(")) {
				list = parseExprList().toArray(new Expr[0]);
				expectOp(")");
			} else {
				// Without parentheses, IN takes a single primary, such as a parameter name. "x IN
				// :ids" gives In(x, [:ids]) with :ids unresolved.
				list = new Expr[] { parsePrimary() };
			}
			p = new In(loc(t), e, list);
		} else if (acceptKeyword("LIKE")) {
			p = new Like(loc(t), e, parseAdditive(), false);
		} else if (acceptKeyword("BETWEEN")) {
			Expr low = parseAdditive();
			expectKeyword("AND");
			Expr high = parseAdditive();
			// BETWEEN expands to e >= low AND e <= high, so both bounds are inclusive, and the
			// same e node appears in both comparisons.
			p = new Logical(loc(t), new Comparison(loc(t), e, low, ">="), new Comparison(loc(t), e, high, "<="), true);
		} else if (not) {
			throw error(peek(), "IN, LIKE or BETWEEN");
		} else {
			return e;
		}
		// With NOT the predicate is wrapped, so "a NOT LIKE p" becomes Not(Like(a, p)).
		return not ? new Not(loc(t), p) : p;
	}

	private Expr parseAdditive() {
		Expr e = parseMultiplicative();
		while (true) {
			Token t = peek();
			if (acceptOp("+")) {
				// +, - and || share one precedence level and associate left, so "a - b + c" is (a
				// - b) + c. Only + builds Add, and || builds StringAdd.
				e = new Add(loc(t), e, parseMultiplicative());
			} else if (acceptOp("-")) {
				e = new Arithmetic(loc(t), e, parseMultiplicative(), '-');
			} else if (acceptOp("||")) {
				e = new StringAdd(loc(t), e, parseMultiplicative());
			} else {
				return e;
			}
		}
	}

	private Expr parseMultiplicative() {
		Expr e = parseUnary();
		while (true) {
			Token t = peek();
			if (t.kind == Kind.OP && ("*".equals(t.text) || "/".equals(t.text) || "%".equals(t.text))) {
				next();
				// The operator character is the token's only character: *, / or %.
				e = new Arithmetic(loc(t), e, parseUnary(), t.text.charAt(0));
			} else {
				return e;
			}
		}
	}

	private Expr parseUnary() {
		Token t = peek();
		if (acceptOp("-")) {
			if (peek().kind == Kind.NUMBER) {
				// A minus directly before a number folds into the literal. "-5" is the int literal
				// -5, and "-2147483648" still fits an int.
				return number(next(), "-");
			}
			// Any other negated operand becomes 0 - operand, with an int zero.
			return new Arithmetic(loc(t), new Literal(loc(t), 0, DataType.IntegerType), parseUnary(), '-');
		}
		if (acceptOp("+")) {
			// A unary plus adds no node.
			return parseUnary();
		}
		return parsePrimary();
	}

	private Expr parsePrimary() {
		// next() never moves past EOF, so a text that ends too early reports "end of text found".
		Token t = next();
		switch (t.kind) {
		case NUMBER:
			return number(t, "");
		case STRING:
			return new Literal(loc(t), t.text, DataType.StringType);
		case QUOTED_NAME:
			return new UnresolvedAttribute(loc(t), t.text);
		case OP:
			if ("(".equals(t.text)) {
				Expr e = parseOr();
				expectOp(")");
				// Parentheses only group and produce no node of their own.
				return e;
			}
			throw error(t, "an expression");
		case NAME:
			break;
		default:
			throw error(t, "an expression");
		}
		String word = t.text.toUpperCase();
		switch (word) {
		case "NULL":
			return new Literal(loc(t), null, DataType.NullType);
		case "TRUE":
		case "FALSE":
			return new Literal(loc(t), "TRUE".equals(word), DataType.BooleanType);
		case "CASE":
			return parseCase(t);
		case "CAST":
			expectOp("(");
			Expr child = parseOr();
			expectKeyword("AS");
			DataType type = typeOf(expectName());
			// Type arguments such as decimal(18, 2) are skipped token by token and ignored.
			// Reaching EOF before the closing parenthesis raises a syntax error.
			if (acceptOp("(")) {
				while (!acceptOp(")")) {
					if (next().kind == Kind.EOF) {
						throw error(peek(), "')'");
					}
				}
			}
			expectOp(")");
			return new Cast(loc(t), child, type);
		default:
			// Other keywords cannot start an expression, so "SELECT FROM t" fails here.
			if (KEYWORDS.contains(word)) {
				throw error(t, "an expression");
			}
		}
		// A name followed by "(" is a function call that keeps the name as written. count(*) gets
		// the single argument Literal 1, and f() gets no arguments.
		if (acceptOp("(")) {
			List<Expr> args = new ArrayList<>();
			Token a = peek();
			if (acceptOp("*")) {
				args.add(new Literal(loc(a), 1, DataType.IntegerType));
				expectOp(")");
			} else if (!acceptOp(")")) {
				args = parseExprList();
				expectOp(")");
			}
			return new UnresolvedFuncall(loc(t), t.text, args.toArray(new Expr[0]));
		}
		// A name without parentheses is a column reference. Because of the tokenizer, "t.a" stays
		// one name.
		return new UnresolvedAttribute(loc(t), t.text);
	}

	private Expr parseCase(Token t) {
		// If WHEN follows CASE directly there is no operand and the result is a searched CASE;
		// otherwise the operand is parsed and the CASE is simple.
		Expr value = isKeyword(peek(), "WHEN") ? null : parseOr();
		List<CaseWhenClause> clauses = new ArrayList<>();
		while (isKeyword(peek(), "WHEN")) {
			Token w = next();
			Expr condition = parseOr();
			expectKeyword("THEN");
			clauses.add(new CaseWhenClause(loc(w), condition, parseOr()));
		}
		// At least one WHEN clause is required, and ELSE is optional.
		if (clauses.isEmpty()) {
			throw error(peek(), "WHEN");
		}
		Expr elseExpr = acceptKeyword("ELSE") ? parseOr() : null;
		expectKeyword("END");
		CaseWhenClause[] array = clauses.toArray(new CaseWhenClause[0]);
		if (value == null) {
			return elseExpr == null ? new CaseWhenSearch(loc(t), array) : new CaseWhenSearch(loc(t), array, elseExpr);
		}
		return elseExpr == null ? new CaseWhenSimple(loc(t), value, array) : new CaseWhenSimple(loc(t), value, array, elseExpr);
	}

	private Literal number(Token t, String sign) {
		String text = sign + t.text;
		BigDecimal d = new BigDecimal(text);
		// "42" becomes an int. "3000000000" has a bitLength of 32 and becomes a long.
		// "9223372036854775808" has a bitLength of 64 and becomes a BigDecimal, while its negative
		// fits a long. "1.5" and "1e3" fail the regex and become BigDecimals.
		if (text.matches("-?\\d+") && d.toBigInteger().bitLength() < 64) {
			long v = d.longValue();
			if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
				return new Literal(loc(t), (int) v, DataType.IntegerType);
			}
			return new Literal(loc(t), v, DataType.LongType);
		}
		return new Literal(loc(t), d, DataType.BigDecimalType);
	}

	private static DataType typeOf(String name) {
		// Type names are matched case-insensitively, and an unknown name raises an AlgoException.
		switch (name.toLowerCase()) {
		case "int":
		case "integer":
			return DataType.IntegerType;
		case "long":
		case "bigint":
			return DataType.LongType;
		case "double":
			return DataType.DoubleType;
		case "decimal":
		case "bigdecimal":
		case "numeric":
			return DataType.BigDecimalType;
		case "bool":
		case "boolean":
			return DataType.BooleanType;
		case "string":
		case "varchar":
		case "char":
			return DataType.StringType;
		case "date":
			return DataType.DateType;
		case "timestamp":
			return DataType.TimestampType;
		default:
			throw AlgoException.create("Unknown type %s in cast.", name);
		}
	}

	private Optional<NodeLocation> loc(Token t) {
		// Lines and columns are 1-based and point at the token's first character.
		return Optional.of(new NodeLocation(t.line, t.column));
	}

	private Token peek() {
		return tokens.get(pos);
	}

	private Token next() {
		Token t = tokens.get(pos);
		// Staying on the EOF token lets peek and next be called again at the end without going
		// past the list.
		if (t.kind != Kind.EOF) {
			pos++;
		}
		return t;
	}

	private static boolean isKeyword(Token t, String keyword) {
		return t.kind == Kind.NAME && keyword.equalsIgnoreCase(t.text);
	}

	private boolean acceptKeyword(String keyword) {
		if (isKeyword(peek(), keyword)) {
			// A token that matches a keyword is a NAME, never EOF, so pos cannot run past the
			// list.
			pos++;
			return true;
		}
		return false;
	}

	private void expectKeyword(String keyword) {
		if (!acceptKeyword(keyword)) {
			throw error(peek(), keyword);
		}
	}

	private boolean acceptOp(String op) {
		Token t = peek();
		if (t.kind == Kind.OP && op.equals(t.text)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expectOp(String op) {
		if (!acceptOp(op)) {
			throw error(peek(), "'" + op + "'");
		}
	}

	private String expectName() {
		Token t = next();
		if (t.kind != Kind.NAME && t.kind != Kind.QUOTED_NAME) {
			throw error(t, "a name");
		}
		return t.text;
	}

	private int expectInt() {
		Token t = next();
		// Only unsigned digits are accepted. A value above Integer.MAX_VALUE makes parseInt throw,
		// and it is reported as the same syntax error.
		if (t.kind != Kind.NUMBER || !t.text.matches("\\d+")) {
			throw error(t, "an integer");
		}
		try {
			return Integer.parseInt(t.text);
		} catch (NumberFormatException e) {
			throw error(t, "an integer");
		}
	}

	private void expectEof() {
		if (peek().kind != Kind.EOF) {
			throw error(peek(), "end of text");
		}
	}

	private AlgoException error(Token t, String expected) {
		String found = t.kind == Kind.EOF ? "end of text" : "'" + t.text + "'";
		return AlgoException.create("Syntax error at %d:%d, %s expected but %s found, in: %s", t.line, t.column, expected,
				found, sql);
	}

	/**
	 * Scans the characters in a single pass. It tracks the line number and the index where the
	 * line starts, so columns are 1-based, skips whitespace, and appends a final EOF token.
	 */
	private static List<Token> tokenize(String text) {
		List<Token> list = new ArrayList<>();
		int i = 0;
		int line = 1;
		int lineStart = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			// Newlines are counted before the whitespace skip, so the next token's column is
			// measured from the new line's start.
			if (c == '\n') {
				line++;
				lineStart = i + 1;
			}
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int col = i - lineStart + 1;
			int start = i;
			// A number starts with a digit, or with a dot followed by a digit as in ".5". It takes
			// digits and dots, then an optional exponent with a sign, as in "1.5e-3".
			if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
				while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
					i++;
				}
				if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
					i++;
					if (i < n && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
						i++;
					}
					while (i < n && Character.isDigit(text.charAt(i))) {
						i++;
					}
				}
				list.add(new Token(Kind.NUMBER, text.substring(start, i), line, col));
			} else if (Character.isLetter(c) || c == '_' || c == '$' || c == ':' || c == '@') {
				while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$.:@#".indexOf(text.charAt(i)) >= 0)) {
					i++;
				}
				list.add(new Token(Kind.NAME, text.substring(start, i), line, col));
			} else if (c == '\'' || c == '"' || c == '`') {
				StringBuilder sb = new StringBuilder();
				i++;
				while (true) {
					if (i >= n) {
						throw AlgoException.create("Unclosed %s at %d:%d in: %s", c, line, col, text);
					}
					char d = text.charAt(i++);
					// A doubled quote character inside the quotes stands for one, so 'it''s' reads
					// as it's. Backquotes give QUOTED_NAME, and single or double quotes give
					// STRING.
					if (d == c) {
						if (i < n && text.charAt(i) == c) {
							sb.append(c);
							i++;
							continue;
						}
						break;
					}
					sb.append(d);
				}
				list.add(new Token(c == '`' ? Kind.QUOTED_NAME : Kind.STRING, sb.toString(), line, col));
			} else {
				String two = i + 1 < n ? text.substring(i, i + 2) : "";
				// Two-character operators are tried first, so "<=" is one token rather than "<"
				// followed by "=".
				String op = Arrays.asList("<=", ">=", "<>", "!=", "||").contains(two) ? two : String.valueOf(c);
				// Characters outside the listed single-character operators are rejected unless
				// they start a two-character operator, so a lone "!" or "|" fails here.
				if ("+-*/%=<>(),;".indexOf(c) < 0 && op.length() == 1) {
					throw AlgoException.create("Illegal character '%s' at %d:%d in: %s", c, line, col, text);
				}
				i += op.length();
				list.add(new Token(Kind.OP, op, line, col));
			}
		}
		// The EOF token's column is one past the last character of its line, which is where "end
		// of text" errors point.
		list.add(new Token(Kind.EOF, "", line, n - lineStart + 1));
		return list;
	}
}
