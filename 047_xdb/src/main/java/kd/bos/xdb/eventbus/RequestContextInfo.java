package kd.bos.xdb.eventbus;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * The publisher's request context (its account), restored on the thread that handles the event.
 */
public class RequestContextInfo implements Serializable {
	private static final long serialVersionUID = -2602342357432398453L;
	private final String accountId;

	public RequestContextInfo(String accountId) {
		this.accountId = accountId;
	}

	public static RequestContextInfo get() {
		RequestContext rc = RequestContext.get();
		return new RequestContextInfo(rc == null ? null : rc.getAccountId());
	}

	public String getAccountId() {
		return accountId;
	}

	/**
	 * Makes a context of this account current until the returned closer runs.
	 */
	public AutoCloseable setupThreadRequestContext() {
		RequestContext old = RequestContext.get();
		if (accountId == null) {
			return () -> RequestContext.set(old);
		}
		RequestContext.create().setAccountId(accountId);
		return () -> RequestContext.set(old);
	}
}
