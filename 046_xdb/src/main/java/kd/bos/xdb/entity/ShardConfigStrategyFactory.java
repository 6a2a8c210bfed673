/*
 * Builds a sharding strategy from a type name and a Java properties text, and offers sample
 * parameter texts for the type names. create parses the text once into a Properties object, passes
 * it to doCreate, which switches on the type and reads only the keys that type needs, then applies
 * the shared index_pk and pk_field settings to the result. sampleParamMap is filled once in the
 * static initializer and backs both getSampleParameter and getStrategys.
 */
package kd.bos.xdb.entity;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.MultiLangEnumBridge;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.BaseCustomStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.date.DateYearStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateHashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.DateHashStrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.hash.ModHashStrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.number.PKModStrategy;
import kd.bos.xdb.sharding.strategy.value.LongValueStrategy;

public class ShardConfigStrategyFactory
{
	/**
	 * Key of the reflective case in doCreate and of its sample entry; it equals the literal
	 * "custom_strategy" in the switch.
	 */
	private static final String CUSTOM_STRATEGY = "custom_strategy";
	private static final String INDEX_PK = "index_pk";
	private static final String PK_FIELD = "pk_field";
	
	/**
	 * A null params makes the StringReader constructor throw NullPointerException before any
	 * parsing happens.
	 */
	public static ShardingStrategy create(String type, String params)
	{
		Properties ps = new Properties();
		try
		{
			ps.load(new StringReader(params));
		}
		catch (IOException e)
		{
			throw ExceptionUtil.wrap(e);
		}
		
		// Shared settings are applied after construction: index_pk goes through
		// Boolean.parseBoolean, so a missing key or any text other than "true" (in any case) gives
		// false. Both setters cast to AbstractShardingStrategy, so every strategy built here must
		// be one, or a ClassCastException results.
		ShardingStrategy ss = doCreate(type, params, ps);
		
		((AbstractShardingStrategy)ss).setIndexPK(Boolean.parseBoolean(ps.getProperty(INDEX_PK)));
		
		// A blank or whitespace-only pk_field is skipped, so the strategy keeps whatever PK field
		// it already has.
		String pkField = ps.getProperty(PK_FIELD,"").trim();
		if(pkField.length()>0)
			((AbstractShardingStrategy)ss).setPKField(pkField);
		
		return ss;
	}
	
