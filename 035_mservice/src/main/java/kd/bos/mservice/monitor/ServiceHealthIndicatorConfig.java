/*
 * Loads the health-indicator list from XML whose root element holds item elements, each bound by
 * JAXB to a ServiceHealthIndicatorDef. The XML comes from a system property when that property is
 * set, otherwise from a bundled classpath resource.
 */
package kd.bos.mservice.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@XmlRootElement(name = "root")
public class ServiceHealthIndicatorConfig {

	private List<ServiceHealthIndicatorDef> items;

	private static Log log = LogFactory.getLog(ServiceHealthIndicatorConfig.class);

	@XmlElements(value = { @XmlElement(name = "item", type = ServiceHealthIndicatorDef.class) })
	public List<ServiceHealthIndicatorDef> getItems() {
		return items;
	}

	public void setItems(List<ServiceHealthIndicatorDef> items) {
		this.items = items;
	}

	public static ServiceHealthIndicatorConfig get() {
		String xml = System.getProperty("mservice.monitor.servicehealthindicator");
		// The bundled resource is read as UTF-8 only when the property is absent.
		if (xml == null) {
			InputStream in = ServiceHealthIndicatorConfig.class
					.getResourceAsStream("/mservice/monitor/servicehealthindicator.xml");
			try {
				xml = StringUtils.fromInputStream(in, "UTF-8");
			} catch (IOException e) {
				log.error("Can't load servicehealthindicator.xml", e);
			}
		}
		// A read failure is logged and leaves xml null, so callers get null and must treat it as
		// no configuration.
		if (xml == null) {
			return null;
		}

		return parse(xml);
	}

	private static ServiceHealthIndicatorConfig parse(String xml) {
		try {
			Reader reader = new StringReader(xml);
			JAXBContext jaxbContext = JAXBContext.newInstance(ServiceHealthIndicatorConfig.class);
			Unmarshaller un = jaxbContext.createUnmarshaller();
			return (ServiceHealthIndicatorConfig) un.unmarshal(reader);
		} catch (Exception | Error t) {
			log.error(t);
			return null;
		}
	}
}
