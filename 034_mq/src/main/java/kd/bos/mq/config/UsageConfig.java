/*
 * Builds the queue configuration by unmarshalling the bundled mqqueueconfig.xml with JAXB, then
 * merging in more regions. The extra regions come first from injectRegions, then from each app's
 * mqbizconfig.xml, then from the XML files named in a system property. Regions and their queues
 * are matched by name, so later sources add queues and replace existing ones only when a system
 * flag allows it. Failures in each merge stage are logged, and the remaining stages still run.
 */
package kd.bos.mq.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

@XmlRootElement(name="root")
public class UsageConfig  {
	
	private final static String UTF_8 = "UTF-8";
	private static Log log = LogFactory.getLog(UsageConfig.class);

	private List<RegionDef> regions;

	/**
	 * Static and additive: each injectRegions call appends to it, nothing clears it, and every get
	 * merges the whole list again.
	 */
	private static List<RegionDef> injectedRegions;

	public static UsageConfig get() {

		String xml = null;
		try (InputStream in = UsageConfig.class.getResourceAsStream("/kd/bos/mq/mqqueueconfig.xml");) {
			xml = StringUtils.fromInputStream(in, UTF_8);
		} catch (IOException e) {
			log.error("Can't load /kd/bos/mq/mqqueueconfig.xml", e);
			// A read failure on the base file stops the JVM.
			System.exit(-1);
		}
		if (xml == null) {
			return null;
		} else {
			UsageConfig base = UsageConfig.parse(xml);
			try{
				mergeInjectedRegions(base);
			}
			catch(Exception e){
				log.error("inject regions config error",e);
			}
			try {
				loadAppConifgFiles(base);
			} catch (Exception e) {
				log.error("load loadAppConifgFiles.confg error", e);
			}
			
			try {
				loadMqConfigFiles(base);	
			}
			catch(Exception e)
			{
				log.error("load loadMqConfigFiles.confg error", e);
			}
			
			return base;
		}
	}
	
	private static void loadAppConifgFiles(UsageConfig base) throws IOException
	{
		String xml = null;
		try 
		{
			// Loads and initialises this class first; if that fails, the error is only logged and
			// the app ids are still read.
			Class.forName("kd.bos.web.DispatchServiceHelper");
		} 
		catch (Exception e) 
		{ 
			log.error("class for DispatchServiceHelper exception",e);
		}
    	String[] appIds = getAppIds();

		if (appIds != null) {
			for (String appid : appIds) {
				// A missing per-app resource gives a null stream and is skipped; a parse failure
				// for one app is logged and the loop goes on to the next app.
				try (InputStream in = UsageConfig.class.getResourceAsStream("/" + appid + "/mqbizconfig.xml");) {
					if (in != null) {
						try {
							xml = StringUtils.fromInputStream(in, UTF_8);
							UsageConfig biz = UsageConfig.parse(xml);
							if (biz.regions != null && biz.regions.size() > 0) {
								biz.regions.forEach(r -> base.mergeRegion(r));
							}
						} catch (Exception e) {
							log.error( e);
						}
					}
				}
			}
		}
		
	}

