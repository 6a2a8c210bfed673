/*
 * Turns numeric remote-call failure codes into message text through Resources.get, using the
 * project "bos-exception" and the key "DubboErrorCode_" plus the code. Fields pulled from the
 * exception's message by three regular expressions fill some message arguments. These are an
 * instance id, a timeout and a remote IP. Each enum constant holds one of the codes that
 * getMsgByCode handles. For any other code, or when the system property "dubbo.show.errorcode" is
 * set to anything but "true", the result is null.
 */
package kd.bos.exception;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bundle.Resources;

public enum DubboErrorCode {
	consumerClusterDestory(1000),
	consumerClusterNoProvider(4),
	consumerInvokerNotFound(1001),
	consumerProviderNetworkClose(1002),
	consumerSendChannelClose(1004),
	consumerNetwork(1007),
	consumerTimeOut(1008),
	providerExecute(2000),
	providerTimeOut(2004),
	providerSendChanelClose(2006),
	providerNotResponse(2008);

	public static final String PROJECT_NAME = "bos-exception";
	public static final String PREFIX_ERROR_CODE = "DubboErrorCode_";

	private static final Pattern INSTANCE_PATTERN = Pattern.compile("instanceId=(.*) @end");
	private static final Pattern TIMEOUT_PATTERN = Pattern.compile("timeout=(\\d+) #end");
	private static final Pattern IP_PATTERN = Pattern.compile("remoteIp=((\\d{1,3}\\.){3}\\d{1,3});");


	/**
	 * Chooses the resource key and argument list by code. Code 1008, for example, reads key
	 * "DubboErrorCode_1008" with the arguments {apiName, timeout from e, logId}. The argument
	 * order differs between cases, so a resource template has to follow its own case's order.
	 */
	public static String getMsgByCode(int code, String apiName, String appIdName, String logId, Throwable e) {
		// The property defaults to "true" when unset, so messages are built unless it is set to
		// some other value.
		if(!"true".equals(System.getProperty("dubbo.show.errorcode", "true"))){
			return null;
		}
		String msg;
		switch (code) {
		case 4:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerClusterNoProvider.getCode(), "", new Object[] { apiName, appIdName, logId });
			break;
		case 1000:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerClusterDestory.getCode(), "", new Object[] { apiName, appIdName, logId });
			break;
		case 1001:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerInvokerNotFound.getCode(), "", new Object[] { apiName, appIdName, logId });
			break;
		case 1002:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerProviderNetworkClose.getCode(), "", new Object[] { apiName, appIdName, logId });
			break;
		case 1004:
			String remoteIp = getRemoteIp(e);
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerSendChannelClose.getCode(), "", new Object[] { apiName, remoteIp, logId });
			break;
		case 1007:
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerNetwork.getCode(), "", new Object[] { apiName, logId });
			break;
		case 1008:
			String timeout = getTimeout(e);
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + consumerTimeOut.getCode(), "", new Object[] { apiName, timeout, logId });
			break;
		case 2000:
			String instanceId = getInstanceId(e);
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + providerExecute.getCode(), "", new Object[] { apiName, appIdName, instanceId, logId });
			break;
		case 2004:
			timeout = getTimeout(e);
			instanceId = getInstanceId(e);
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + providerTimeOut.getCode(), "", new Object[] { apiName, appIdName, instanceId, timeout, logId });
			break;
		case 2006:
			remoteIp = getRemoteIp(e);
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + providerSendChanelClose.getCode(), "", new Object[] { apiName, remoteIp, logId });
			break;
		case 2008:
			instanceId = getInstanceId(e);
			timeout = getTimeout(e);
			// In this case the timeout comes before appIdName, unlike case 2004.
			msg = Resources.get(PROJECT_NAME, PREFIX_ERROR_CODE + providerNotResponse.getCode(), "", new Object[] { apiName, timeout, appIdName, instanceId, logId });
			break;
		// A code with no case yields null rather than a message.
		default:
			msg = null;
		}
		return msg;
	}

	public static String getInstanceId(Throwable e) {
		String instanceId = "";
		if (e.getMessage() != null) {
			String errorMsg = e.getMessage();
			Matcher matcher = INSTANCE_PATTERN.matcher(errorMsg);
			while (matcher.find()) {
				instanceId = matcher.group(1);
				if("null".equalsIgnoreCase(instanceId)){
					instanceId = "";
				}
			}
		}
		return instanceId;
	}

	/**
	 * Takes the digits of the last "timeout=N #end" in e's message, as a string. "timeout=3000
	 * #end" gives "3000", and no match gives "".
	 */
	public static String getTimeout(Throwable e) {
		String timeout = "";
		if (e.getMessage() != null) {
			String errorMsg = e.getMessage();
			Matcher matcher = TIMEOUT_PATTERN.matcher(errorMsg);
			while (matcher.find()) {
				timeout = matcher.group(1);
			}
		}
		return timeout;
	}

	public static String getRemoteIp(Throwable e) {
		String remoteIp = "";
		if (e.getMessage() != null) {
			String errorMsg = e.getMessage();
			Matcher matcher = IP_PATTERN.matcher(errorMsg);
			while (matcher.find()) {
				remoteIp = matcher.group(1);
			}
		}
		return remoteIp;
	}

	public int getCode() {
		return this.code;
	}

	/**
	 * Numeric code that getMsgByCode adds to the key prefix; it is set once by the constructor.
	 */
	public final int code;
	private DubboErrorCode(int code) {
		this.code = code;
	}

}
