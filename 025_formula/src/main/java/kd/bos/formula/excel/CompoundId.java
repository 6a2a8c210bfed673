/*
 * Represents a dotted identifier such as [a].b as an ordered list of name parts plus the full
 * dotted text. Each part keeps its name with surrounding brackets removed. The full text is built
 * from the names exactly as passed, so brackets stay in it. Evaluation looks up the whole full
 * text in the context rather than walking the parts. Visitors see only this node, because it has
 * no children.
 */
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 复合标识符，各部分以"."连接，方括号包裹的部分会去掉方括号
 */
public class CompoundId extends ExprBase {
	private ArrayList<NamePart> names = new ArrayList<NamePart>();
	private String fullName;

	public CompoundId(String name, boolean isKey) {
		fullName = name;

		names.add(new NamePart(name, isKey));
	}

	public CompoundId(String name) {
		this(name, false);
	}

	public void append(String name, boolean isKey) {
		names.add(new NamePart(name, isKey));
		fullName = fullName + "." + name;
	}

	public void append(String name) {
		names.add(new NamePart(name, false));
		fullName = fullName + "." + name;
	}

	public String[] toStringArray() {
		String[] ret = new String[names.size()];
		int i = 0;
		Iterator<NamePart> iter = names.iterator();
		while (iter.hasNext()) {
			NamePart np = iter.next();
			ret[i++] = np.name;
		}

		return ret;
	}

	private static class NamePart {
		private String name;
		private boolean isKey;

		protected NamePart(String name, boolean isKey) {
			// Drops the first and last characters whenever the name starts with "[", so "[qty]" is
			// stored as "qty". A null name fails here with NullPointerException.
			if (name.startsWith("[")) {
				this.name = name.substring(1, name.length() - 1);
			} else {
				this.name = name;
			}

			this.isKey = isKey;
		}

	}

	// 用于clone
	private CompoundId() {
	}

	@Override
	public Object clone() {
		CompoundId cloned = new CompoundId();

		Iterator<NamePart> iter = names.iterator();
		while (iter.hasNext()) {
			NamePart np = iter.next();
			// The clone shares the same NamePart objects but gets its own list, so later appends
			// to either copy do not affect the other.
			cloned.names.add(np);
		}
		cloned.fullName = fullName;

		return cloned;
	}

	public String toString() {
		return fullName;
	}

	/**
	 * Rebuilds the first end parts, each wrapped in brackets and joined by dots. With parts a, b,
	 * c and end 2 the result is "[a].[b]", and end 0 gives "". An end larger than the part count
	 * throws IndexOutOfBoundsException.
	 */
	public String toString(int end) {
		StringBuilder str = new StringBuilder();
		boolean isFollow = false;
		for (int i = 0; i < end; i++) {
			NamePart np = names.get(i);
			if (isFollow) {
				str.append(".");
			}

			isFollow = true;

			str.append("[").append(np.name).append("]");
		}
		return str.toString();
	}

	public Object execute(ExecuteContext context) {
		return context.getValue(fullName);
	}

	public void accept(Visitor vistor) {
		vistor.visit(this);
	}
}
