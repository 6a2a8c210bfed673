/*
 * Maps a request's relative URL to a service type by testing route rules in registration order,
 * all kept in one static list. The first matching rule adds its extracted path variables to the
 * context and builds the instance from the context's config.
 */
package kd.bos.kcf.router;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.kcf.KCFException;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.ServiceType;
import kd.bos.util.resource.Resources;

public class KCFRouter {

	private static List<RouteRule> route_paths = new ArrayList<RouteRule>();

	public static ServiceType routeTo(ServiceContext ctx) {

		String url = ctx.getRequest().getRelativeUrl();
		// Order matters: when several expressions match a URL, the earliest registered one wins.
		for(RouteRule rule : route_paths) {
			if(rule.matchedUrl(url)) {
				Map<String, String> vars = rule.extractVars(url);
				ctx.putEnvVars(vars);
				return rule.getInstance(ctx.getConfig());
			}
		}

		// Reached only when no rule matches; the unmatched URL fills the message's placeholder.
		throw KCFException.InternalFmtEx(Resources.getString("未注册URL %s的服务类型", "KCFRouter_0", "bos-dispatcher"), url);
	}

	public static void register(String route_exp, Class<?> clazz, boolean singleton) {
		RouteRule rule = new RouteRule();
		rule.setExpression(route_exp);
		rule.setServiceClass(clazz);
		rule.setSingleton(singleton);
		route_paths.add(rule);
	}

	public static void register(String regex, Class<?> clazz) {
		register(regex, clazz, true);
	}
}
