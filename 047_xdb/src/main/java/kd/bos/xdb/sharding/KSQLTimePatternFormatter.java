/*
 * Recognises KSQL time literals and parses the quoted part into a java.util.Date. The pattern
 * match runs once in the constructor, and the stored matcher's groups are reused by the getter.
 * Literals that do not match give null rather than an error.
 */
package kd.bos.xdb.sharding;

import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.xdb.util.DateUtil;

/**
 * Reads KSQL time literals such as {ts'2020-01-31 10:00:00'}, {d'2020-01-31'} and {t'10:00:00'}.
 */
public final class KSQLTimePatternFormatter {
	/**
	 * The whole string must be the literal, with optional surrounding whitespace. The prefix is
	 * case-insensitive, and the quoted text cannot contain a quote.
	 */
	private static final Pattern PATTERN = Pattern.compile("^\\s*\\{\\s*(ts|d|t)\\s*'([^']*)'\\s*}\\s*$",
			Pattern.CASE_INSENSITIVE);
	private final Matcher m;
	private final boolean matched;

	public KSQLTimePatternFormatter(String value) {
		this.m = PATTERN.matcher(value);
		this.matched = m.matches();
	}

	public boolean isKSQLTimePattern() {
		return matched;
	}

	public Date getKSQLTimePatternToDate() {
		if (!matched) {
			return null;
		}
		String type = m.group(1).toLowerCase();
		String v = m.group(2).trim();
		String pattern;
		if ("d".equals(type)) {
			pattern = "yyyy-MM-dd";
		} else if ("t".equals(type)) {
			pattern = "HH:mm:ss";
		} else {
			// A ts literal picks its format by length: over 19 characters includes milliseconds,
			// over 10 includes time, and anything shorter is date only.
			pattern = v.length() > 19 ? "yyyy-MM-dd HH:mm:ss.SSS" : v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		}
		try {
			return DateUtil.getDateFormat(pattern).parse(v);
		} catch (ParseException e) {
			// Parse failures become unchecked, with the offending text in the message.
			throw new IllegalArgumentException("Bad KSQL time: " + v, e);
		}
	}
}
