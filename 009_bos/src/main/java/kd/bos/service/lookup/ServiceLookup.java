/*
 * Static facade through which callers find remote services once an MServiceLookup is installed.
 * While no implementation is set, lookup fails with an Error, and the message tells an RPC start
 * still in progress apart from no start at all. beginStartRpcService and endStartRpcService
 * bracket that start. getServiceAppId maps a possibly dotted app id to the owning app id by
 * checking system ids, then the registedAppIds property, then optionally custom ids, and it caches
 * each parsed comma list in clusterAppIds.
 */
package kd.bos.service.lookup;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.mservice.spi.rpc.MServiceLookup;

/**
 * 服务查找辅助类
 * 
 */
public final class ServiceLookup {
	private static MServiceLookup impl;
	private static long startTimesnap = -1;
	private static boolean isRpcServiceStarting = false;
	/**
	 * Maps a raw comma-separated id string to its parsed set, so each distinct property value is
	 * split once and kept under its own key.
	 */
	private static Map<String,Set<String>> clusterAppIds = new ConcurrentHashMap<String,Set<String>>(1);
	/**
	 * Filled by addSystemAppId; getSystemAppIds returns an unmodifiable view of this same set, so
	 * later additions show through it.
	 */
	private static Set<String> systemAppIds = new HashSet<String>();

	public static void setImpl(MServiceLookup lookup) {
		ServiceLookup.impl = lookup;
	}

	public static void endStartRpcService() {
		ServiceLookup.isRpcServiceStarting = false;
	}

	public static void beginStartRpcService(long timesnap) {
		ServiceLookup.startTimesnap = timesnap;
		ServiceLookup.isRpcServiceStarting = true;
	}

	/**
	 * The id-only form always throws, and callers must pass a class.
	 */
	public static <T> T lookup(String id) {
		throw new UnsupportedOperationException("Not supported. use lookup(class,appId) instead.");
	}
	
	/**
	 * 按类查找 bos 应用下的微服务
	 * @param clazz 服务接口
	 * @return 服务实例
	 */
	public static <T> T lookup(Class<T> clazz) {
		return ServiceLookup.lookup(clazz, "bos");
	}
	
	/**
	 * 按类和 appId 查找微服务，未找到时抛出异常
	 * @param clazz 服务接口
	 * @param appId 应用标识
	 * @return 服务实例
	 */
	public static <T> T lookup(Class<T> clazz, String appId) {
			if (ServiceLookup.impl == null) {
				if (ServiceLookup.isRpcServiceStarting) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					throw new Error("RpcService service is starting , start at: " + sdf.format(new Date(ServiceLookup.startTimesnap)));
				}
				throw new Error("ServiceLookup not implemented .");
			}
			// A null from the implementation becomes a RuntimeException naming the class and app
			// id, so callers never get null back.
			T t = ServiceLookup.impl.lookup(clazz, appId);
			if (t == null) {
				throw new RuntimeException("Mservice consumer by class '" + clazz + "' and appId '" + appId + "' not found.");
			}
			return t;
	}
	
	public static void addSystemAppId(String... appIds)
	{
		for( String id : appIds )
		{
			systemAppIds.add( id );
		}
	}

	public static Set<String> getSystemAppIds()
	{
		return Collections.unmodifiableSet( systemAppIds );
	}

	/* 服务对象的appId 是可能被继承的，最顶级的被继承的应该就是自定义的，或者是存在于注册的便捷开发集群的 appId 
	 */
	public static String getServiceAppId( String appId )
	{
		// Segments are tried from last to first: for "x.y.z", z is checked, then y, then x. The
		// first known segment wins, and "custom" is returned when none match.
		String [] leafAppIds = appId.split( "\\." );
		for( int i = leafAppIds.length - 1; i>= 0 ; --i )
		{
			String leafAppId =  _getServiceAppId( leafAppIds[ i ] );
			if( leafAppId != null )
			{
				return leafAppId;
			}
		}
		return "custom";
	}
	
	private static String _getServiceAppId( String appId )
	{
		if( systemAppIds.contains( appId ) )
		{
			return appId ;
		}
		String strAppIds = System.getProperty( "registedAppIds" );
		if( strAppIds != null )
		{
			Set< String > appIds = clusterAppIds.get( strAppIds );
			if( appIds == null )
			{
				String [] arrayAppids = strAppIds.split( "," );
				appIds = new HashSet<String>( arrayAppids.length );
				for( String id : arrayAppids )
				{
					appIds.add( id );
				}
				clusterAppIds.put( strAppIds ,appIds );
			}
			if( appIds.contains( appId ) )
			{
				return appId ;
			}
		}
		// Custom ids are used only when customAppIds.lookup is true, read from the system property
		// or else the global runtime properties. Otherwise strAppIds still holds the
		// registedAppIds value, so that set is checked again.
		if (Boolean.getBoolean("customAppIds.lookup")) {
			strAppIds = System.getProperty("customAppIds");
			if (strAppIds == null) {
				strAppIds = RuntimeGlobalProperties.get("customAppIds");
			}
		}
		if( strAppIds != null )
		{
			Set< String > appIds = clusterAppIds.get( strAppIds );
			if( appIds == null )
			{
				String [] arrayAppids = strAppIds.split( "," );
				appIds = new HashSet<String>( arrayAppids.length );
				for( String id : arrayAppids )
				{
					appIds.add( id );
				}
				clusterAppIds.put( strAppIds ,appIds );
			}
			if( appIds.contains( appId ) )
			{
				return appId ;
			}
		}
		return null;
	}
	
}
