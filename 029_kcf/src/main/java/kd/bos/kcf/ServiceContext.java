package kd.bos.kcf;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request to the service framework: the servlet request and response, the servlet's config and
 * the variables the matched route took from the URL.
 */
public class ServiceContext {
	private final HttpServletRequest httpRequest;
	private final HttpServletResponse response;
	private final ServletConfig config;
	private final ServiceRequest request;
	private final Map<String, String> envVars = new HashMap<>();

	public ServiceContext(HttpServletRequest httpRequest, HttpServletResponse response, ServletConfig config) {
		this.httpRequest = httpRequest;
		this.response = response;
		this.config = config;
		this.request = new ServiceRequest(httpRequest);
	}

	public ServiceRequest getRequest() {
		return request;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public ServletConfig getConfig() {
		return config;
	}

	public void putEnvVars(Map<String, String> vars) {
		envVars.putAll(vars);
	}

	public String getEnvVar(String name) {
		return envVars.get(name);
	}
}
