/*
 * Builds one Elasticsearch high-level REST client per region and caches it for later calls. The
 * settings come from the system property "elasticsearch.server.<region>", whose value is
 * properties-format text. getEsClient returns the cached client; on a region's first call,
 * getRestHighLevelClient reads the normalized settings from getServerConfig, turns the host list
 * into HttpHost entries, and hands them to createRestHighLevelClient. getServerConfig is public
 * and also returns defaults for index, cluster and shard settings that client creation does not
 * read.
 */
package kd.bos.elasticsearch.factory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.elasticsearch.common.EsConstants;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * ES服务获取（读取配置，创建客户端并按区域缓存）
 */
public class ElasticSearchFactory{
    /**
     * Shared by all threads; holds at most one client per region key, and nothing shown ever
     * removes an entry.
     */
    private static ConcurrentHashMap<String, RestHighLevelClient> highLevelMap = new ConcurrentHashMap<>();

    /**
     * 获取高等级客户端服务（每个区域一个实例）
     * @param region 服务区域
     * @return RestHighLevelClient
     */
    public static RestHighLevelClient getEsClient(String region){
        // computeIfAbsent builds the client only while the region is absent. If building throws,
        // for example because the region is not configured, nothing is cached, so a later call
        // tries again.
        return highLevelMap.computeIfAbsent(region,service -> getRestHighLevelClient(region));
    }

    /**
     * 获取高等级客户端服务
     * @param region 服务区域
     * @return RestHighLevelClient
     */
    private static RestHighLevelClient getRestHighLevelClient(String region){
        Map<String, String> configMap = getServerConfig(region);
        String userName = configMap.get(EsConstants.SERVER_USERNAME);
        String pwd =  configMap.get(EsConstants.SERVER_PW);
        String host = configMap.get(EsConstants.SERVER_HOST);
        List<HttpHost> hosts = new ArrayList<>(3);
        String[] hostArr = host.split(",");
        for (String s : hostArr) {
            String[] ipAndPort = s.split(":");
            hosts.add(new HttpHost(ipAndPort[0],Integer.parseInt(ipAndPort[1]),"http"));
        }
        return createRestHighLevelClient(hosts.toArray(new HttpHost[hosts.size()]),userName,pwd);
    }

    /**
     * 创建高等级客户端服务
     * @param httpHosts hosts
     * @param userName user
     * @param password password
     * @return RestHighLevelClient
     */
    private static RestHighLevelClient createRestHighLevelClient(final HttpHost[] httpHosts, String userName, String password) {
        // Credentials are set only when both username and password are configured; otherwise the
        // client connects without authentication. The stored password is decoded with
        // Encrypters.decode before use.
        if (userName != null && password != null) {
            password = Encrypters.decode(password);
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY applies the same credentials to every host in the list.
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
            return new RestHighLevelClient(RestClient.builder(httpHosts).setHttpClientConfigCallback(new RestClientBuilder
                    .HttpClientConfigCallback() {
                @Override
                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                    httpClientBuilder.disableAuthCaching();
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
            }));
        } else {
            return new RestHighLevelClient(RestClient.builder(httpHosts));
        }
    }