	/**
	 * Switching on a null type throws NullPointerException. Every "mod" read defaults to 3 and
	 * goes through Integer.parseInt, so "mod=4" gives 4 and "mod=x" throws NumberFormatException.
	 */
	private static ShardingStrategy doCreate(String type, String params, Properties ps)
	{
		switch(type)
		{
		case "DateDayStrategy":
		{
			return new DateDayStrategy();
		}
		case "DateMonthStrategy":
		{
			return new DateMonthSrategy();
		}
		case "DateYearStrategy":
		{
			return new DateYearStrategy();
		}
		case "PKModStrategy":
		{
			return new PKModStrategy(Integer.parseInt(ps.getProperty("mod", "3")));
		}
		case "DateHashStrategy":
		{
			// A missing or blank pattern falls back to yyyy-MM-dd here; IDSequenceStrategy falls
			// back to yyyy-MM instead.
			String pattern = ps.getProperty("pattern","").trim();
			if(pattern.length()==0)
				pattern = "yyyy-MM-dd";
			return new DateHashStrategy(pattern,Integer.parseInt(ps.getProperty("mod", "3")));
		}
		case "DateHashModStrategy":
		{
			String pattern = ps.getProperty("pattern","").trim();
			if(pattern.length()==0)
				pattern = "yyyy-MM-dd";
			return new DateHashModStrategy(pattern,Integer.parseInt(ps.getProperty("mod", "3")));
		}
		case "LongValueStrategy":
		{
			return new LongValueStrategy();
		}
		case "IDSequenceStrategy":
		{
			String pattern = ps.getProperty("pattern","").trim();
			if(pattern.length()==0)
				pattern = "yyyy-MM";
			return new IDSequenceStrategy(pattern);
		}
		case "ModHashStrategy":
		{
			// With no pattern the one-argument constructor is used, so the strategy's own default
			// applies rather than one chosen here.
			String pattern = ps.getProperty("pattern","").trim();
			if(pattern.length()==0)
				return new ModHashStrategy(Integer.parseInt(ps.getProperty("mod", "3")));
			return new ModHashStrategy(Integer.parseInt(ps.getProperty("mod", "3")),pattern);
		}
		case "HashModStrategy":
		{
			String pattern = ps.getProperty("pattern","").trim();
			if(pattern.length()==0)
				return new HashModStrategy(Integer.parseInt(ps.getProperty("mod", "3")));
			return new HashModStrategy(Integer.parseInt(ps.getProperty("mod", "3")),pattern);
		}
		case "MapStrategy":
		{
			// Properties is a Map of Object to Object, hence the raw copy. Every key is copied,
			// including index_pk and pk_field, so a text holding only "index_pk=true" already
			// passes the emptiness check.
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<String,String> paramMap = new HashMap(ps);
			if(paramMap.isEmpty())
				throw new IllegalArgumentException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_3", "创建MapStrategy时，参数为空"));
			
			return new MapStrategy(paramMap);
		}
		case "custom_strategy":
		{	
			String cls = ps.getProperty("cls");
			if(cls==null || cls.length()==0)
				throw new IllegalArgumentException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_1", "缺少cls参数"));
			
			// cls is removed so the constructor map holds only the remaining settings; create
			// later reads index_pk and pk_field, which stay in ps.
			ps.remove("cls");
			
			try
			{
				// The class must have a public constructor taking a Map and be a
				// BaseCustomStrategy. A missing class, a missing constructor or a failed cast is
				// caught below and rethrown as IllegalArgumentException with the cause attached.
				return (BaseCustomStrategy)Class.forName(cls).getDeclaredConstructor(Map.class).newInstance(new HashMap<>(ps));
			}
			catch(Exception e)
			{
				throw new IllegalArgumentException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_2", "创建策略")+cls+BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_3", "错误"),e);
			}
		}
		// not yet implemented
		case "DateValueStrategy":
		case "HashValueStrategy":
		case "LongMaskValueStrategy":
		case "ConsistentHashStrategy":
		case "MapValueStrategy":
		case "RangeValueStrategy":
		// The named types fall through to default, so they are rejected just like an unknown name,
		// and the message carries both type and params.
		default:
		{
			throw new UnsupportedOperationException(BosRes.get("bos-xdb-manager", "ShardingStrategyFactory_4", "不支持分片类型：type=")+type+", params="+params);
		}
		}
	}
	
	public static String getSampleParameter(String type)
	{
		MultiLangEnumBridge code = sampleParamMap.get(type);
		// An unknown type yields an empty string; otherwise the text is loaded through the
		// localisation bridge.
		return code == null ? "": code.loadKDString();
	}

	public static Set<String> getStrategys()
	{
		// Returns the map's live key set, so the result lists exactly the names registered in the
		// static block below.
		return sampleParamMap.keySet();
	}
	
	/**
	 * The field initializer sits above the static block, so the map exists before the puts run;
	 * moving the block above this line would make them fail.
	 */
	private static final Map<String,MultiLangEnumBridge> sampleParamMap = new HashMap<>();
	static
	{
		// Each sample is properties text in the form create parses, so it can be passed to create
		// as params.
		sampleParamMap.put("DateDayStrategy",new MultiLangEnumBridge("bos-xdb-manager", "ShardingStrategyFactory_5", "index_pk=true\n#无需其它参数", new Object[0]));
		sampleParamMap.put("DateMonthStrategy",new MultiLangEnumBridge("bos-xdb-manager", "ShardingStrategyFactory_5", "index_pk=true\n#无需其它参数", new Object[0]));
		sampleParamMap.put("DateYearStrategy",new MultiLangEnumBridge("bos-xdb-manager", "ShardingStrategyFactory_5", "index_pk=true\n#无需其它参数", new Object[0]));
		sampleParamMap.put("PKModStrategy",new MultiLangEnumBridge("index_pk=false\nmod=3"));
		sampleParamMap.put("DateHashStrategy",new MultiLangEnumBridge("index_pk=true\npattern=yyyy-MM-dd\nmod=3"));
		sampleParamMap.put("DateValueStrategy",new MultiLangEnumBridge("index_pk=true\npattern=yyyy-MM-dd"));			//尚未支持
		sampleParamMap.put("HashValueStrategy",new MultiLangEnumBridge("bos-xdb-manager", "ShardingStrategyFactory_5", "index_pk=true\n#无需其它参数", new Object[0]));	//尚未支持
		sampleParamMap.put("LongMaskValueStrategy",new MultiLangEnumBridge("index_pk=true\nmask=0xFFFFFFF0"));	//尚未支持
		sampleParamMap.put("LongValueStrategy",new MultiLangEnumBridge("bos-xdb-manager", "ShardingStrategyFactory_5", "index_pk=true\n#无需其它参数", new Object[0]));
		sampleParamMap.put("ModHashStrategy",new MultiLangEnumBridge("index_pk=true\nmod=3"));
		sampleParamMap.put("ConsistentHashStrategy",new MultiLangEnumBridge("bos-xdb-manager", "ShardingStrategyFactory_6", "index_pk=true\n#暂不支持\nseg=100000000,200000000,300000000,400000000,500000000,600000000,700000000,800000000,900000000,1000000000,1100000000,1200000000", new Object[0]));	//尚未支持
		sampleParamMap.put("MapValueStrategy",new MultiLangEnumBridge("bos-xdb-manager", "ShardingStrategyFactory_7", "index_pk=true\n#暂不支持\none2one=false\n1=A,B\n2=C,D,E\n3=*", new Object[0]));
		sampleParamMap.put("RangeValueStrategy",new MultiLangEnumBridge("bos-xdb-manager", "ShardingStrategyFactory_8", "index_pk=true\n#暂不支持\ntype=date\n1=[,2017-01-01)\n2=[2017-01-01,2018-06-01)\n3=[2018-06-01,)", new Object[0]));
		sampleParamMap.put(CUSTOM_STRATEGY,new MultiLangEnumBridge("index_pk=true\ncls=kd.bos.xdb.biz.strategy.GLVoucherOrgPeriodStrategy\neach_year_period_mod=4\npk_field=fid\n#..."));
	}
}
