/*
 * Builds and caches the Mapper used to turn rows into Elasticsearch documents, one per account,
 * mapping rule and region. A blank rule yields the built-in ESFullTextMapper. Otherwise the rule
 * is parsed into extension names, each with a property map. Each name is resolved through the
 * Mapper or Mapping extension points and gets its properties written into its fields.
 */
package kd.bos.dts.impl.fulltext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.FieldUtils;
import kd.bos.dts.es.Mapping;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.mapping.ESFullTextMapper;
import kd.bos.dts.impl.fulltext.mapping.WrapMapper;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;

public class EsMapperFactory {
	/**
	 * Cache keyed by account id, mapping rule and region concatenated without separators; entries
	 * are never removed here.
	 */
	private static ConcurrentHashMap<String, Mapper> poolMap = new ConcurrentHashMap<>();
	private static ExtensionFactory<Mapper> factory = ExtensionFactory.getExtensionFacotry(Mapper.class);
	private static ExtensionFactory<Mapping> mappingFactory = ExtensionFactory.getExtensionFacotry(Mapping.class);
	public static Mapper getMapper(String mappingRule, String region){
		// For account "100", rule "r" and region "es1" the key is "100res1"; a null rule
		// contributes the text "null".
		String key = RequestContext.get().getAccountId() + mappingRule + region;
		return poolMap.computeIfAbsent(key, x -> {
			if (mappingRule == null || mappingRule.trim().length() == 0){
				return new ESFullTextMapper(region);
			}
			// 支持多扩展点实现mapper
			Map<String, Map<String,String>> rMap = DtsUtils.parseMappingRule(mappingRule);
			Mapper mapper = null;
			// Each entry builds its own mapper, and the variable is overwritten each time, so the
			// value returned is the mapper from the last entry in iteration order. If the parsed
			// map is empty the result is null, and computeIfAbsent caches nothing for that key.
			for(Map.Entry<String, Map<String,String>> entryset:rMap.entrySet()) {
				mapper = getMapperExtension(entryset.getKey(),region);
				setProperties(mapper, entryset.getValue());
			}
			return mapper;
		});
	}
	/* 将映射规则中的属性写入mapper字段 */
	private static void setProperties(Mapper mapper,Map<String, String> value) {
		for(Map.Entry<String, String> entryset:value.entrySet()) {
			FieldUtils.setFiledValue(entryset.getKey(), mapper, entryset.getValue());
		}
		
	}
	private static Mapper getMapperExtension(String mappingRule, String region) {
		// Resolution order: a Mapper extension first, then a Mapping extension. A Mapping that
		// also implements Mapper is used as is, and any other Mapping is wrapped in WrapMapper.
		Mapper mapper = factory.getExtension(mappingRule, false);
		if (mapper == null) {
			Mapping mapping=mappingFactory.getExtension(mappingRule, false) ;
			if(mapping!=null) {
				if(mapping instanceof Mapper) {
					mapper=(Mapper)mapping;
				}else {
					mapper=new WrapMapper(mapping);
				}
			}
		}
		// Neither extension point knows this name, so the rule is rejected rather than returning
		// null.
		if (mapper == null) {
			throw new KDException(DtsErrorCode.unsupport,
					new Object[] { "unsupport EsTransmitter`s mappingRule type:" + mappingRule });
		}
		// 设置扩展点所属region
		mapper.setRegion(region);
		return mapper;
	}
	
}
