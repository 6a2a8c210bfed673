/*
 * Compiles a template such as "{database}.{table}" once into an ordered list of literal strings
 * and placeholder objects. genCrossDBTable fills the placeholders with the user, database and
 * table values and joins the segments. The placeholder objects belong to the instance and are
 * overwritten on each call, so calls on one instance share them.
 */
package kd.bos.orm.query.crossdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CrossDBPattern {
	private static final String var_user = "user";

	private static final String var_database = "database";

	private static final String var_table = "table";

	static final String db_table = '{'+var_database+'}'+'.'+'{'+var_table+'}';

	static final String user_table = '{'+var_user+'}'+'.'+'{'+var_table+'}';

	/**
	 * Literal strings and Var objects in template order; appending each one with toString rebuilds
	 * the text.
	 */
	private final List<Object> compiledSegs;

	private static class Var {

		private String name;

		private String value;

		private Var(String name) {
			this.name = name;
		}

		/**
		 * Throws IllegalArgumentException when the name is absent from the map. For example,
		 * "{schema}" fails because only user, database and table are supplied.
		 */
		private void setSupplier(Map<String, String> map) {
			value = map.get(name);
			if (value == null) {
				throw new IllegalArgumentException("Cross db pattern variable not supplied: " + name + "@" + map);
			}
		}

		@Override
		public String toString() {
			return value;
		}
	}


	/**
	 * Grows to the longest result produced so far and is used as the starting capacity of the next
	 * builder.
	 */
	private int bufLength = 32;

	CrossDBPattern(String pattern) {
		this.compiledSegs = compilePattern(pattern);
	}

	/**
	 * Text inside braces is trimmed, and empty braces "{}" are dropped. A "}" outside a variable
	 * stays literal, and an unclosed "{abc" ends as the literal "abc". Trace:
	 * "aaa{database}.{table}bbb{user}" gives "aaa", database, ".", table, "bbb", user.
	 */
	private List<Object> compilePattern(String pattern) {
		char[] chs = pattern.toCharArray();
		List<Object> list = new ArrayList<Object>();
		StringBuilder buf = new StringBuilder();
		boolean inVar = false;
		for (char ch : chs) {
			if (ch == '{') {
				if (buf.length() > 0) {
					list.add(buf.toString());
					buf.setLength(0);
				}
				inVar = true;
			} else if (ch == '}') {
				if (inVar) {
					String var = buf.toString().trim();
					if (var.length() > 0) {
						list.add(new Var(var));
					}
					buf.setLength(0);
					inVar = false;
				} else {
					buf.append(ch);
				}
			} else {
				buf.append(ch);
			}
		}
		if (buf.length() > 0) {
			list.add(buf.toString());
		}
		return list;
	}

	/**
	 * With db_table and the arguments ("root","FI","t_bd_period"), this returns "FI.t_bd_period";
	 * the user value is ignored because that template has no {user}.
	 */
	String genCrossDBTable(String user, String database, String table){
		Map<String, String> varSupplierMap = new HashMap<>();
		varSupplierMap.put(var_user,user);
		varSupplierMap.put(var_database,database);
		varSupplierMap.put(var_table,table);

		StringBuilder s  = new StringBuilder(bufLength);
		for(Object seg : compiledSegs){
			if(seg instanceof Var){
				((Var)seg).setSupplier(varSupplierMap);
			}
			s.append(seg);
		}
		if(bufLength<s.length())
			bufLength = s.length();
		return s.toString();
	}

	public static void main(String[] args){
		// Produces "aaaFI.t_bd_periodbbbroot"; the result is discarded.
		CrossDBPattern p = new CrossDBPattern("aaa{database}.{table}bbb{user}");
		p.genCrossDBTable("root","FI","t_bd_period");
	}

}
