/*
 * JAXB-bound definition of one health indicator: the JMX object and attribute to read, an optional
 * path, a weight, a high-level threshold and flags. The threshold is either fixed in the
 * configuration or read live from JMX through highlevelref child elements.
 */
package kd.bos.mservice.monitor;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import kd.bos.util.ExceptionUtils;
import kd.bos.util.JmxUtils;

public class ServiceHealthIndicatorDef {

	private String objectName;
	private String attributeName;
	private String path;
	private int weight;
	private long highlevelline;
	private boolean deteriorationindicator = false;
	private boolean onlymservice = false;

	private List<HighLevelDef> highlevelref = null;

	@XmlAttribute
	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	@XmlAttribute
	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	@XmlAttribute
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute
	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * Recomputes the threshold on every call. When highlevelref is present, only the first
	 * reference is read from JMX, and its text is parsed as a double and truncated, so 85.7 gives
	 * 85. Otherwise the configured value is returned.
	 */
	@XmlAttribute
	public long getHighlevelline() {
		List<HighLevelDef> hds = getHighlevelref();
		try {
			if (hds != null && hds.size() > 0) {
				HighLevelDef hd = hds.get(0);
				Object o = "20";
				// An empty or absent path reads the attribute directly; a non-empty one is passed
				// on as a third argument.
				if (hd.getPath() == null || hd.getPath().length() == 0) {
					o = JmxUtils.getAtt(hd.getObjectName(), hd.getAttributeName());
				} else {
					o = JmxUtils.getAtt(hd.getObjectName(), hd.getAttributeName(), hd.getPath());
				}

				Double d = new Double(o.toString());
				return d.longValue();
			}

		} catch (Exception e) {
			// A null attribute or non-numeric text also throws inside the try; the exception goes
			// to ExceptionUtils and the configured highlevelline is returned instead.
			ExceptionUtils.parseException(e);
		}
		return highlevelline;
	}

	public void setHighlevelline(long highlevelline) {
		this.highlevelline = highlevelline;
	}

	@XmlAttribute
	public boolean isDeteriorationindicator() {
		return deteriorationindicator;
	}

	public void setDeteriorationindicator(boolean deteriorationindicator) {
		this.deteriorationindicator = deteriorationindicator;
	}

	@XmlElements(value = { @XmlElement(name = "highlevelref", type = HighLevelDef.class) })
	public List<HighLevelDef> getHighlevelref() {
		return highlevelref;
	}

	public void setHighlevelref(List<HighLevelDef> highlevelref) {
		this.highlevelref = highlevelref;
	}

	@XmlAttribute
	public boolean isOnlymservice() {
		return onlymservice;
	}

	public void setOnlymservice(boolean onlymservice) {
		this.onlymservice = onlymservice;
	}

}
