/*
 * Builds a ShardedJedisPool with one shard per "host:port" in the URL. Every shard gets the same
 * password, taken from after the first slash and decoded, and the same ssl flag. The pool uses the
 * general commons-pool config and is registered with PoolMetric under the host list with colons as
 * dashes. It is returned inside JedisPool0.
 */
package kd.bos.redis.pool.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.pool.JedisPool0;
import kd.bos.redis.pool.JedisPoolConfigGeneral;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0Builder;
import kd.bos.util.StringUtils;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.util.Pool;

public class ShardBuilder implements Pool0Builder<ShardedJedis> {


    private static final Logger logger = LoggerFactory.getLogger(ShardBuilder.class);

    @Override
    public Pool0<ShardedJedis> build(String url, boolean ssl) {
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
        if (parts.length == 2) {
            // No query syntax here: all text after the first slash is the encoded password.
            password = parts[1];
            password =  Encrypters.decode(password);
            url = parts[0];
        }


        List<JedisShardInfo> infos = parseServer(url,password,ssl);

        // Uses the generic commons-pool config type, which is what ShardedJedisPool takes.
        GenericObjectPoolConfig config = new JedisPoolConfigGeneral().getGenericObjectPoolConfig();

        Pool<ShardedJedis> pool = new ShardedJedisPool(config, infos);
        String metricUrl = url.replaceAll(":","-");
        PoolMetric.setPool(pool,metricUrl,config.getMaxTotal());

        return new JedisPool0<ShardedJedis>(pool);
    }

    private List<JedisShardInfo> parseServer(String server,String password,boolean ssl) {
        List<JedisShardInfo> list = new ArrayList<>();
        // ip:port,ip:port,ip:port
        String[] parts = server.split(";|,");

        try {
            for (int i = 0; i < parts.length; i++) {
                // The port is trimmed before parsing, so "h: 6380" works, but the host is not
                // trimmed. An entry without exactly one colon is logged and skipped. A non-numeric
                // port throws, which becomes a KDException.
                String[] hap = parts[i].split(":");
                if(hap.length !=2){
                    logger.error("wrong redis config:" + parts[i]);
                }else{
                    JedisShardInfo info = new JedisShardInfo(hap[0],Integer.parseInt(hap[1].trim()),ssl);
                    // Every shard gets the same password, which is null when the URL had no slash.
                    info.setPassword(password);
                    list.add(info);
                }
            }

        } catch (Exception t) {
            logger.error("error parse redis server:" + server, t);
            throw new KDException(t, BosErrorCode.configRedisConfig, "error parse redis server:" + server);
        }

        return list;
    }
}
