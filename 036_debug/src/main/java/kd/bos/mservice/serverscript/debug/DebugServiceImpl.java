/*
 * Provides a script debugging service where every call names a session by debugId and is carried
 * out by the DebugManager registered for that id. start gathers breakpoints and watch expressions
 * into a DebugStartParameter, waits for the manager, applies the settings and launches the run.
 * Stepping, evaluation and inspection calls go to the manager's DebugExecutor, and the breakpoint
 * and watch editors change the manager's own settings. Calls routed through execute return a
 * failed, not-running result when no manager exists for the id, while getDefinedClasses and
 * getLogMessages throw instead.
 */
package kd.bos.mservice.serverscript.debug;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.script.ScriptClassInfo;
import kd.bos.script.ScriptInfo;
import kd.bos.script.debug.DebugCache;
import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.jsengine.objects.LogMessage;
import kd.bos.util.resource.Resources;

public class DebugServiceImpl implements DebugService {

	@FunctionalInterface
	private interface CMD {
		public DebugResult execute(DebugManager dm);
	}

	/**
	 * Marks the session as absent: success and running are both false, and only the debugId is
	 * filled in.
	 */
	private DebugResult createNoDebugResult(String debugId) {
		DebugResult result = new DebugResult();
		result.setDebugId(debugId);
		result.setSuccess(false);
		result.setRunning(false);
		return result;
	}

	/**
	 * Looks the manager up without waiting, unlike start, so cmd runs only when a manager is
	 * registered and no lambda here ever receives a null manager.
	 */
	private DebugResult execute(String debugId, CMD cmd) {
		DebugManager dm = DebugManager.getDebugManager(debugId);
		if (dm == null)
			return createNoDebugResult(debugId);
		return cmd.execute(dm);
	}

	/**
	 * 启动脚本到断点处
	 * 
	 * @param debugId
	 *            唯一的会话id，一次调试使用一个会话id
	 * @param scriptBreakPointMap
	 *            各脚本的断点信息，key为脚本的name字段， value为对应脚本的断点，1为首行
	 * @param scriptWatchArray
	 *            监视表达式，格式为 脚本name&表达式
	 */
	public DebugResult start(String debugId, Map<String, int[]> scriptBreakPointMap, String[] scriptWatchArray) {
		DebugStartParameter dsp = new DebugStartParameter();
		// scriptBreakPointMap is read without a null check, so callers must pass a map, even an
		// empty one.
		for (Entry<String, int[]> entry : scriptBreakPointMap.entrySet()) {
			dsp.setBreakPoints(entry.getKey(), entry.getValue());
		}
		// Watches are optional: a null or empty array simply adds none.
		if (scriptWatchArray != null && scriptWatchArray.length > 0) {
			for (int i = 0; i < scriptWatchArray.length; i++) {
				// Entries without '&' are skipped silently.
				if (scriptWatchArray[i].indexOf('&') != -1) {
					// The limit of 2 splits only at the first '&', so "calc&a&&b" gives script
					// "calc" and expression "a&&b".
					dsp.addWatch(scriptWatchArray[i].split("&", 2)[0], scriptWatchArray[i].split("&", 2)[1]);
				}
			}
		}
		return start(debugId, dsp);
	}

	/**
	 * 启动
	 */
	public DebugResult start(String debugId, DebugStartParameter dsp) {
		try {
			// Uses waitForDebugManager rather than getDebugManager, so start does not take the
			// no-session path the other commands use.
			DebugManager debugManager = DebugManager.waitForDebugManager(debugId);
			if (debugManager.isStarted()) {
				// A second start on the same debugId is rejected here; the catch below rewraps
				// this exception too.
				throw new IllegalArgumentException(Resources.getString("调试已经启动过，不能重复启动。", "DebugServiceImpl_0", "mservice-serverscript"));
			}

			for (Entry<String, int[]> entry : dsp.getBreakPointMap().entrySet()) {
				debugManager.setBreakPoint(entry.getKey(), entry.getValue());
			}
			for (Entry<String, String[]> entry : dsp.getWatchMap().entrySet()) {
				String scriptNumber = entry.getKey();
				for (String exp : entry.getValue()) {
					debugManager.addWatch(scriptNumber, exp);
				}
			}
			// All breakpoints, watches and the skip flag are applied before startupThenGet, so
			// they are already in place when the run begins.
			debugManager.skipAllBreakpoints(dsp.isSkipAllBreakPoint());
			return debugManager.startupThenGet();
		} catch (Exception e) {
			// Every failure, including the repeat-start rejection, reaches the caller as a
			// RuntimeException whose message is prefixed with "debug start failed:".
			throw new RuntimeException("debug start failed:" + e.getMessage(), e);
		}
	}

