/*
 * Sends and receives cluster-wide broadcasts through RabbitMQ fanout exchanges: one shared
 * exchange, plus one per app when the instance is split by app. Each consumer registration opens a
 * channel, declares the exchange and binds a fresh server-named queue consumed with auto-ack, so
 * every instance gets its own copy of each message. Producer channels are cached and rebuilt
 * lazily under a lock on BroadcastService.class. A timer re-registers consumers whose channels
 * have closed.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.broadcast.Configure;
import kd.bos.mq.support.QueueManager;

public class RabbitBroadcast
  extends Broadcast
{
  /**
   * Shared by consumers and producers; if mq.debug.queue.tag is unset, the text "null" is
   * appended.
   */
  protected static final String EXCHANGE_NAME = "exchange_fanout_" + Instance.getClusterName() + System.getProperty("mq.debug.queue.tag");
  protected static final String EXCHANGE_REGION = "broadcast";
  protected static final String EXCHANGE_TYPE = "fanout";
  private static final Log logger = LogFactory.getLog(RabbitBroadcast.class);
  
  private static Channel consumerChannel;
  
  private static Map<String, Channel> appConsumersChannels = new HashMap<>();
  /**
   * Concurrent because the fast path in getBoradcastProducerChannel(appid) reads it without the
   * lock.
   */
  private static Map<String, Channel> appPordecersChannels = new ConcurrentHashMap<>();
  
  private Channel prodecerChannel;

  
  // periodically re-registers broadcast consumers whose channels were closed
  static {
    // The monitor starts only when the broadcast queue type is rabbitmq; the first check runs
    // after 300000 ms (5 minutes), then every 60000 ms (1 minute).
    String type = QueueManager.getMQType("broadcast");
    if ("rabbitmq".equals(type)) {
      Timer timer = new Timer("MQConsumerChannelMonitor");
      
      timer.scheduleAtFixedRate(new TimerTask()
          {
            public void run() {
              if (ChannelFactory.isChannelNeedReBuild(RabbitBroadcast.consumerChannel)) {
                
                try {
                  RabbitBroadcast.logger.error("broadcast consumer mqchannel is closed,re registe ");
                  RabbitBroadcast.regist();
                } catch (Exception e) {
                  RabbitBroadcast.logger.error("registe broadcast consumer error,can't init mqchannel", e);
                } 
              }
              if (Instance.isAppSplit()) {
                // regist(appId) only replaces the value of a key already present, which is not a
                // structural change, so this iteration keeps going.
                RabbitBroadcast.appConsumersChannels.forEach((appid, channel) -> {
                      if (ChannelFactory.isChannelNeedReBuild(channel)) {
                        try {
                          RabbitBroadcast.regist(appid);
                        } catch (Exception e) {
                          RabbitBroadcast.logger.error("registe app broadcast consumer error,can't init mqchannel,app is " + appid, e);
                        } 
                      }
                    });
              }
            }
          },  300000L, 60000L);
    } 
  }


  
  private static final String getAppExchangeName(String appId) {
    return EXCHANGE_NAME + "_" + appId;
  }
  
  /**
   * Synchronized on the class, like the no-arg regist, so the timer and registerBroadcastConsumer
   * never register at once; the no-arg queueDeclare gives a server-named, exclusive, auto-delete
   * queue.
   */
  private static synchronized void regist(String appId) throws IOException {
    Channel channel = ChannelFactory.getChannel("broadcast");
    String exchangeName = getAppExchangeName(appId);
    channel.exchangeDeclare(exchangeName, "fanout");
    String queueName = channel.queueDeclare().getQueue();
    channel.queueBind(queueName, exchangeName, "");
    RabbitBroadcastConsumer consumer = new RabbitBroadcastConsumer(channel);
    channel.basicConsume(queueName, true, consumer);
    appConsumersChannels.put(appId, channel);
  }

  
  private static synchronized void regist() throws IOException {
    Channel channel = ChannelFactory.getChannel("broadcast");
    channel.exchangeDeclare(EXCHANGE_NAME, "fanout");
    String queueName = channel.queueDeclare().getQueue();
    channel.queueBind(queueName, EXCHANGE_NAME, "");
    RabbitBroadcastConsumer consumer = new RabbitBroadcastConsumer(channel);
    channel.basicConsume(queueName, true, consumer);
    
    // Stored only after basicConsume succeeds, so a failed registration leaves the closed channel
    // in place for the monitor to retry.
    consumerChannel = channel;
  }

  
  /**
   * Registers the shared consumer first; app consumers follow only on split instances, and only
   * for app ids in the broadcast-capable set. Any failure is wrapped in a KDException.
   */
  public void registerBroadcastConsumer() {
    try {
      regist();
      
      if (!Instance.isAppSplit()) {
        return;
      }
      String[] appIds = Instance.getAppIds();
      if (appIds == null) {
        return;
      }
      Set<String> supportedAppids = Configure.getSupportBroadcastAppids();
      for (String appId : appIds) {
        if (supportedAppids.contains(appId)) {
          regist(appId);
        }
      } 
    } catch (Exception e) {
      throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { "can't init mqchannel" });
    } 
  }

  
  public void broadcastMessage(byte[] message) {
    // Returns silently when the system property boradcast.disable is "true".
    if (broadcastDisable()) {
      return;
    }
    Channel ch = null;
    try {
      ch = getBoradcastProducerChannel();
      // Fanout ignores the routing key, so the empty key reaches every bound queue; no message
      // properties are set.
      ch.basicPublish(EXCHANGE_NAME, "", null, message);
    } catch (IOException e) {
      try {
        if (ch != null) {
          Connection con = ch.getConnection();
          // Aborting closes every channel on the connection, so isChannelNeedReBuild reports true
          // and the next publish builds a new channel.
          con.abort();
        } 
      } catch (Exception ee) {
        logger.error("broadcast Message exception", ee);
      } 
      throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { "boradcast message error " });
    } 
  }


  
  private boolean broadcastDisable() {
    return Boolean.getBoolean("boradcast.disable");
  }


  
  /**
   * Double-checked: the unlocked read serves the usual case and the locked re-check keeps two
   * threads from both building a channel. The exchange is declared before caching, so publishes
   * never target an undeclared exchange.
   */
  private Channel getBoradcastProducerChannel() {
    if (!ChannelFactory.isChannelNeedReBuild(this.prodecerChannel)) {
      return this.prodecerChannel;
    }
    
    synchronized (BroadcastService.class) {
      if (ChannelFactory.isChannelNeedReBuild(this.prodecerChannel)) {
        try {
          Channel channel = ChannelFactory.getChannel("broadcast");
          if (channel == null) {
            throw new KDException(BosErrorCode.mqException, new Object[] { "get mqchannel  is null" });
          }
          
          channel.exchangeDeclare(EXCHANGE_NAME, "fanout");
          this.prodecerChannel = channel;
        } catch (IOException e) {
          throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { "can't create channel" });
        } 
      }
    } 
    return this.prodecerChannel;
  }

  
  public void broadcastMessage(String appid, byte[] message) {
    if (broadcastDisable()) {
      return;
    }
    // Throws for an app id outside the configured set, even when the instance is not split.
    if (!Configure.getSupportBroadcastAppids().contains(appid)) {
      throw new KDException(BosErrorCode.mqException, new Object[] { "app " + appid + " not support broadcast" });
    }
    
    Channel ch = null;
    try {
      // Split instances publish to the app's own exchange, e.g. app "fi" goes to EXCHANGE_NAME +
      // "_fi"; otherwise the shared exchange reaches all consumers.
      if (Instance.isAppSplit()) {
        ch = getBoradcastProducerChannel(appid);
        ch.basicPublish(getAppExchangeName(appid), "", null, message);
      } else {
        ch = getBoradcastProducerChannel();
        ch.basicPublish(EXCHANGE_NAME, "", null, message);
      } 
    } catch (IOException e) {
      try {
        // This uses the channel the publish was attempted on.
        if (ch != null) {
          ch.getConnection().abort();
        }
      } catch (Exception ee) {
        logger.error("broadcast Message exception", ee);
      } 
      throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { appid + " appboradcast message error " });
    } 
  }


  
  private Channel getBoradcastProducerChannel(String appid) {
    Channel prodecerChannel = appPordecersChannels.get(appid);
    
    if (!ChannelFactory.isChannelNeedReBuild(prodecerChannel)) {
      return prodecerChannel;
    }
    
    synchronized (BroadcastService.class) {
      // Re-read under the lock because another thread may have stored a fresh channel since the
      // unlocked check.
      prodecerChannel = appPordecersChannels.get(appid);
      if (ChannelFactory.isChannelNeedReBuild(prodecerChannel)) {
        try {
          Channel channel = ChannelFactory.getChannel("broadcast");
          if (channel == null) {
            throw new KDException(BosErrorCode.mqException, new Object[] { appid + " get app mqchannel  is null" });
          }
          channel.exchangeDeclare(getAppExchangeName(appid), "fanout");
          prodecerChannel = channel;
          appPordecersChannels.put(appid, prodecerChannel);
        } catch (IOException e) {
          throw new KDException(e, BosErrorCode.rabbitmqException, new Object[] { appid + " can't create channel" });
        } 
      }
    } 
    return prodecerChannel;
  }
}