    /**
     * 从系统属性获取服务配置
     * @param region 区域配置
     * @return Map<String, String>
     */
    public static Map<String, String> getServerConfig(String region) {
        // For region "fulltext" the property read is "elasticsearch.server.fulltext"; a missing or
        // empty value fails at once rather than producing a client with no hosts.
        String key = EsConstants.SERVER_PREFIX + "." + region;
        String value = System.getProperty(key);
        if (StringUtils.isEmpty(value)) {
            // fulltext service is not configured.
            throw new KDException(BosErrorCode.bosElasticSearch, key + " the fulltext service is not configured.");
        }
        Map<String,String> result = new HashMap<>();
        Properties prop = new Properties();
        StringReader reader = new StringReader(value);
        try {
            prop.load(reader);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.bosElasticSearch, key + " configuration resolution error.", e);
        }
        // An explicit host wins. Otherwise host is built from ip plus httpport, falling back to
        // port, and at least one of these must be set.
        String host = prop.getProperty(EsConstants.SERVER_HOST);
        if(StringUtils.isEmpty(host)){
            String ipStr = prop.getProperty(EsConstants.SERVER_IP);
            if (StringUtils.isEmpty(ipStr)) {
                // ip or host can't be all empty
                throw new KDException(BosErrorCode.bosElasticSearch,
                    key + " configuration error: ip or host can't be all empty.");
            }
            result.put(EsConstants.SERVER_IP,ipStr.trim().toLowerCase());

            String httpPortStr = prop.getProperty(EsConstants.SERVER_HTTP_PORT);
            if (StringUtils.isEmpty(httpPortStr)) {
                httpPortStr = prop.getProperty(EsConstants.SERVER_PORT);
                if(StringUtils.isEmpty(httpPortStr)) {
                    // SERVER_PORT or SERVER_HTTP_PORT can't be all empty.
                    throw new KDException(BosErrorCode.bosElasticSearch,
                            key + " configuration error: port or httpport can't be all empty.");
                }
                result.put(EsConstants.SERVER_PORT,httpPortStr.trim());
            }else{
                result.put(EsConstants.SERVER_HTTP_PORT,httpPortStr.trim());
            }
            String serverPort = prop.getProperty(EsConstants.SERVER_PORT);
            if(StringUtils.isNotEmpty(serverPort)){
                result.put(EsConstants.SERVER_PORT,serverPort.trim());
            }
            host = ipStr + ":" + httpPortStr;
        }
        // Host is stored trimmed and lowercased whichever way it was obtained.
        result.put(EsConstants.SERVER_HOST,host.trim().toLowerCase());


        // Username and password are put in the map only when present, so a missing key reaches
        // createRestHighLevelClient as null and selects the unauthenticated branch.
        String username = prop.getProperty(EsConstants.SERVER_USERNAME);
        if (username != null) {
            result.put(EsConstants.SERVER_USERNAME,username);
        }

        String password = prop.getProperty(EsConstants.SERVER_PW);
        if (password != null) {
            result.put(EsConstants.SERVER_PW,password);
        }

        // Defaults when a key is absent: enable "true", index is the region name lowercased,
        // cluster name "elasticsearch", and 8000 total fields, 5 shards, 2 replicas.
        String enableStr = prop.getProperty(EsConstants.SERVER_ENABLE, "true");
        result.put(EsConstants.SERVER_ENABLE,enableStr.trim().toLowerCase());

        String indexStr = prop.getProperty(EsConstants.SERVER_INDEX, region);
        result.put(EsConstants.SERVER_INDEX,indexStr.trim().toLowerCase());

        String clusterNameStr = prop.getProperty(EsConstants.SERVER_CLUSTERNAME, "elasticsearch");
        result.put(EsConstants.SERVER_CLUSTERNAME,clusterNameStr);

        // The numeric settings are stored as raw strings and are not parsed or range-checked here,
        // so a bad value only fails where it is later read.
        String totalFieldsStr = prop.getProperty(EsConstants.SERVER_TOTAL_FIELDS, String.valueOf(EsConstants.DEFAULT_TOTAL_FIELDS));
        result.put(EsConstants.SERVER_TOTAL_FIELDS,totalFieldsStr);

        String shardsNumberStr = prop.getProperty(EsConstants.SERVER_SHARDS_NUMBER, String.valueOf(EsConstants.DEFAULT_SHARDS_NUMBER));
        result.put(EsConstants.SERVER_SHARDS_NUMBER,shardsNumberStr);

        String perlicasNumverStr = prop.getProperty(EsConstants.SERVER_REPLICAS_NUMBER, String.valueOf(EsConstants.DEFAULT_REPLICAS_NUMBER));
        result.put(EsConstants.SERVER_REPLICAS_NUMBER,perlicasNumverStr);

        return result;
    }

}
