/*
 * Accumulates, for one named audit item, the call count, the total elapsed milliseconds and the
 * largest single elapsed time, and compares them with a CostThreshold. Timings arrive through the
 * callback returned by cost, which measures wall-clock time from its creation, or through
 * costDirect, which overwrites the totals; both then run checkCost. When detail logging is on,
 * checkCost groups calls by a hash of the current stack and keeps per-stack counts, short samples
 * and full stacks in TreeMaps guarded by a non-blocking flag. getWarnning turns exceeded limits
 * and the most frequent stacks into a message; items set to warn immediately report it at once and
 * may throw OverCostException.
 */
package kd.bos.audit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bundle.Resources;
import kd.bos.util.DisCardUtil;

public class CostItem implements Serializable {

	private static final long serialVersionUID = 7537492392512314687L;

	/**
	 * Matches "name=times,costs,maxCost,warn,throw"; for example "sql=10,500,100,true,false" gives
	 * limits 10, 500 and 100 with immediate warning on and throwing off.
	 */
	private static Pattern p = Pattern.compile("(.+)\\=(-?\\d+)\\,(-?\\d+)\\,(-?\\d+),(.+),(.+)");

	private String name;

	private int times = 0;

	private long costs = 0;

	private long maxCost = 0;

	// 日志超出次数参数
	private int outTimes = Integer.parseInt(System.getProperty("audit.out.times", "1"));
	// 日志参数出现的top
	private int outTop = Integer.parseInt(System.getProperty("audit.out.topsize", "10"));
	// 日志堆栈抽样的深度
	private int simpleTop = Integer.parseInt(System.getProperty("audit.out.simpletopsize","5"));
	// 辅助统计的一个map 记录超出的次数
	private TreeMap<String, Integer> countMap = new TreeMap<>();
	// 保存输出的参数内容
	private TreeMap<String, String> outParamsMap = new TreeMap<>();
	// 保存输出的堆栈信息
	private TreeMap<String, String> outStackMsgMap = new TreeMap<>();

	private CostThreshold ct;
	/**
	 * Guards the three sample maps; a second holder fails rather than waits, see requireLock.
	 */
	private AtomicBoolean locking = new AtomicBoolean();
	/**
	 * Set once the immediate warning fires, so an instance reports it at most once.
	 */
	private boolean warnedImmediately = false;
	private static final String BOS_APM = "bos-apm";

	public CostItem(String name, CostThreshold ct) {
		this.name = name;
		this.ct = ct;
	}

	/**
	 * Builds an item with zeroed counters; a non-matching string raises IllegalArgumentException
	 * with the input appended, and digits too large for int or long raise NumberFormatException.
	 */
	public static CostItem of(String s) {
		Matcher m = p.matcher(s);
		if (m.matches()) {
			String name = m.group(1);
			int times = Integer.parseInt(m.group(2).trim());
			long costs = Long.parseLong(m.group(3).trim());
			long maxCost = Long.parseLong(m.group(4).trim());
			boolean warnningImmediately = Boolean.parseBoolean(m.group(5).trim());
			boolean throwException = Boolean.parseBoolean(m.group(6).trim());
			return new CostItem(name, new CostThreshold(times, costs, maxCost, warnningImmediately, throwException));
		}
		throw new IllegalArgumentException(Resources.getString(BOS_APM, "CostItem_0", null) + s);
	}
	// 统计方式规则实现，累加times,costs，并比较maxCost，检查CostInfo的情况
	Auditable cost(Object... params) {
		// 单简记录自身的耗时时间
		long ts = System.currentTimeMillis();
		// 回调方法返回耗时
		return () -> cost(System.currentTimeMillis() - ts, params);
	}

	/**
	 * Adds one call of ts milliseconds: after calls of 30 and 50 ms, times is 2, costs 80 and
	 * maxCost 50.
	 */
	private void cost(long ts, Object... params) {
		times++;
		costs += ts;
		if (maxCost < ts) {
			maxCost = ts;
		}
		checkCost(true, params);
	}

