/*
 * Configures logback from the log.config value of the global configuration and serves cached Log
 * wrappers. The constructor first registers custom converters for caller line, method and message
 * words, then loads the configuration, then watches log.config so each change reloads it. _getLog
 * keeps one Slf4JLoggerImpl per name.
 */
package kd.bos.logging.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.output.KDLineOfCallerConverter;
import kd.bos.logging.logback.output.KDMessageConverter;
import kd.bos.logging.logback.output.KDMethodOfCallerConverter;
import kd.bos.logging.slf4j.Slf4JLoggerImpl;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackFactory extends LogFactory {
	private static String CONFIG_KEY = "log.config";

	private static final Logger logger = LoggerFactory.getLogger(LogbackFactory.class);

	/**
	 * Converters are registered first because the pattern layouts built while configuring look up
	 * their converters in defaultConverterMap.
	 */
	public LogbackFactory() {
		initPattern();

		initConfig();

		initListener();
	}

	private void initConfig() {
		String config = ConfigurationFactory.getGlobalConfiguration().getProperty(CONFIG_KEY);

		// A missing value stops construction with an Error, so no LogbackFactory exists without
		// it.
		if (config == null) {
			throw new Error(CONFIG_KEY + " not configured.");
		}
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

		JoranConfigurator jc = new JoranConfigurator();

		jc.setContext(loggerContext);

		// reset drops the previous load's appenders and turbo filters, which is why
		// SpecialLevelFilter is added again after every doConfigure. If parsing throws, the error
		// is logged and the filter is not added.
		loggerContext.reset();
		try {
			jc.doConfigure(new ByteArrayInputStream(config.getBytes(Charsets.UTF_8)));

			loggerContext.addTurboFilter(new SpecialLevelFilter());
		} catch (JoranException ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	private void initListener() {
		// newValue is ignored; initConfig rereads the setting from the global configuration.
		ConfigurationUtil.observeChange(CONFIG_KEY, new ConfigurationChangeListener() {
			public void onChange(Object key, Object newValue) {
				LogbackFactory.this.initConfig();
			}
		});
	}

	private void initPattern() {
		PatternLayout.defaultConverterMap.put("L", KDLineOfCallerConverter.class.getName());
		PatternLayout.defaultConverterMap.put("line", KDLineOfCallerConverter.class.getName());
		PatternLayout.defaultConverterMap.put("M", KDMethodOfCallerConverter.class.getName());
		PatternLayout.defaultConverterMap.put("method", KDMethodOfCallerConverter.class.getName());
		PatternLayout.defaultConverterMap.put("m", KDMessageConverter.class.getName());
		PatternLayout.defaultConverterMap.put("message", KDMessageConverter.class.getName());
		PatternLayout.defaultConverterMap.put("msg", KDMessageConverter.class.getName());
	}

	private static final ConcurrentMap<String, Slf4JLoggerImpl> logMap = new ConcurrentHashMap();

	protected Log _getLog(String name) {
		Slf4JLoggerImpl log = logMap.get(name);
		if (log == null) {
			log = new Slf4JLoggerImpl(name);
			// Two threads may both build a logger. putIfAbsent keeps the first, and the other
			// thread returns the stored one, so each name maps to a single object.
			Slf4JLoggerImpl oldLog = logMap.putIfAbsent(name, log);
			if (oldLog != null) {
				return oldLog;
			}
		}
		return log;
	}
}
