/*
 * Pairs an entity number with a destination transfer rule and renders both as one display label;
 * instances come only from the static get.
 */
package kd.bos.dts.define;

import kd.bos.orm.datasync.DestinationTransRule;

public class DestinationRuleConfig {

	private String entityNumber;
	
	private DestinationTransRule rule;
	
	private DestinationRuleConfig() {
		
	}
	
	public static DestinationRuleConfig get(String entityNumber, DestinationTransRule rule){
		DestinationRuleConfig config = new DestinationRuleConfig();
		config.entityNumber = entityNumber;
		config.rule = rule;
		return config;
	}
	
	public DestinationTransRule getRule() {
		return rule;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
	
	/**
	 * Needs a non-null rule. With entity "e1", business type "b", type name "t", region "r" and
	 * mapping rule "m", it yields "e1[b-t-r-m]".
	 */
	public String getShowName() {
		return entityNumber + "[" + rule.getBusinessType() + "-" + rule.getType().getName() + "-"
				+ rule.getRegion() + "-" + rule.getMappingrule() + "]";
	}
	
}
