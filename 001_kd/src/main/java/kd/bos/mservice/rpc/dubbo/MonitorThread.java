/*
 * Background thread that removes stale provider registrations from ZooKeeper. Each pass lists
 * provider URLs under every root path from DubboHealthManager and reads the live instance ids from
 * Redis. It marks any URL whose "default.instance.id" is not among them, then deletes URLs marked
 * on two consecutive passes, only while the system property "dubbo.registry.monitor.enable" is
 * true. The loop runs until end() sets the volatile flag, and a failing pass is logged without
 * stopping the thread.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.zookeeper.ZookeeperClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.keepalive.LivingKeeperUtils;
import kd.bos.redis.JedisClient;

public class MonitorThread extends Thread {
   /**
    * Volatile so a write from end() on another thread is seen at the next loop check; the loop
    * exits only after the current pass and pause finish.
    */
   private volatile boolean isStoped = false;
   private static final Log log = LogFactory.getLog(MonitorThread.class);
   private static final String LIVINGNODES = "livingNodes";
   @Override
   public void run() {
       // Candidates from the previous pass; it stays null until the first pass completes, so the
       // first scan never deletes anything.
       Set<String> pre = null;
       while (!isStoped) {
           try {
               Map<String,List<String>> urlsMap = getRegistryUrls();
               Set<String> clusterInstances = getLivingInstances();
               Set<String> removeurls = new HashSet<>(4);
               urlsMap.forEach((parentPath,urls)->{
                   urls.forEach(url->{
                        String instanceId = getInstanceId(url);
                        // URLs with no parseable instance id are never marked, so only
                        // registrations that carry the id can be removed.
                        if(instanceId !=null && !clusterInstances.contains(instanceId)){
                            removeurls.add(parentPath+"/"+url);
                        }
                   });
               });
               //第一次发现注册中心的僵尸节点，不删除，发现两次都是僵尸节点，则删除。
               if(pre !=null){
                   for (String rurl : removeurls) {
                       // The property is read for each candidate, so deletion can be switched on
                       // or off at runtime; while it is off, candidates are still tracked between
                       // passes.
                       if (pre.contains(rurl)&&Boolean.parseBoolean(System.getProperty("dubbo.registry.monitor.enable", "false"))) {
                           deleteFromZK(rurl);
                           log.warn(String.format("delete registry url which the node not response by MserviceMonitorThread,InstanceId: %s, url:%s", getInstanceId(rurl),rurl));
                       }
                   }
               }
               // Replaced after every successful pass, so an entry survives only if it is marked
               // twice in a row; if a pass throws earlier, the older set is kept.
               pre = removeurls;
           }catch (Throwable e){
               log.error("DubboHealthManager MonitorThread error" , e);
           }
           // Pauses about 0.7 seconds between passes; parkNanos may also return early.
           LockSupport.parkNanos(705032704L);
       }
   }
  private void deleteFromZK(String rurl ){
      String decoded = URL.decode(rurl);
      // The decoded form is used only to check that the path holds a URL, while the delete uses
      // the encoded path as stored in ZooKeeper.
      if(decoded.contains("://")) {
          ZookeeperClient zkclient = DubboHealthManager.getZkClient();
          zkclient.delete(rurl);
      }
  }

   private String getInstanceId(String url){
       String decoded = URL.decode(url);
       if(decoded.contains("://")) {
           URL childUrl =URL.valueOf(decoded);
           String instanceid = childUrl.getParameter("default.instance.id");
           if(instanceid!=null){
              // Returns the id interned, or null when the decoded text is not a URL or lacks the
              // parameter.
              return instanceid.intern();
           }
        }
       return null;
   }

  private Set<String> getLivingInstances(){
       try(JedisClient jedis = LivingKeeperUtils.createLivingMonitorJedisClient()){
           Map<String,String > instances = jedis.hgetAll(LivingKeeperUtils.clusterKey);
           Set<String> set = new HashSet<>(4);
           for (Map.Entry<String, String> entry :instances.entrySet()){
               String instanceid = entry.getValue();
               // A hash entry whose value no longer exists as a Redis key is removed from the
               // cluster hash. Live values are returned with the LivingKeeperUtils.PRE prefix
               // stripped, so PRE + "abc" yields "abc".
               if(jedis.exists(instanceid)){
                 set.add(instanceid.substring(LivingKeeperUtils.PRE.length()));
               }else{
                 jedis.hdel(LivingKeeperUtils.clusterKey,entry.getKey());
               }
           }
           return set;
       }
  }

   private Map<String,List<String>> getRegistryUrls(){
       ZookeeperClient zkclient = DubboHealthManager.getZkClient();
       Set<String>  rootPaths = DubboHealthManager.getRootPaths();
       Map<String,List<String>> rmap = new HashMap<>(2);
       rootPaths.forEach(rootPath->{
           List<String> interfaces = zkclient.getChildren(rootPath);
           for (String interfaceI : interfaces) {
               String parent;
               List<String> urls;
               // The "livingNodes" child under a root path is not an interface, so it is skipped.
               if (LIVINGNODES.equals(interfaceI)) {
                   continue;
               }
               parent = rootPath + "/" + interfaceI + "/" +"providers";
               urls = zkclient.getChildren(parent);
               // Only provider paths with at least one child are added, so a null or empty
               // children list adds no map entry.
               if(urls !=null && urls.size()>0){
                   rmap.put(parent,urls);
               }
           }
       });
       return rmap;
    }

   public void end(){
       isStoped = true;
   }
}
