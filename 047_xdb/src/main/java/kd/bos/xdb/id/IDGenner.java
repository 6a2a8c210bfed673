package kd.bos.xdb.id;

import java.util.Date;

/**
 * The platform's id generator as XDB uses it.
 */
public interface IDGenner {
	long id();

	Date getCreateTime(long id);

	Date getCreateTime(String id);

	String stringId36();

	String stringId39();
}
