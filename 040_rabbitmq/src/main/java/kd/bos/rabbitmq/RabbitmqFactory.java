/*
 * Hands out one shared RabbitMQ connection per server key and builds it from a properties-format
 * string kept in the JVM system property named by that key. getConnection serves an open cached
 * connection from poolMap, or else calls createConnection under the class lock and stores the
 * result. createConnection reads host, credentials, timeouts and TLS settings, building a TLS
 * context with initSslSupport or with the JVM default trust store. It then opens the connection on
 * an executor taken from executorMap, which is filled once per key through getExecutorService.
 * Both maps are static, so every caller in the JVM shares them.
 */
package kd.bos.rabbitmq;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.context.OperationContextCreator;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.FileUtils;

import org.apache.log4j.Logger;

public class RabbitmqFactory {
	/**
	 * Boolean.getBoolean reads the system property, so "mq.parallel.disable=true" gives 10 threads
	 * and anything else gives 2; it is read once, when the class loads.
	 */
	private static final int DEFAULT_THREAD_NUM = Boolean.getBoolean("mq.parallel.disable") ? 10 : 2;
	private static Logger logger = Logger.getLogger(RabbitmqFactory.class);
	private static ConcurrentHashMap<String, Connection> poolMap = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, ExecutorService> executorMap = new ConcurrentHashMap<>();

	/**
	 * Any failure while creating, including the KDException already raised by createConnection, is
	 * logged and rethrown as a KDException with the rabbitmqConfiguration code.
	 */
	public static Connection getConnection(String serverKey) {
		// Runs on every call, cache hits included, before any connection work.
		OperationContextCreator.getOrCreateForMq();
		// Lock-free fast path: an open cached connection is returned without entering the
		// synchronized block.
		if (poolMap.containsKey(serverKey)) {
			Connection con = poolMap.get(serverKey);
			if (con.isOpen()) {
				return con;
			}
		}
		synchronized (RabbitmqFactory.class) {
			// Checked again under the lock so that threads which all found a missing or closed
			// connection create only one new connection.
			if (poolMap.containsKey(serverKey)) {
				Connection con = poolMap.get(serverKey);
				if (con.isOpen()) {
					return con;
				}
			}
			try {
				Connection client = createConnection(serverKey);
				// Overwrites a closed connection for this key with the new one.
				poolMap.put(serverKey, client);
				return client;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
			}
		}
	}

