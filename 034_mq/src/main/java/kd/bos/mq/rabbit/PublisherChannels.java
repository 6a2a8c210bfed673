/*
 * Keeps one RabbitMQ channel per server key for each publishing thread, so threads never share a
 * channel. A ThreadLocal hands each thread its own container, which is also recorded in a
 * concurrent map keyed by thread. Creating a new container first sweeps that map and closes the
 * channels of threads that have died. getChannel reuses the thread's channel while it and its
 * connection are open, and otherwise builds a new one.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class PublisherChannels
{
  private static final Map<Thread, CloseableChannels> threadChannels = new ConcurrentHashMap<>();

  private static ThreadLocal<CloseableChannels> local = new ThreadLocal<CloseableChannels>()
    {
      protected PublisherChannels.CloseableChannels initialValue() {
        closeDeadThreadChannels();
        PublisherChannels.CloseableChannels c = new PublisherChannels.CloseableChannels();
        threadChannels.put(Thread.currentThread(), c);
        return c;
      }
    };

  private static void closeDeadThreadChannels() {
    threadChannels.entrySet().removeIf(e -> {
          if (e.getKey().isAlive()) {
            return false;
          }
          try {
            e.getValue().close();
          } catch (IOException ex) {
            ExceptionLogger.log("mqchannel close error", ex);
          }
          return true;
        });
  }

  
  public static Channel getChannel(String region) {
    String key = ChannelFactory.getRegionServerKey(region);
    CloseableChannels channelContainter = local.get();
    // Lookup is by server key, so regions without their own server property share this thread's
    // single "mq.server" channel.
    Channel channel = channelContainter.get(key);
    
    if (ChannelFactory.isChannelNeedReBuild(channel)) {
      Channel c = null;
      // up to two attempts, pausing 300 ms between them
      for (int i = 0; i < 2; i++) {
        
        // Only a null result is retried; an IOException inside ChannelFactory.getChannel surfaces
        // at once as KDException.
        c = ChannelFactory.getChannel(region);
        if (c != null) {
          channelContainter.put(key, c);
          break;
        } 
        LockSupport.parkNanos(300000000L);
      } 

      
      if (c == null) {
        ExceptionLogger.log("get mqchannel  is null");
        throw new KDException(BosErrorCode.mqException, new Object[] { "get mqchannel  is null" });
      } 
    } 
    
    return channelContainter.get(key);
  }

  
  private static class CloseableChannels
    implements Closeable
  {
    /**
     * Written only by its owning thread through the ThreadLocal; another thread closes it only in
     * the sweep, after the owner has died.
     */
    private Map<String, Channel> channels = new HashMap<>(2);

    
    public void close() throws IOException {
      this.channels.forEach((k, v) -> {
            try {
              if (v.isOpen()) {
                v.close();
              }
            } catch (Exception e) {
              ExceptionLogger.log("mqchannel close error", e);
            } 
          });
    }

    
    public void put(String key, Channel c) {
      this.channels.put(key, c);
    }

    
    public Channel get(String key) {
      return this.channels.get(key);
    }

    
    public boolean containsKey(String key) {
      return this.channels.containsKey(key);
    }
  }
}
