/*
 * Builds a JedisPool for one server from "host[:port][/encodedPassword]", with the port defaulting
 * to 6379. When ssl is set, it tries to build a TLS 1.2 socket factory trusting the certificates
 * in a trust store named by system properties. If that throws, it logs a warning and passes a null
 * factory, with ssl still on. The pool is registered with PoolMetric under "host-port" and
 * returned inside JedisPool0.
 */
package kd.bos.redis.pool.builder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.encrypt.Encrypters;
import kd.bos.redis.pool.JedisPool0;
import kd.bos.redis.pool.JedisPoolConfigGeneral;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0Builder;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.util.Pool;

public class StandaloneBuilder implements Pool0Builder<Jedis> {

    private static final Logger logger = LoggerFactory.getLogger(StandaloneBuilder.class);

	@Override
	public Pool0<Jedis> build(String url, boolean ssl) {
        if(StringUtils.isBlank(url)){
            throw new NullPointerException("redis url can not be null!");
        }
        int index = url.indexOf('/');
        String[] parts = null;
        if(index != -1){
            parts = new String[]{url.substring(0,index),url.substring(index +1)};
        }else{
            parts = new String[]{url};
        }

        String[] hostAndPort = null;
        String password = null;
        if(parts.length==2){
            password = parts[1];
            password = Encrypters.decode(password);
            hostAndPort = parts[0].split(":");
            // keep the password part out of logs and metric names
            url = parts[0];
        }else{
            hostAndPort = url.split(":");
        }

        int port = 6379;
        // "cache1/xyz" gives host cache1 and port 6379; "cache1:6380" gives port 6380. "a:b:c" has
        // three parts, so the host is "a" and the port stays 6379. A non-numeric port throws
        // uncaught.
        String host = hostAndPort[0];
        if(hostAndPort.length ==2){
            port = Integer.parseInt(hostAndPort[1]);
        }

        JedisPoolConfig config = new JedisPoolConfigGeneral().getPoolConfig();

        SSLSocketFactory sslSocketFactory;
        try {
            // Any exception while loading the trust store falls to the catch below.
            sslSocketFactory = ssl ? createTrustStoreSslSocketFactory() : null;
        } catch (Exception e) {
            sslSocketFactory = null;
            logger.warn("redis {}  not use ssl cert ,only on ssl",url,e);
        }
        // 5000 ms timeout. The trailing nulls are the SSL parameters and hostname verifier.
        Pool<Jedis> pool = new JedisPool(config,host,port,5000,password,ssl,sslSocketFactory,null,null);
        // "cache1:6380" becomes "cache1-6380". The url no longer holds the password part here.
        String metricUrl = url.replaceAll(":","-");
        PoolMetric.setPool(pool,metricUrl,config.getMaxTotal());
        return new JedisPool0<Jedis>(pool);
	}

    private static SSLSocketFactory createTrustStoreSslSocketFactory()
            throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, KeyManagementException

    {
        // Both properties go through FileUtils.checkFileUrl. The first result is used as a file
        // path, the second as the KeyStore type.
        String trustStorePath = kd.bos.util.FileUtils
                .checkFileUrl(System.getProperty("redis.serversForCache.ssl.trustStore"));

        String trustStoreType = kd.bos.util.FileUtils
                .checkFileUrl(System.getProperty("redis.serversForCache.ssl.trustStoreType"));
        KeyStore trustStore = KeyStore.getInstance(trustStoreType);
        try (InputStream inputStream = new FileInputStream(trustStorePath)) {
            // With a null password the store loads without an integrity check.
            trustStore.load(inputStream, null);
        }
        // Only trust managers are given, with no key managers, so the client presents no
        // certificate of its own.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
        trustManagerFactory.init(trustStore);
        TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }
}
