/*
 * When the class is initialized, sets the Ribbon load-balancer rule property to DebugRule for each
 * registered app name. In a split instance this is done once per app id; otherwise only for the
 * single default name. For example, name svc sets svc.ribbon.NFLoadBalancerRuleClassName.
 */
package kd.bos.service.rpc.feign.configuration;

import kd.bos.instance.Instance;
import kd.bos.service.rpc.feign.RegisterAppNameUtils;
import kd.bos.service.rpc.feign.debug.rule.DebugRule;

/**
 * <pre>
 * 	feign调试规则配置。
 * </pre>
 */
public class FeignDebugRuleAutoConfiguration {
	static {
		if (Instance.isAppSplit()) {
			String[] appids = Instance.getAppIds();
			for (String appid : appids) {
				String appName = RegisterAppNameUtils.getRegisterAppName(appid);
				System.setProperty(appName + ".ribbon.NFLoadBalancerRuleClassName",
						DebugRule.class.getName());
			}

		} else {
			System.setProperty(
					RegisterAppNameUtils.getRegisterAppName() + ".ribbon.NFLoadBalancerRuleClassName",
					DebugRule.class.getName());
		}

	}

}
