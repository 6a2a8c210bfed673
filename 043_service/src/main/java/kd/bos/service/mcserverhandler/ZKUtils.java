/*
 * Writes and reads ZooKeeper nodes as strings through the Curator client that ZKFactory returns
 * for a given URL; both methods reject an empty URL or key with a KDException.
 */
package kd.bos.service.mcserverhandler;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

public class ZKUtils {
    public static void setZkData(String zkUrl, String key, String value) throws Exception {
        if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode("error", Resources.getString("zkUrl和key不允许为空.", "ZKUtils_0", "bos-service-core", new Object[0])), new Object[0]);
        }
        CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
        // Existing nodes are overwritten; missing ones are created as persistent nodes, with
        // missing parents created as container nodes. A null value is stored as null data.
        if(zkClient.checkExists().forPath(key)==null) {
            zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(key,
                value == null ? null : value.getBytes());
        }else {
            zkClient.setData().forPath(key, value == null ? null : value.getBytes());
        }
    }
    
    public static String getZkData(String zkUrl, String key) throws Exception {
        if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode("error", Resources.getString("zkUrl和key不允许为空.", "ZKUtils_0", "bos-service-core", new Object[0])), null);
        }
        CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
        // ZooKeeper's getData fails for a missing node; bytes are decoded with the platform
        // default charset, matching the getBytes() used by setZkData.
        byte[] bytes = zkClient.getData().forPath(key);
        return new String(bytes);
    }
    
}
