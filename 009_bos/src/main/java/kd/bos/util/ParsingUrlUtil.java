/*
 * Derives a per-action circuit-breaker name from invokeAction.do and batchInvokeAction.do
 * requests. parseBatchInvokeAction always returns two entries: a web path with the .do name
 * replaced by appId/formId/action, and the dotted name appId.formId.action. When the URI or
 * parameters don't fit, or anything throws, it returns the original URI and the literal
 * batchInvokeAction instead. parseBatchInvokeParamMap is the deprecated form and returns only the
 * dotted name or the URI.
 */
package kd.bos.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParsingUrlUtil {
	private  static final String INVOKE_ACTION_DO = "invokeAction.do";
	private static final String BATCH_INVOKE_ACTION_DO = "batchInvokeAction.do";
	/**
	 * 解析参数
	 *
	 * @param uri
	 *            请求的 URL
	 * @param paramMap
	 *            请求的参数 Map
	 * @return 解析后的 URL 和 appId.formId.action 服务方法名，无法解析时为原始 URI 和 batchInvokeAction
	 */
	public static List<String> parseBatchInvokeAction(String uri, Map<String, String[]> paramMap) {
		//List[0] 熔断规则名称 List[1] 业务熔断ThreadContext name
		List<String> list = new ArrayList<>(2);
		try {
			// 检查 URI 是否匹配 batchInvokeAction.do 和 invokeAction.do，并且请求参数映射是否不为空，包含必要的参数
			if (uri.contains(BATCH_INVOKE_ACTION_DO) || uri.contains(INVOKE_ACTION_DO)) {
				// Only the first value of each of appId, f and ac is used; a missing parameter
				// here, or an empty one below, yields the fallback pair.
				if(paramMap.size() == 0 || paramMap.get("appId") == null || paramMap.get("f") == null|| paramMap.get("ac") == null){
					list.add(uri);
					list.add("batchInvokeAction");
					return list;
				}
				// 获取参数映射中的 appId、f 和 ac 列表
				String[] appIdArr = paramMap.get("appId");
				String[] fArr = paramMap.get("f");
				String[] acArr = paramMap.get("ac");
				// 如果任何一个参数列表为空，则返回原始 URI
				if (appIdArr.length == 0 || fArr.length == 0 || acArr.length == 0) {
					list.add(uri);
					list.add("batchInvokeAction");
					return list;
				}

				// 获取第一个 appId、f 和 ac 的值
				String appId = appIdArr[0];
				String formId = fArr[0];
				String action = acArr[0];
				// An action holding any of { } : or , falls back rather than going into the rule
				// name.
				if( isContainSpecialChar(action)){
					//万一 参数列表 还有": 等非法数据，直接使用原batch
					list.add(uri);
					list.add("batchInvokeAction");
					return list;
				}
				String[] uriParts;
				// batchInvokeAction.do is checked first because it contains invokeAction.do, and
				// splitting on the shorter name would leave "batch" in the prefix.
				if(uri.contains(BATCH_INVOKE_ACTION_DO)){
					uriParts = uri.split(BATCH_INVOKE_ACTION_DO);
				}else{
					uriParts = uri.split(INVOKE_ACTION_DO);
				}
				// Example: /ierp/form/batchInvokeAction.do with appId=fi, f=bill and ac=save gives
				// /ierp/form/fi/bill/save and fi.bill.save.
				String afterWebUrl = uriParts[0] + appId + '/' + formId + '/' + action;
				String afterServiceMethod = appId + '.' + formId + '.' + action;
				//返回结果
				Collections.addAll(list,afterWebUrl,afterServiceMethod);
			} else {
				// 如果 URI 不匹配 batchInvokeAction.do 或 invokeAction.do，返回原始 URI
				list.add(uri);
				list.add("batchInvokeAction");
			}
		}catch (Exception e){
			list.add(uri);
			list.add("batchInvokeAction");
		}

		return list;
	}

	private static boolean isContainSpecialChar(String str) {
		if(str.contains("{") || str.contains(":") || str.contains(",")|| str.contains("}")){
			return true;
		}else{
			return false;
		}
	}

	@Deprecated
	public static String parseBatchInvokeParamMap(String uri, Map<String, String[]> paramMap) {
		// 检查URI是否包含invokeAction.do，并且请求参数映射是否不为空，包含必要的参数
		if (uri.contains(INVOKE_ACTION_DO) && paramMap.size() != 0 && paramMap.get("appId") != null && paramMap.get("f") != null && paramMap.get("ac") != null) {
			// 获取参数映射中的appId、f和ac列表
			String[] appIdArr = paramMap.get("appId");
			String[] fArr = paramMap.get("f");
			String[] acArr = paramMap.get("ac");

			// 如果任何一个参数列表为空，则返回原始URI
			if (appIdArr.length == 0 || fArr.length == 0 || acArr.length == 0) {
				return uri;
			}

			// 创建一个StringBuilder对象
			StringBuilder sb = new StringBuilder();

			// 获取第一个appId、f和ac的值
			String appId = appIdArr[0];
			String formId = fArr[0];
			String action = acArr[0];

			// 将appId、f和ac的值添加到StringBuilder对象中，用点分隔
			sb.append(appId).append('.').append(formId).append('.').append(action);

			// 返回StringBuilder对象的字符串表示
			return sb.toString();
		} else {
			// 如果URI不包含invokeAction.do或缺少参数，则返回原始URI
			return uri;
		}
	}
}
