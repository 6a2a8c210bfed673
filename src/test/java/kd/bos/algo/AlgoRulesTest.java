/*
 * Checks the rules the dataset jobs rest on, using the five-row emp fixture from DataSetJobsTest.
 * It covers expression results row by row, ordering with a null amount, distinct, union, and the
 * exact messages of parse, field, type, function, alias, aggregation, union and closed-dataset
 * errors. Every failure goes through fails, which matches a fragment of the message rather than
 * the whole text.
 */
package kd.bos.algo;

import static kd.bos.algo.DataSetJobsTest.emp;
import static kd.bos.algo.DataSetJobsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: expression semantics, null ordering, SQL checks and errors.
 */
class AlgoRulesTest {

	/**
	 * Passes only when r throws AlgoException and its message contains the fragment. The full
	 * message is also the failure text, so a mismatch shows what was actually thrown.
	 */
	static void fails(String message, Runnable r) {
		AlgoException e = assertThrows(AlgoException.class, r::run);
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void expressions() {
		// Worked row for ann (id 1, dept 10, amount 5.5): "ann"+1 gives ann1, 5.5/2 is 2.75,
		// round(5.5/3+0.05, 1) is 1.9, dept 10 maps to 1, and int(5.5) gives 5. For cid the amount
		// is null, so the half is null and coalesce falls back to "N".
		assertEquals(List.of("[ann1, 2.75, 1.9, 1, true, 5]", "[bob2, 6, 4.1, 39, false, 12]", "[amy3, 10, 6.7, 1, true, 20]",
				"[cid4, null, 0.1, 59, false, N]", "[al5, 0.5, 0.4, 39, true, 1]"),
				rows(emp().select("name + id s", "amount / 2 half", "round(nulltozero(amount) / 3 + 0.05, 1) r",
						"case dept when 10 then 1 else dept * 2 - 1 end AS d",
						"name like 'a_%' and (dept in (10, 20) or not id between 2 and 6) AS b",
						"coalesce(string(int(amount)), substring('No', 1, 1)) c")));
		// "and" binds tighter than "or". ann is excluded by amount <> 5.5, and bob and amy fail
		// amount < 12, so only al (amount 1) passes the first part and cid passes through "is
		// null".
		assertEquals(List.of("[4]", "[5]"), rows(emp().filter("amount <> 5.5 and amount < 12 or amount is null").select("id")));
	}

	@Test
	void orderingAndNulls() {
		// The null amount (cid, id 4) sorts first ascending and last descending.
		assertEquals(List.of("[4]", "[5]", "[1]", "[2]", "[3]"), rows(emp().orderBy("amount").select("id")));
		assertEquals(List.of("[3]", "[2]", "[1]", "[5]", "[4]"), rows(emp().orderBy("amount desc").select("id")));
		// limit(1, 2) skips one row and takes two, which leaves ids 2 and 3 after ordering by id.
		assertEquals(List.of("[2]", "[3]"), rows(emp().orderBy("id").limit(1, 2).select("id")));
		// With the distinct flag, the five rows collapse to their three dept values.
		assertEquals(List.of("[10]", "[20]", "[30]"), rows(emp().select(true, "dept")));
		// union keeps duplicates: 5 + 5 rows.
		assertEquals(10, rows(emp().union(emp())).size());
	}

	@Test
	void errors() {
		fails("Syntax error at 1:8", () -> emp().executeSql("select from t"));
		fails("field nope not found", () -> rows(emp().filter("nope > 1")));
		fails("Type string of name not allowed", () -> emp().select("name * 2 x"));
		fails("This function not support: foo", () -> emp().select("foo(id) f"));
		fails("Alias espected for:(id + 1)", () -> emp().select("id + 1"));
		fails("Illegal '*' in aggregation", () -> emp().executeSql("select *, sum(amount) from t"));
		fails("Only aggregator expressions", () -> emp().executeSql("select id, sum(amount) from t"));
		fails("Select field 'name' is illegal", () -> emp().executeSql("select name, sum(amount) from t group by dept"));
		fails("Union needs the same field count", () -> emp().union(emp().select("id")));
		// Closing first must make a later next() fail with the closed message instead of returning
		// no row.
		DataSet ds = emp();
		ds.close();
		fails("has been closed", ds::next);
	}
}