	/**
	 * Replaces the counters with totals computed elsewhere, and passes false so throwTrace never
	 * logs this item's cost itself.
	 */
	void costDirect(int times, long costs, long maxCost, Object... params) {
		this.times = times;
		this.costs = costs;
		this.maxCost = maxCost;
		checkCost(false, params);
	}

	/**
	 * requireLock sits outside the try, so a busy flag's RuntimeException reaches the caller,
	 * while failures inside are discarded and the flag is always released.
	 */
	private void checkCost(boolean logCostSelf, Object... params) {
		if (Audit.isLogDetail()) {
			requireLock();
			try {
				StackTraceElement[] stes = Thread.currentThread().getStackTrace();
				// Calls from the same frames share one key; different stacks can collide on this
				// hash and share a sample.
				String hash = String.valueOf(Arrays.hashCode(stes));
				Integer count = countMap.get(hash);
				if (count == null) {
					count = 1;
				} else {
					count++;
				}
				countMap.put(hash, count);
				// With the default outTimes of 1 every stack is sampled from its first call, and
				// later calls overwrite that key's samples.
				if(count >= this.outTimes) {
					// 记录堆栈
					int len = stes.length;
					int simpleCount = 0;
					StringBuilder stackMsg = new StringBuilder();
					StringBuilder param = new StringBuilder();
					// Skips the first five frames and writes the rest as class.method:line; only
					// the first simpleTop of them also go into the short sample.
					for(int startIndex = 5;startIndex < len;startIndex++) {
						String stack = stes[startIndex].toString();
						int p = stack.lastIndexOf('(');
						if(p!=-1) {
							stack = stack.substring(0, p) + ':' + stes[startIndex].getLineNumber();
						}
						if(simpleCount < this.simpleTop) {
							param.append('\t').append(stack).append('\n');
							simpleCount++;
						}
						stackMsg.append('\t').append(stack).append('\n');
					}
					// 记录参数
					param.append("\n\t").append(parameter2String(params).replace('\n', ' ').replace('\r', ' '));
					outParamsMap.put(hash, param.toString());
					outStackMsgMap.put(hash, stackMsg.toString());
				}
			} catch (Exception e) {
				DisCardUtil.discard();
			} finally {
				releaseLock();
			}
		}
		// In exception mode an item that warns immediately reports, and throws if so configured, at
		// the first call over a threshold; the request's end leaves it out.
		if (ct.isWarnningImmediately() && !Audit.isShowMessageInsteadException() && !warnedImmediately) {
			Optional<WarnningInfo> warnning = getWarnning();
			if (warnning.isPresent()) {
				// Set before throwTrace, which may throw, so later calls do not report again.
				warnedImmediately = true;
				throwTrace(warnning.get().getMsg(), logCostSelf);
			}
		}
	}

	/**
	 * With throwing on, logs this item's cost only if the report did not include it; the trace id
	 * is read while building the message, before the finally block resets the Audit context.
	 */
	private void throwTrace(String msg, boolean logCostSelf) {
		boolean costItemReported = AuditLogger.report(this, msg);
		if (ct.isThrowException()) {
			if (!costItemReported) {
				if (logCostSelf && Audit.isLogCost()) {
					Audit.logCost(this);
				}
			}
			try {
				throw new OverCostException("[traceId=" +
			            Audit.get().getTraceId() +
			            ']' +
			            msg);
			} finally {
				// throw后重置Audit上下文
				Audit.reset();
			}
		}
	}

	public String getName() {
		return this.name;
	}

	public int getTimes() {
		return this.times;
	}

	public long getCosts() {
		return this.costs;
	}

	public long getMaxCost() {
		return this.maxCost;
	}

	public CostThreshold getCostThreshold() {
		return this.ct;
	}

	@Override
	public String toString() {
		return "{name: " + this.name + ", times: " + this.times + ", costs: " + this.costs + ", maxCost: " + this.maxCost + "}";
	}

