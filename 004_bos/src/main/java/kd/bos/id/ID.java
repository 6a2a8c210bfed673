package kd.bos.id;

import java.util.Date;

public interface ID {

	static long genLongId() {
		return IDService.get().genLongId();
	}

	static long[] genLongIds(int count) {
		return IDService.get().genLongIds(count);
	}

	static String genStringId() {
		// String IDs use Base39, so they differ from longTo36Radix output and can only be decoded
		// with toLongId.
		return Base39Coder.toString(genLongId());
	}

	static String[] genStringIds(int count) {
		final long[] lids = genLongIds(count);
		final String[] sids = new String[count];
		// Assumes genLongIds returns at least count values.
		for (int i = 0; i < count; i++) {
			sids[i] = Base39Coder.toString(lids[i]);
		}
		return sids;
	}

	static String toStringId(long id) {
		return Base39Coder.toString(id);
	}

	static long toLongId(String id) {
		return Base39Coder.toLong(id);
	}

	static Date getCreateTime(long id) {
		return IDService.get().getCreateTime(id);
	}

	static Date getCreateTime(String id) {
		// Expects a Base39 string. A Base36 string decodes to a different number.
		return IDService.get().getCreateTime(Base39Coder.toLong(id));
	}

	/**
	 * 通过日期返回当天的所有ID的范围
	 */
	static IDRange getIDRangeOfDay(Date date) {
		return IDService.get().getIDRangeOfDay(date);
	}

	/**
	 * <span style="color:brown;font-weight:bold;">与 {@link #longFrom36Radix(String)} 对应。</span>
	 * <p>
	 * 
	 * 把 long 型的 ID 转换为 36 进制表示字符串。 同一个ID的字符, 使用 {@link #longFrom36Radix(String)} 可转换为原ID。
	 * 
	 * @param id 原 long 型 ID
	 * @return ID的36进制字符串形式
	 */
	static String longTo36Radix(long id) {
		// Base36 form, which cannot be used in place of toStringId.
		return Base36Coder.toString(id);
	}

	/**
	 * <span style="color:brown;font-weight:bold;">与 {@link #longTo36Radix(long)} 对应。</span>
	 * <p>
	 * 
	 * 把 36 进制表示字符串转换为 long 型的 ID 。
	 * 
	 * @param idOf36Radix 对应ID的36进制字符串形式
	 * @return 原 long 型 ID
	 */
	static long longFrom36Radix(String idOf36Radix) {
		return Base36Coder.toLong(idOf36Radix);
	}
}
