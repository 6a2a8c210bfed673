/*
 * Builds a JedisSentinelPool from "s1:26379,s2:26379/suffix". The suffix is either an encoded
 * password or a query "?mastername=...&password=...", and the master name defaults to "mymaster".
 * Any password found goes through Encrypters.decode, and each sentinel entry must be "host:port".
 * The pool is registered with PoolMetric under the address list with colons turned to dashes, then
 * returned inside JedisPool0.
 */
package kd.bos.redis.pool.builder;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.pool.JedisPool0;
import kd.bos.redis.pool.JedisPoolConfigGeneral;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0Builder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.util.Pool;

public class SentinelBuilder implements Pool0Builder<Jedis> {

    private static final String MASTERNAME = "mymaster";

    private static final String MASTERNAME_KEY = "mastername";

    private static final String PASS = "password";

    private static final Logger logger = LoggerFactory.getLogger(SentinelBuilder.class);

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

        String password = null;
        String masterName = MASTERNAME;

        if (parts.length == 2) {
            String part1 = parts[1];
            // "?mastername=m1&password=abc" gives master m1 and password "abc" before decoding.
            // "abc" with no '?' is taken whole as the password. Unknown query keys are ignored.
            if(part1.startsWith("?")){
                part1 = part1.substring(1);
                Properties params = parseParm(part1);
                String mn = params.getProperty(MASTERNAME_KEY);
                if(mn != null){
                    masterName = mn;
                }
                password = params.getProperty(PASS);
            }else{
                password = parts[1];
            }
            // Runs on whatever was found, including null when the query has no password key.
            password =  Encrypters.decode(password);
            url = parts[0];
        }

        Set<String> sentinelHosts = parseServer(url);

        JedisPoolConfig config = new JedisPoolConfigGeneral().getPoolConfig();

        // 5000 ms timeout. The sentinels are asked for the current address of the master group
        // named here.
        Pool<Jedis> pool = new JedisSentinelPool(masterName, sentinelHosts, config, 5000, password);
        String metricUrl = url.replaceAll(":","-");
        PoolMetric.setPool(pool,metricUrl,config.getMaxTotal());
        return new JedisPool0<Jedis>(pool);
    }

    /**
     * "k=" yields an empty value. "k=a=b" keeps "a=b". Parameters without "=" are ignored.
     */
    private Properties parseParm(String part1) {
        String[] params = null;
        // Pairs are split on '&'. If a key appears twice, put keeps the later value.
        if(part1.contains("&")){
             params = part1.split("&");
        }else{
            params = new String[]{part1};
        }
        Properties prop = new Properties();
        for (String p : params) {
            if(p.contains("=")){
                String[] param = p.split("=", 2);
                if(param.length==1){
                    prop.put(param[0],"");
                }else{
                    String key = param[0];
                    String value = param[1];
                    prop.put(key,value);
                }
            }
        }
        return prop;
    }

    private Set<String> parseServer(String server) {
        Set<String> sentinelHosts = new HashSet<>();
        // ip:port,ip:port,ip:port
        String[] parts = server.split(";|,");

        try {
            for (int i = 0; i < parts.length; i++) {
                // An entry is kept as its original text when it has exactly one colon. The port is
                // not parsed here, so "h:abc" is kept. Other entries are logged and dropped, and
                // the set may end up empty.
                String[] hap = parts[i].split(":");
                if(hap.length !=2){
                    logger.error("wrong redis config:" + parts[i]);
                }else{
                    sentinelHosts.add(parts[i]);
                }
            }
            return sentinelHosts;
        } catch (Exception t) {
            logger.error("error parse redis server:" + server, t);
            throw new KDException(t, BosErrorCode.configRedisConfig, "error parse redis server:" + server);
        }
    }
}
