/*
 * Contract for creating long IDs, mapping an ID back to its creation time and a day's ID range;
 * get() returns the local instance from IDServiceLookup.
 */
package kd.bos.id;

import java.util.Date;

public interface IDService {

	static IDService get() {
		return IDServiceLookup.localService();
	}

	String getStatus();

	/*
	 * long 型 ID生成
	 */

	long genLongId();

	long[] genLongIds(int count);

	Date getCreateTime(long id);
	
	/**
	 * 通过日期返回当天的所有ID的范围
	 */
	IDRange getIDRangeOfDay(Date date);

	/**
	 * 新业务不要使用
	 */
	@Deprecated
	default long genLongId(String tenantId, String tablename) {
		// Tenant and table are ignored; this just calls the plain generator.
		return genLongId();
	}

	/**
	 * 新业务不要使用
	 */
	@Deprecated
	default long[] genLongIds(String tenantId, String tablename, int count) {
		return genLongIds(count);
	}

	/*
	 * int 型 ID生成，新业务不要使用
	 */

	@Deprecated
	int genIntId(String tenantId, String tablename);

	@Deprecated
	int[] genIntIds(String tenantId, String tablename, int count);
}