	private static void loadMqConfigFiles(UsageConfig base) throws IOException{
		String xml = null;
		String configActionFiles = System.getProperty(ConfigKeys.MQ_CONFIGFILES_KEY);

		if (configActionFiles != null && configActionFiles.trim().length() > 0) {
			String mqConfigFile;
			ByteArrayInputStream is = new ByteArrayInputStream(configActionFiles.getBytes());
			// The property value is read line by line; blank lines fail the .xml test and are
			// logged as errors.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			while ((mqConfigFile = br.readLine()) != null) {
				if(mqConfigFile.trim().endsWith(".xml")){
					mqConfigFile = mqConfigFile.trim();
					// Dotted names become resource paths: for "kd.bos.mq.custom.xml", ".xml" is
					// dropped, dots become slashes, and the result is "/kd/bos/mq/custom.xml".
					mqConfigFile = mqConfigFile.substring(0, mqConfigFile.length() - 4).replaceAll("\\.", "/") + ".xml";
					if (!mqConfigFile.startsWith("/")) {
						mqConfigFile = "/" + mqConfigFile;
					}
					try (InputStream in = UsageConfig.class.getResourceAsStream(mqConfigFile);) {
						if (in != null) {
							try {
								xml = StringUtils.fromInputStream(in, UTF_8);
								UsageConfig biz = UsageConfig.parse(xml);
								if (biz.regions != null && biz.regions.size() > 0) {
									biz.regions.forEach(r -> base.mergeRegion(r));
								}
							} catch (IOException e) {
								log.error("Can't load file :" + mqConfigFile, e);
							}
						}
					}
				}else{
					log.error("mq config error ,which not end with .xml:　" + mqConfigFile);
				}
			}
		}
	}
	
	private static String[] getAppIds() {
		Set<String> idSet = new HashSet<String>();
		try {
			Class<?> serviceLookupClass = Class.forName("kd.bos.service.lookup.ServiceLookup");
			Method m = serviceLookupClass.getMethod("getSystemAppIds");

			// Called reflectively as a static method; if the lookup or the call fails, a warning
			// is logged and an empty array is returned.
			idSet = (Set<String>) m.invoke(null);

		} catch (Exception e) {
			log.warn("getSystemAppIds exception ",e);
		}

		return idSet.toArray(new String[0]);
	}

	private static UsageConfig parse(String xml) {
		return parse(new StringReader(xml));
	}

	private static UsageConfig parse(Reader reader) {
		try {

			JAXBContext jaxbContext = JAXBContext.newInstance(UsageConfig.class);
			XMLInputFactory xif = XMLInputFactory.newFactory();
			// 此两处的禁止不解析外部实体、dtd，这样exchange，界面等使用的xml的元素和属性，要在此类中都设置的才能正确解析
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(reader);
			Unmarshaller un = jaxbContext.createUnmarshaller();
			return (UsageConfig) un.unmarshal(xsr);
		} catch (Exception t) {
			// Any failure, including malformed XML, is rethrown as a KDException with the
			// mqServerConfiguration code.
			throw new KDException(BosErrorCode.mqServerConfiguration, "mq usage config parse error", t);
		}
	}

	public static void main(String[] args) {

	}

	@XmlElements(value = { @XmlElement(name = "region", type = RegionDef.class) })
	public List<RegionDef> getRegions() {
		return regions;
	}

	public void setRegions(List<RegionDef> regions) {
		this.regions = regions;
	}

	/**
	 * Merges one region into regions by name. For a matching region, queues with new names are
	 * appended. Queues with existing names are kept unless the system property
	 * mq.congig.canreplacestandard.enable is true; then the old entry is removed and the new one
	 * is appended at the end. A region with no match is appended whole, and a null region or one
	 * without queues is ignored.
	 */
	private void mergeRegion(RegionDef regionDef) {
		if(regionDef==null||regionDef.getQueues()==null) {return;}
		boolean existRegion = false;
		for (RegionDef region : regions) {
			if (region.getName().equals(regionDef.getName())) {
				existRegion = true;
				// merge queues in region
				List<QueueDef> queuesLs = region.getQueues();
				// The name map is built once from the queues present before this merge, so two
				// same-named queues in the incoming region are both added.
				Map<String, QueueDef> queuesMap = new HashMap<String, QueueDef>();
				queuesLs.forEach(v -> {
					queuesMap.put(v.getName(), v);
				});
				
				regionDef.getQueues().forEach(v -> {
					if (queuesMap.containsKey(v.getName()) ) {
						//如果配置参数允许替换已有的配置，则替换，否则忽略后者
						if (Boolean.getBoolean("mq.congig.canreplacestandard.enable")) {
							queuesLs.remove(queuesMap.get(v.getName()));
							queuesLs.add(v);
						}
					} else {
						queuesLs.add(v);
					}
				});
				
				break;
			}
		}
		if (!existRegion) {
			regions.add(regionDef);
		}
	}

	private static void mergeInjectedRegions(UsageConfig base) {
		if (injectedRegions != null && injectedRegions.size() > 0) {
			injectedRegions.forEach(r -> {
				base.mergeRegion(r);
			});
		}
	}

	/**
	 * Null or empty XML is ignored; the parsed regions take effect only on a later get call.
	 */
	public static void injectRegions(String regionsXml) throws KDException {
		if (StringUtils.isNotEmpty(regionsXml)) {
			UsageConfig injectConfig = UsageConfig.parse(regionsXml);
			if (injectedRegions == null) {
				injectedRegions = new ArrayList<RegionDef>();
			}
			injectedRegions.addAll(injectConfig.regions);
		}
	}
}
