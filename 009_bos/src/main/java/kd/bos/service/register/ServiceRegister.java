package kd.bos.service.register;

import kd.bos.mservice.spi.rpc.MServiceRegister;

/**
 * 注册服务辅助类
 * 
 * 
 */
public final class ServiceRegister {
	private static MServiceRegister impl;
	
	public static void setImpl(MServiceRegister impl) {
		// A null argument is ignored, so an implementation set earlier stays in place.
		if (impl == null)
			return;
		ServiceRegister.impl = impl;
	}

	/**
	 * 注册服务消费者,name为标识，config为配置
	 * @param name 标识
	 * @param config 配置
	 */
	public static void registerConsumer(String name, String config) {
		// impl starts null, so calls before setImpl fail with NullPointerException.
		ServiceRegister.impl.registerConsumer(name, config);
	}
	
	/**
	 * 注册服务提供者,name为标识，config为配置
	 * @param name 标识
	 * @param config 配置
	 */
	public static void registerService(String name, String config) {
		ServiceRegister.impl.registerService(name, config);
	}
}
