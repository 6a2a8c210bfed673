/*
 * Keeps per-thread distributed-transaction settings in one map held by a ThreadLocal, so code on
 * the same thread can read what an earlier caller set without passing it along. Each accessor
 * reads or writes one fixed key in that map, and values set on one thread are not visible on
 * another. remove() drops the whole map, and the next access on that thread starts from a fresh
 * empty one.
 */
package kd.bos.kdtx.common.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DtxContext {

	/**
	 * withInitial means get() never returns null: the first access on a thread creates an empty
	 * HashMap, which needs no locking because the ThreadLocal hands it only to that thread.
	 */
	private static ThreadLocal<Map<String, Object>> threadLocal = ThreadLocal.withInitial(HashMap::new);

	private static final String TX_CODE = "tx_code";

	private static final String TX_TYPE = "tx_type";

	private static final String BRANCH_CODE = "branch_code";

	// 业务类型
	private static final String BUSINESS_TYPE = "business_type";

	// 业务id列表
	private static final String BUSINESS_IDS = "business_ids";

	private static final String ASYNC_COMMIT = "asyncCommit";
	private static final String ASYNC_ROLLBACK = "asyncRollback";

	public static String getBusinessType() {
		return (String) threadLocal.get().get(BUSINESS_TYPE);
	}

	/**
	 * The unchecked cast holds because only setBusinessIds writes this key; the same list object
	 * that was set comes back, not a copy.
	 */
	public static List<String> getBusinessIds() {
		return (List<String>) threadLocal.get().get(BUSINESS_IDS);
	}

	public static void setBusinessType(String businessType) {
		threadLocal.get().put(BUSINESS_TYPE, businessType);
	}

	public static void setBusinessIds(List<String> businessIds) {
		threadLocal.get().put(BUSINESS_IDS, businessIds);
	}

	public static String getTxCode() {
		return (String) threadLocal.get().get(TX_CODE);
	}

	public static void setTxCode(String code) {
		threadLocal.get().put(TX_CODE, code);
	}
	
	public static String getTxType() {
		return (String) threadLocal.get().get(TX_TYPE);
	}

	public static void setTxType(String code) {
		threadLocal.get().put(TX_TYPE, code);
	}

	public static String getBranchCode() {
		return (String) threadLocal.get().get(BRANCH_CODE);
	}

	public static void setBranchCode(String code) {
		threadLocal.get().put(BRANCH_CODE, code);
	}

	public static void setAsyncCommit(boolean asyncCommit) {
		threadLocal.get().put(ASYNC_COMMIT, asyncCommit);
	}

	/**
	 * An unset key reads as false rather than null, so a thread that never called setAsyncCommit
	 * sees false.
	 */
	public static boolean getAsyncCommit() {
		Object value = threadLocal.get().get(ASYNC_COMMIT);
		return value != null ? (boolean) value : false;
	}

	public static void setAsyncRollback(boolean asyncRollback) {
		threadLocal.get().put(ASYNC_ROLLBACK, asyncRollback);
	}

	public static boolean getAsyncRollback() {
		Object value = threadLocal.get().get(ASYNC_ROLLBACK);
		return value != null ? (boolean) value : false;
	}

	/**
	 * Clears every key at once; on pooled threads, skipping this leaves one task's values in place
	 * for the next task on that thread.
	 */
	public static void remove() {
		threadLocal.remove();
	}

}
