/*
 * Builds a JedisCluster from a URL like "h1:7000,h2:7001/encodedPassword" and wraps it in a
 * SinglePool0, so every getResource returns the same cluster object. parseServer sets the password
 * field as a side effect, and createInstance reads it, so within build the parse must come first.
 * attachMetric then borrows one connection from each node pool. It reads that connection's host
 * and port by reflection and registers the node pool with PoolMetric under "host-port".
 */
package kd.bos.redis.pool.builder;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.pool.JedisPoolConfigGeneral;
import kd.bos.redis.pool.Pool0;
import kd.bos.redis.pool.Pool0Builder;
import kd.bos.redis.pool.SinglePool0;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Client;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;

public class ClusterBuilder implements Pool0Builder<JedisCluster> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterBuilder.class);

    /**
     * Written only by parseServer and read by createInstance. It is not reset between build calls
     * on the same builder.
     */
    private String password;

    @Override
    public Pool0<JedisCluster> build(String url, boolean ssl) {
        if(StringUtils.isBlank(url)){
            throw new NullPointerException("redis url can not be null!");
        }
        Set<HostAndPort> hosts = parseServer(url);

        JedisPoolConfig config = new JedisPoolConfigGeneral().getPoolConfig();

        JedisCluster jedis = createInstance(config,hosts);

        attachMetric(jedis,config);

        return new SinglePool0<JedisCluster>(jedis);
    }

	private JedisCluster createInstance(JedisPoolConfig config, Set<HostAndPort> hosts) {
		// Per the Jedis constructor, this uses a 2000 ms connection timeout, a 5000 ms socket
		// timeout and at most 5 attempts per command.
		return new JedisCluster(hosts, 2000, 5000, 5, password, config);
	}


    private void attachMetric(JedisCluster jedis, JedisPoolConfig config) {
        //临时从host:port获取数据
        jedis.getClusterNodes().values().forEach(nodePool -> {
            Jedis jed = nodePool.getResource();
		    // The "client" field is looked for on the direct superclass of the connection's class,
		    // and host and port two superclasses above the client's class. If "client" is not
		    // found, the node is not registered. If host or port is missing, the name becomes e.g.
		    // "null-7000".
		    Field[] fs = jed.getClass().getSuperclass().getDeclaredFields();
		    for(int i=0;i<fs.length;i++){
		      Field f = fs[i];
		      f.setAccessible(true);
		      if (f.getName().equals("client")) {
                  try {
                      Client client = (Client)f.get(jed);
                      Field[] fs2 = client.getClass().getSuperclass().getSuperclass().getDeclaredFields();
                      String host = null;
                      String port = null;
                      for(int j=0;j<fs2.length;j++){
                          Field f2 = fs2[j];
                          f2.setAccessible(true);
                          if (f2.getName().equals("host")) {
                              host = f2.get(client)+"";
                          } else if (f2.getName().equals("port")) {
                              port = f2.get(client)+"";
                          }
                      }
                      PoolMetric.setPool(nodePool,host+"-"+port, config.getMaxTotal());
                  } catch (Exception e) {
                      logger.warn("ClusterBuilder.attachMetric exception",e);
                  }
		      }
		    }
            // Hands the borrowed connection back once its address has been read, including after a
            // logged reflection failure.
            jed.close();

        });
    }

    private Set<HostAndPort> parseServer(String server) {
        // Splits at the first slash only. "a:1,b:2/xyz" gives servers "a:1,b:2" and a password
        // decoded from "xyz"; any later slashes stay in the password part.
        int index = server.indexOf('/');
        String[] parts = null;
        if(index != -1){
            parts = new String[]{server.substring(0,index),server.substring(index +1)};
        }else{
            parts = new String[]{server};
        }
        if (parts.length == 2) {
            password = Encrypters.decode(parts[1]);
            server = parts[0];
        }

        Set<HostAndPort> hosts = new HashSet<>();
        // ip:port,ip:port,ip:port
        parts = server.split(";|,");

        try {
            for (int i = 0; i < parts.length; i++) {
                String[] hap = parts[i].split(":");
                if(hap.length !=2){
                    logger.error("wrong redis config:" + parts[i]);
                }else{
                    HostAndPort hp = new HostAndPort(hap[0], Integer.parseInt(hap[1]));
                    hosts.add(hp);
                }
            }
            return hosts;
        } catch (Throwable t) {
            logger.error("error parse redis server:" + server, t);
            throw new KDException(t, BosErrorCode.configRedisConfig, "error parse redis server:" + server);
        }
    }
}
