package kd.bos.kcf;

import javax.servlet.http.HttpServletRequest;

/**
 * The request as the router sees it: its URL relative to the web app (the servlet path).
 */
public class ServiceRequest {
	private final HttpServletRequest request;

	public ServiceRequest(HttpServletRequest request) {
		this.request = request;
	}

	public String getRelativeUrl() {
		return request.getServletPath();
	}
}