	private static Connection createConnection(String serverKey) {
		// The property value is parsed by Properties.load, so it holds lines such as "host=mq1"
		// and "port=5672"; with no such property the call fails at once.
		String serverInfo = System.getProperty(serverKey);
		if (serverInfo == null) {
			throw new KDException(BosErrorCode.mqServerConfiguration, "rabbit server not config for " + serverKey);
		}
		Properties prop = new Properties();
		StringReader reader = new StringReader(serverInfo);
		try {
			prop.load(reader);
			ConnectionFactory factory = new ConnectionFactory();
			// requireNonNull rejects only a missing key, and the NullPointerException ends up as a
			// KDException in the catch below; an empty value still passes.
			String value = Objects.requireNonNull(prop.getProperty("host"), "host can't be empty.");
			factory.setHost(value);
			value = prop.getProperty("port");
			// A missing or blank port leaves the ConnectionFactory default in place.
			if (value != null && value.trim().length() > 0) {
				factory.setPort(Integer.parseInt(value.trim()));
			}
			value = Objects.requireNonNull(prop.getProperty("user"), "user can't be empty.");
			factory.setUsername(value);
			value = Objects.requireNonNull(prop.getProperty("password"), "password can't be empty.");
			// 此处密码为加密后的密码，需要解密
			value = Encrypters.decode(value);
			factory.setPassword(value);
			value = Objects.requireNonNull(prop.getProperty("vhost"), "vhost can't be empty.");
			factory.setVirtualHost(value);

			// 超时时间
			value = prop.getProperty("rpc.timeout", "60000");
			// Unset values fall back to 60000 ms for channel RPCs and 3000 ms for connecting; a
			// non-numeric value throws NumberFormatException, which becomes a KDException.
			factory.setChannelRpcTimeout(Integer.parseInt(value));

			value = prop.getProperty("connection.timeout", "3000");
			factory.setConnectionTimeout(Integer.parseInt(value));

			value = prop.getProperty("ssl.enable", "false");
			// Boolean.parseBoolean ignores case, so only "true" in any case turns TLS on.
			if (Boolean.parseBoolean(value)) {
				String certificate = prop.getProperty("certificate.enable", "false");
				// With client certificates on, all four paths and passwords are required.
				if (Boolean.parseBoolean(certificate)) {
					String clientPath = FileUtils.checkFileUrl(
							Objects.requireNonNull(prop.getProperty("ssl.certificate.clientPath"), "ssl.certificate.clientPath can't be empty."));
					String trustPath = FileUtils.checkFileUrl(
							Objects.requireNonNull(prop.getProperty("ssl.certificate.trustPath"), "ssl.certificate.trustPath can't be empty."));
					String sslClientPassword = Objects.requireNonNull(prop.getProperty("ssl.certificate.keyPassword"), "ssl.certificate.keyPassword can't be empty.");
					String sslTruststorePassword = Objects.requireNonNull(prop.getProperty("ssl.certificate.trustPassword"), "ssl.certificate.trustPassword can't be empty.");
					SSLContext sslContext = initSslSupport(clientPath, trustPath, sslClientPassword, sslTruststorePassword);
					// 基于证书信息的设置
					factory.useSslProtocol(sslContext);
				} else {
					// 基于默认的证书信息的设置
					TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// A null KeyStore makes the factory use the JVM default trust store, and with
					// no key managers no client certificate is sent.
					defaultTmf.init((KeyStore) null);
					SSLContext defaultSslContext = SSLContext.getInstance("TLSv1.2");
					defaultSslContext.init(null, defaultTmf.getTrustManagers(), null);
					factory.useSslProtocol(defaultSslContext);
				}
			}
			// Each server key gets its own fixed pool, so threads are not shared across server
			// keys. The pool is kept for later attempts and reconnects of the same key.
			ExecutorService es = executorMap.computeIfAbsent(serverKey, key -> getExecutorService(key, prop));

			// Consumer callbacks for this connection are dispatched on the per-key executor.
			Connection connection = factory.newConnection(es);
			return wrap(connection);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
		}
	}

	private static ExecutorService getExecutorService(String serverKey, Properties prop) {
		String threadNumber = prop.getProperty("threadNumber");
		int threadNum = DEFAULT_THREAD_NUM;
		if (threadNumber != null) {
			// A non-numeric value throws NumberFormatException, and zero or a negative count makes
			// newFixedThreadPool throw IllegalArgumentException; either way computeIfAbsent stores
			// nothing.
			threadNum = Integer.parseInt(threadNumber.trim());
		}
		ExecutorService es = Executors.newFixedThreadPool(threadNum, new ThreadFactory() {
			private AtomicInteger atomicInteger = new AtomicInteger(0);
			public Thread newThread(Runnable r) {
				// The counter belongs to one pool, so thread names restart at MQ-rabbit-pool-1 for
				// every server key.
				return new Thread(r, "MQ-rabbit-pool-" + atomicInteger.incrementAndGet());
			}
		});
		return ThreadLifeCycleManager.wrapExecutorService(es);
	}

	private static Connection wrap(Connection connection) {
		return connection;
	}

	private static SSLContext initSslSupport(String clientPath, String trustPath, String sslClientPassword, String sslTruststorePassword) {
		SSLContext sslContext = null;
		// Both files are opened in try-with-resources, so they are closed on success and on
		// failure.
		try (FileInputStream clientPathStream = new FileInputStream(clientPath);
			 FileInputStream trustPathStream = new FileInputStream(trustPath)) {

			// Passwords are trimmed first, so " secret " opens a store protected by "secret"; this
			// same passphrase also recovers the private key below.
			final char[] clientPassphrase = sslClientPassword.trim().toCharArray();
			// 客户端密钥
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(clientPathStream, clientPassphrase);

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, clientPassphrase);

			// 服务器证书
			final char[] trustPassphrase = sslTruststorePassword.trim().toCharArray();
			KeyStore tks = KeyStore.getInstance("JKS");
			tks.load(trustPathStream, trustPassphrase);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(tks);

			// 创建SSLContext
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException | KeyManagementException e) {
			logger.error("message:" + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
		}
		// Any failure above throws, so a returned context is never null.
		return sslContext;
	}
}