	/**
	 * 继续执行脚本
	 */
	public DebugResult resume(String debugId) {
		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().resume();
		});
	}

	/**
	 * 结束
	 */
	public DebugResult stop(String debugId) {
		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().stop();
		});
	}

	/**
	 * 进入
	 */
	public DebugResult stepInto(String debugId) {
		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().stepInto();
		});
	}

	/**
	 * 步过
	 */
	public DebugResult stepOver(String debugId) {
		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().stepOver();
		});
	}

	/**
	 * 跳出
	 */
	public DebugResult stepOut(String debugId) {
		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().stepOut();
		});
	}

	/**
	 * 运行到指定的行
	 */
	public DebugResult runToLine(String debugId, int line) {
		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().runToLine(line);
		});
	}

	/**
	 * 获取变量监视中的各个变量及值
	 */
	public DebugResult getWatches(String debugId) {
		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().getWatches();
		});
	}

	/**
	 * 获取当前断点位置的各个变量
	 */
	public DebugResult getVariables(String debugId) {
		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().getVariables();
		});
	}

	/**
	 * 更新断点信息，如果已经存在该脚本断点信息则直接替换旧的断点信息
	 */
	public void updateBreakPoint(String debugId, Map<String, int[]> scriptBreakPointMap) {
		// Merges: only scripts named in the map get new lines, and scripts not in the map keep
		// their breakpoints.
		execute(debugId, (DebugManager dm) -> {
			for (Entry<String, int[]> entry : scriptBreakPointMap.entrySet()) {
				dm.setBreakPoint(entry.getKey(), entry.getValue());
			}
			return null;
		});
	}

	/**
	 * 更新脚本缓存。
	 */
	public void updateScriptInfo(String debugId, ScriptInfo... scriptInfos) {
		execute(debugId, (DebugManager dm) -> {
			// The cache is fetched by debugId through the static accessor, and each script's view
			// cache is cleared by its name.
			DebugCache cache = DebugManager.getDebugCache(debugId);
			for (ScriptInfo scriptInfo : scriptInfos) {
				cache.clearViewCache(scriptInfo.getName());
			}
			return null;
		});
	}

	/**
	 * 更新断点信息，清除原有断点信息设置新的断点
	 */
	public void updateAllBreakPoint(String debugId, Map<String, int[]> scriptBreakPointMap) {
		execute(debugId, (DebugManager dm) -> {
			// Clearing first means any script missing from the map ends up with no breakpoints,
			// unlike updateBreakPoint.
			dm.clearAllBreakPoints();
			for (Entry<String, int[]> entry : scriptBreakPointMap.entrySet()) {
				dm.setBreakPoint(entry.getKey(), entry.getValue());
			}
			return null;
		});
	}

	/**
	 * 添加断点到该脚本
	 * 
	 * @param scriptName
	 *            脚本name字段
	 * @param breakPointLines
	 *            断点行，1为首行
	 */
	public void addBreakPoint(String debugId, String scriptName, int[] breakPointLines) {
		execute(debugId, (DebugManager dm) -> {
			dm.addBreakPoint(scriptName, breakPointLines);
			return null;
		});
	}

	/**
	 * 删除该脚本断点信息
	 * 
	 * @param scriptName
	 *            脚本name字段
	 * @param breakPointLines
	 *            断点行，1为首行
	 */
	public void removeBreakPoint(String debugId, String scriptName, int[] breakPointLines) {
		execute(debugId, (DebugManager dm) -> {
			dm.removeBreakPoint(scriptName, breakPointLines);
			return null;
		});
	}

	/**
	 * 删除该脚本所有断点
	 * 
	 * @param scriptName
	 *            脚本name字段
	 */
	public void removeAllBreakPoint(String debugId, String scriptName) {
		execute(debugId, (DebugManager dm) -> {
			// Setting an empty array replaces this script's lines with none and leaves the other
			// scripts alone.
			dm.setBreakPoint(scriptName, new int[] {});
			return null;
		});
	}

	/**
	 * 删除所有断点
	 */
	public void removeAllBreakPoint(String debugId) {
		execute(debugId, (DebugManager dm) -> {
			dm.clearAllBreakPoints();
			return null;
		});
	}

	/**
	 * 返回脚本表达式计算结果
	 * 
	 * @param expression
	 *            表达式
	 */
	public DebugResult evaluate(String debugId, String expression) {

		return execute(debugId, (DebugManager dm) -> {
			return dm.getDebugExecutor().evaluate(expression);
		});
	}

	/**
	 * 更新脚本表达式，如果存在该脚本则替换该脚本的表达式列表
	 */
	public void updateWatch(String debugId, Map<String, String[]> scriptExpressionMap) {
		execute(debugId, (DebugManager dm) -> {
			for (Entry<String, String[]> entry : scriptExpressionMap.entrySet()) {
				String scriptName = entry.getKey();
				// Clearing before adding makes this a per-script replacement, so old expressions
				// for a listed script do not survive; unlisted scripts keep theirs.
				dm.clearWatches(scriptName);
				for (String exp : entry.getValue()) {
					dm.addWatch(scriptName, exp);
				}
			}
			return null;
		});
	}

	/**
	 * 清除缓存原有脚本表达式，替换为新的表达式
	 */
	public void updateAllWatch(String debugId, Map<String, String[]> scriptExpressionMap) {
		execute(debugId, (DebugManager dm) -> {
			// Drops the watches of every script, so only the expressions in the map remain
			// afterwards.
			dm.clearAllWatches();
			for (Entry<String, String[]> entry : scriptExpressionMap.entrySet()) {
				String scriptName = entry.getKey();
				for (String exp : entry.getValue()) {
					dm.addWatch(scriptName, exp);
				}
			}
			return null;
		});
	}

	/**
	 * 添加脚本表达式
	 */
	public void addWatch(String debugId, String scriptName, String expression) {
		execute(debugId, (DebugManager dm) -> {
			dm.addWatch(scriptName, expression);
			return null;
		});
	}

	/**
	 * 删除该脚本的该表达式
	 */
	public void removeWatch(String debugId, String scriptName, String expression) {
		execute(debugId, (DebugManager dm) -> {
			dm.removeWatch(scriptName, expression);
			return null;
		});
	}

	/**
	 * 删除该脚本所有表达式
	 */
	public void removeAllWatch(String debugId, String scriptName) {
		execute(debugId, (DebugManager dm) -> {
			dm.clearWatches(scriptName);
			return null;
		});
	}

	/**
	 * 删除调试所有脚本所有表达式
	 */
	public void removeAllWatch(String debugId) {
		execute(debugId, (DebugManager dm) -> {
			dm.clearAllWatches();
			return null;
		});
	}

	/**
	 * 获取当前断点信息
	 */
	public DebugResult getAtCurrentBreakPoint(String debugId) {

		return execute(debugId, (DebugManager dm) -> {
			// 尚无调试执行器时返回只含debugId的结果
			DebugExecutor de = dm.getDebugExecutor();
			// Before any executor exists this returns a result with only the debugId set, rather
			// than the not-running failure used for a missing session.
			if (de == null) {
				DebugResult result = new DebugResult();
				result.setDebugId(debugId);
				return result;
			}
			return de.getAtBreakPoint(false);
		});
	}

	/**
	 * 跳过所有断点执行脚本
	 */
	public void skipAllBreakPoints(String debugId, boolean skip) {
		execute(debugId, (DebugManager dm) -> {
			dm.skipAllBreakpoints(skip);
			return null;
		});
	}

	/**
	 * 保持调试会话活动
	 */
	public boolean keepAlive(String debugId) {
		// Goes straight to the static DebugManager method with no lookup here; the boolean it
		// returns is passed back unchanged.
		return DebugManager.keepAlive(debugId);
	}

	/**
	 * 退出调试调度
	 */
	public void exist(String debugId) {
		// Delegates to DebugManager.exit and does no session check of its own.
		DebugManager.exit(debugId);
	}

	/**
	 * 获取调试会话中脚本环境中的类
	 */
	public Set<ScriptClassInfo> getDefinedClasses(String debugId) {
		DebugManager dm = DebugManager.getDebugManager(debugId);
		// Throws here because the return type is a Set and cannot carry the no-session DebugResult
		// that execute would produce.
		if (dm == null) {
			throw new RuntimeException(Resources.getString("尚未启动调试。", "DebugServiceImpl_1", "mservice-serverscript"));
		}
		// Reads the classes from the context of the manager's script executor for this session.
		return dm.getScriptExecutor().getContext().getDefinedClasses();
	}

	/**
	 * 获取当前脚本在执行过程中打印的消息日志。
	 */
	public List<LogMessage> getLogMessages(String debugId) {
		DebugManager dm = DebugManager.getDebugManager(debugId);
		// Same no-session rule as getDefinedClasses: a missing manager is an exception, not a
		// result.
		if (dm == null) {
			throw new RuntimeException(Resources.getString("尚未启动调试。", "DebugServiceImpl_1", "mservice-serverscript"));
		}
		return dm.getLogMessages();
	}

}
