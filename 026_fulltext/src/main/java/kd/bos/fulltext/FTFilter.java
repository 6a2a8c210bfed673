/*
 * Builds a tree of comparison conditions and flattens it into an expression with parameters. Each
 * filter holds one property, one operator and one value, plus an ordered list of and/or links to
 * other filters. toExp writes its own condition with a ? placeholder and then recurses into each
 * linked filter, so the placeholders and the collected values stay in the same order.
 */
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 构造查询表达式
 * 
 *
 */
public class FTFilter {
	/**
	 * 静态内部类
	 * 
	 */
	private static class FTFilterNest {
		/**
		 * The joining word, "and" or "or", written before the linked filter's expression.
		 */
		private String nestRw;
		private FTFilter filter;

		FTFilterNest(String nestRw, FTFilter filter) {
			this.nestRw = nestRw;
			this.filter = filter;
		}

		@Override
		public String toString() {
			return nestRw + filter;
		}
	}

	private String property;
	private FTCompare cp;
	private FTValue value;
	private List<FTFilterNest> nests = new ArrayList<FTFilterNest>();

	/**
	 * 创建一个比较因子
	 * 
	 * @param property
	 * @param cp
	 * @param value
	 */
	public FTFilter(String property, FTCompare cp, FTValue value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/**
	 * 多因子添加and
	 * 
	 * @param f
	 * @return
	 */
	public FTFilter and(FTFilter f) {
		return add("and", f);
	}

	/**
	 * 多因子添加or
	 * 
	 * @param f
	 * @return
	 */
	public FTFilter or(FTFilter f) {
		return add("or", f);
	}

	/**
	 * Appends the link to this filter instead of creating a new one and returns this, so calls
	 * chain: a.and(b).or(c) links both b and c to a.
	 */
	private FTFilter add(String nestRw, FTFilter f) {
		nests.add(new FTFilterNest(nestRw, f));
		return this;
	}

	/**
	 * 转化为表达式
	 * 
	 * @return
	 */
	public FTFilterExp toExp() {
		List<FTValue> list = new ArrayList<FTValue>();
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp).append(' ').append('?');
		list.add(value);
		if (!nests.isEmpty()) {
			for (FTFilterNest nest : nests) {
				// Each link wraps everything written so far in one more pair of parentheses, so
				// a.and(b).or(c) renders as ((a and b) or c). For example, "name like ?" linked by
				// and to "number like ?" becomes "(name like ? and number like ?)".
				sb.insert(0, '(');
				FTFilterExp exp = nest.filter.toExp();
				sb.append(' ').append(nest.nestRw).append(' ').append(exp.getExp());
				list.addAll(Arrays.asList(exp.getValues()));
				sb.append(')');
			}
		}

		return new FTFilterExp(sb.toString(), list.toArray(new FTValue[list.size()]));
	}

	/**
	 * 查询字段名称
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * 比较关系
	 */
	public FTCompare getCp() {
		return cp;
	}

	/**
	 * 比较值
	 */
	public FTValue getValue() {
		return value;
	}

	/**
	 * 嵌套的子单元
	 */
	public List<FTFilterNest> getNests() {
		return nests;
	}

	@Override
	public String toString() {
		return toExp().toString();
	}

	public static void main(String[] args) {
		FTFilter f1 = new FTFilter("name", FTCompare.LIKE, FTValue.pinyin("abc", "bcd"));
		FTFilter f2 = new FTFilter("number", FTCompare.LIKE, FTValue.pinyin("abc"));
		FTFilter f3 = new FTFilter("title", FTCompare.LIKE, FTValue.pinyin("abc"));
		f1.and(f2.or(f3));
	}

}
