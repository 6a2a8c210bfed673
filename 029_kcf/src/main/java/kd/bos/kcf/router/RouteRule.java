/*
 * Matches a relative URL against a compiled pattern, takes the named group values from it and
 * hands back the service the route leads to. setExpression must run before matchedUrl or
 * extractVars, because both use the pattern it compiles. newInstance builds services by reflection
 * and calls init with the servlet config.
 */
package kd.bos.kcf.router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;

import kd.bos.kcf.KCFException;
import kd.bos.kcf.ServiceType;

/**
 * One route: a regular expression over the whole relative URL, whose named groups
 * ({@code (?<name>...)}) become the request's variables, and the service class it leads to, one
 * shared instance or a new one per request.
 */
public class RouteRule {
	/**
	 * Finds each group opening such as (?<id> in the expression text, so varNames keeps the order
	 * in which the groups are written.
	 */
	private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

	private Pattern pattern;
	private final List<String> varNames = new ArrayList<>();
	private Class<?> serviceClass;
	private boolean singleton;
	private volatile ServiceType instance;

	public void setExpression(String expression) {
		this.pattern = Pattern.compile(expression);
		Matcher m = GROUP_NAME.matcher(expression);
		while (m.find()) {
			varNames.add(m.group(1));
		}
	}

	public void setServiceClass(Class<?> serviceClass) {
		this.serviceClass = serviceClass;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public boolean matchedUrl(String url) {
		return url != null && pattern.matcher(url).matches();
	}

	/**
	 * Returns an empty map when the URL does not match; a named group that took no part in the
	 * match maps to null.
	 */
	public Map<String, String> extractVars(String url) {
		Map<String, String> vars = new HashMap<>();
		Matcher m = pattern.matcher(url);
		if (m.matches()) {
			for (String name : varNames) {
				vars.put(name, m.group(name));
			}
		}
		return vars;
	}

	public ServiceType getInstance(ServletConfig config) {
		if (!singleton) {
			return newInstance(config);
		}
		// Double-checked locking: instance is volatile and is assigned only after init has run, so
		// no other thread sees a half-made service.
		if (instance == null) {
			synchronized (this) {
				if (instance == null) {
					instance = newInstance(config);
				}
			}
		}
		return instance;
	}

	private ServiceType newInstance(ServletConfig config) {
		if (!ServiceType.class.isAssignableFrom(serviceClass)) {
			throw KCFException.InternalFmtEx("%s is not a ServiceType", serviceClass.getName());
		}
		try {
			ServiceType service = (ServiceType) serviceClass.getDeclaredConstructor().newInstance();
			service.init(config);
			return service;
		} catch (ReflectiveOperationException e) {
			throw KCFException.InternalFmtEx("cannot create service %s: %s", serviceClass.getName(), e);
		}
	}
}
