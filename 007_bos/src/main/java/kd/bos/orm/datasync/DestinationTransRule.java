/*
 * Serializable holder describing one data-sync destination: its destination type, region, mapping
 * rule and business type, each stored and read through plain accessors. Only the mapping rule
 * setter changes its input.
 */
package kd.bos.orm.datasync;

import java.io.Serializable;

public class DestinationTransRule implements Serializable {
	
	private static final long serialVersionUID = -2381246877947415530L;
	private DestinationType type;
	private String region;
	private String mappingrule;
	private String businessType;

	public DestinationType getType() {
		return this.type;
	}

	public void setType(DestinationType type) {
		this.type = type;
	}

	public String getRegion() {
		return this.region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getMappingrule() {
		return this.mappingrule;
	}

	public void setMappingrule(String mappingrule) {
		// Null or whitespace-only input is stored as "", so "  " becomes "". Until this setter
		// runs, the field stays null.
		if (mappingrule != null && mappingrule.trim().length() != 0)
			this.mappingrule = mappingrule;
		else
			this.mappingrule = "";
	}

	public String getBusinessType() {
		return this.businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}
}