	/**
	 * Right-aligns the name in 25 columns: a 10-character name gets 15 leading spaces, names of 25
	 * or more get none.
	 */
	public String toSimpleString() {
		int N = 25;
		StringBuilder sb = new StringBuilder(N);
		int n = N - name.length();
		for (int i = 0; i < n; i++) {
			sb.append(' ');
		}
		sb.append(name);
		sb.append(" times=").append(times).append(", costs=").append(costs).append(", maxCost=").append(maxCost).append(", params=")
				.append(getDetail());
		return sb.toString();
	}

	/**
	 * Joins the samples in key order as a list string, cut to 80 characters plus "..." once it
	 * passes 83.
	 */
	public String getDetail() {
		if (outParamsMap.isEmpty()) {
			return "";
		} else {
			int LEN = 80;
			requireLock();
			List<String> paramList = new ArrayList<>(outParamsMap.size());
			for (Map.Entry<String, String> entry : outParamsMap.entrySet()) {
				paramList.add(entry.getValue());
			}
			String ps = paramList.toString();
			releaseLock();

			if (ps.length() > LEN + 3) {
				ps = ps.substring(0, LEN) + "...";
			}
			return ps;
		}
	}

	/**
	 * Expands top-level arrays element by element; null prints "null", a null array gives "", and
	 * text past Audit.getLogMaxSize is cut with "..." appended.
	 */
	String parameter2String(Object... params) {
		if (params != null) {
			StringBuilder sb = new StringBuilder(64);
			int n = params.length;
			for (int j = 0; j < n; j++) {
				Object p = params[j];
				if (j > 0) {
					sb.append(',');
				}
				if (p != null && p.getClass().isArray()) {
					paramAppend(p, sb);
				} else {
					sb.append(p);
				}
			}
			if (sb.length() > Audit.getLogMaxSize()) {
				sb.setLength(Audit.getLogMaxSize());
				sb.append("...");
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * A nested array is printed as a one-element list, so only the outer level is expanded.
	 */
	private void paramAppend(Object p, StringBuilder sb) {
		int m = Array.getLength(p);
		for (int k = 0; k < m; k++) {
			if (k > 0) {
				sb.append(',');
			}
			Object q = Array.get(p, k);
			if (q != null && q.getClass().isArray()) {
				sb.append(Collections.singletonList(q));
			} else {
				sb.append(q);
			}
		}
	}

	/**
	 * Returns empty when no limit is exceeded; getWarnnigInfo removes the entries it reads from
	 * countMap, so a second call reports fewer samples.
	 */
	Optional<WarnningInfo> getWarnning() {
		List<String> warnnings = fireWarnning();
		if (!warnnings.isEmpty()) {

			// 首先记录超阈值的概要信息
			StringBuilder sb = new StringBuilder();
			sb.append(AuditDesc.getCostItemNameDesc(this.name)).append(',');
			for (String s : warnnings) {
				sb.append(s).append(',');
			}
			WarnningInfo warnningInfo = new WarnningInfo(sb.toString());
			// 如果有具体抽样信息
			if (!countMap.isEmpty()) {
				sb.append(Resources.getString(BOS_APM, "CostItem_2", null));
				sb.append(Resources.getString(BOS_APM, "CostItem_10", null).replace("{{outTimes}}", String.valueOf(this.outTimes)).replace("{{outTop}}", String.valueOf(this.outTop)));
				warnningInfo = getWarnnigInfo(sb);
			}
			return Optional.of(warnningInfo);
		}
		return Optional.empty();
	}

	/**
	 * Takes up to outTop keys by falling count, ties going to the first key in TreeMap order:
	 * counts {a:3, b:1, c:2} with outTop 2 yield a, then c.
	 */
	private WarnningInfo getWarnnigInfo(StringBuilder sb) {
		WarnningInfo warnInfo = new WarnningInfo("");
		if (!countMap.isEmpty()) {
			int top = countMap.size() > this.outTop ? this.outTop : countMap.size();
			for (int i = 0; i < top; i++) {
				int maxCount = 0;
				String maxKey = null;
				for (Map.Entry<String, Integer> p : countMap.entrySet()) {
					int count = p.getValue();
					if (count > maxCount) {
						maxCount = count;
						maxKey = p.getKey();
					}
				}
				// 抽取入参次数超过规定范围的
				if (maxCount >= this.outTimes) {
					sb.append("\n\t");
					StringBuilder tempSb = new StringBuilder();
					tempSb.append(Resources.getString(BOS_APM, "CostItem_3", null)).append(maxCount).append(Resources.getString(BOS_APM, "CostItem_4", null));
					String param = outParamsMap.get(maxKey);
					if (param != null) {
						tempSb.append(param);
					}
					sb.append(tempSb);
					String stackMsg = outStackMsgMap.get(maxKey);
					if (stackMsg != null) {
						tempSb.insert(0, "\n");
						tempSb.append("\n").append(stackMsg);
						warnInfo.addTopStackMsg(tempSb.toString());
					}
				}
				countMap.remove(maxKey);
			}
		}
		warnInfo.setMsg(sb.toString());
		return warnInfo;

	}

	/**
	 * Each check runs only for a positive limit and needs a strict excess: a times limit of 10
	 * warns at 11 calls, not 10.
	 */
	private List<String> fireWarnning() {
		List<String> ret = new ArrayList<>(3);
		if (ct.withTimes() && times > ct.getTimes()) {
			ret.add(Resources.getString(BOS_APM, "CostItem_5", null) + times + ">" + ct.getTimes() + ")");
		}
		if (ct.withCosts() && costs > ct.getCosts()) {
			ret.add(Resources.getString(BOS_APM, "CostItem_6", null) + costs + ">" + ct.getCosts() + "ms)");
		}
		if (ct.withMaxCost() && maxCost > ct.getMaxCost()) {
			ret.add(Resources.getString(BOS_APM, "CostItem_7", null) + maxCost + ">" + ct.getMaxCost() + "ms)");
		}
		return ret;
	}

	CostItem copy() {
		return new CostItem(name, ct);
	}

	boolean hasCost() {
		return times > 0 || costs > 0 || maxCost > 0;
	}

	/**
	 * The flag is set while writing, so it is serialized as set; readObject therefore installs a
	 * fresh cleared one, and its field order must match this one.
	 */
	private void writeObject(ObjectOutputStream os) throws IOException {
		requireLock();
		try {
			os.defaultWriteObject();
			os.writeUTF(name);
			os.writeInt(times);
			os.writeLong(costs);
			os.writeLong(maxCost);
			os.writeObject(countMap);
			os.writeObject(outParamsMap);
			os.writeObject(outStackMsgMap);
			os.writeObject(ct);
		} finally {
			releaseLock();
		}
	}

	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		this.name = is.readUTF();
		this.times = is.readInt();
		this.costs = is.readLong();
		this.maxCost = is.readLong();
		this.countMap = (TreeMap<String, Integer>) is.readObject();
		this.outParamsMap = (TreeMap<String, String>) is.readObject();
		this.outStackMsgMap = (TreeMap<String, String>) is.readObject();
		this.ct = (CostThreshold) is.readObject();
		this.locking = new AtomicBoolean();
	}

	/**
	 * Fails fast: a set flag is logged with the thread name and raises RuntimeException; each
	 * success must be paired with releaseLock.
	 */
	private void requireLock() {
		if (!locking.compareAndSet(false, true)) {
			String message = Audit.getAudit_log_key() + Resources.getString(BOS_APM, "CostItem_8", null) + Thread.currentThread().getName()
					+ Resources.getString(BOS_APM, "CostItem_9", null);
			AuditLogger.log(message);
			throw new RuntimeException(message);
		}
	}

	private void releaseLock() {
		locking.set(false);
	}
}
