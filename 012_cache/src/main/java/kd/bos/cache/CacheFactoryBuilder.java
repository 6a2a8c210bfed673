package kd.bos.cache;

/**
 * Builds the JVM's common CacheFactory.
 */
public class CacheFactoryBuilder {

	public CacheFactory build() {
		return new CacheFactoryImpl();
	}
}
