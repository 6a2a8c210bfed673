/*
 * Picks one LogFactory when the class loads and hands out Log objects by class or name through it.
 * Without the logfactory.className system property it builds a LogbackFactory; otherwise it
 * instantiates the named class reflectively. The static block runs after factory is assigned, so
 * the slow, audit and perf loggers it initialises can already call getLog.
 */
package kd.bos.logging;

import kd.bos.logging.logback.LogbackAuditLogger;
import kd.bos.logging.logback.LogbackFactory;
import kd.bos.logging.logback.LogbackPerfLogger;
import kd.bos.logging.logback.LogbackSlowLogger;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogFactory{
	private static LogFactory factory = initFactory();

	private static final String LOGFACTORY_CLASS = "logfactory.className";

	private static final Logger logger = LoggerFactory.getLogger(LogFactory.class);

	static {
		LogbackSlowLogger.init();
		LogbackAuditLogger.init();
		LogbackPerfLogger.init();
	}

	public static Log getLog(Class<?> clazz) {
		return factory._getLog(clazz.getName());
	}

	/**
	 * appId is ignored; the result equals getLog(clazz).
	 */
	@Deprecated
	public static Log getLog(Class<?> clazz, String appId) {
		return factory._getLog(clazz.getName());
	}

	public static Log getLog(String name) {
		return factory._getLog(name);
	}

	protected abstract Log _getLog(String name);

	private static LogFactory initFactory() {
		if (isDefaultLogfactoryClass()) {
			return new LogbackFactory();
		}
		String className = System.getProperty(LOGFACTORY_CLASS);
		return createByClassName(className);
	}

	private static boolean isDefaultLogfactoryClass() {
		String className = System.getProperty(LOGFACTORY_CLASS);
		if (StringUtils.isEmpty(className)) {
			return true;
		}
		return false;
	}

	/**
	 * On any failure the error is logged and null is returned.
	 */
	private static LogFactory createByClassName(String className) {
		LogFactory logFactory = null;
		try {
			Class<?> clazz = Class.forName(className);
			logFactory = (LogFactory) clazz.newInstance();
		} catch (Exception e) {
			LoggerFactory.getLogger(LogFactory.class).error("Error: Can't create LogFactory by class:" + className, e);
		}
		return logFactory;
	}
}
