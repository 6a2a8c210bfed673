/*
 * Packs a class name, method name and arguments into a BroadcastItem, Java-serializes it, and
 * passes the bytes to Broadcast, with or without an app id; start registers the broadcast consumer
 * on the receiving side.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BroadcastService {
	
	
	private static Log logger=LogFactory.getLog(BroadcastService.class);
	public static void start()
	{
		try {
			// Registration errors are only logged, so start never throws.
			Broadcast._$getBroadcast().registerBroadcastConsumer();
		}
		catch(Exception e)
		{
			logger.error(e);
		}
	}
	
	public static void boradcastMessage(String className,String methodName,Object[] params)
	{
		// Alias with the same signature that delegates unchanged.
		broadcastMessage(className,methodName,params);
	}
	
	public static void broadcastMessage(String className,String methodName,Object[] params)
	{
		BroadcastItem item=new BroadcastItem();
		item.setClassName(className);
		item.setMethod(methodName);
		item.setParams(params);
		// Every element of params must be Serializable; otherwise writeObject fails and toByte
		// rethrows the error as a RuntimeException before anything is sent.
		byte[] msgbt=toByte(item);
		Broadcast._$getBroadcast().broadcastMessage(msgbt);
	}
	
	public static void boradcastMessageWithApp(String appId,String className,String methodName,Object[] params)
	{
		broadcastMessageWithApp(appId,className,methodName,params);
	}
	
	public static void broadcastMessageWithApp(String appId,String className,String methodName,Object[] params)
	{
		BroadcastItem item=new BroadcastItem();
		item.setClassName(className);
		item.setMethod(methodName);
		item.setParams(params);
		byte[] msgbt=toByte(item);
		// Differs from broadcastMessage only in passing appId through to Broadcast.
		Broadcast._$getBroadcast().broadcastMessage(appId,msgbt);
	}
	
	private static byte[] toByte(Object o) 
    {  
        ObjectOutputStream oos=null;
        ByteArrayOutputStream baos=null;
        try
        {  
            // 序列化  
            baos = new ByteArrayOutputStream();  
            oos = new ObjectOutputStream(baos);  
            oos.writeObject(o);  
            return baos.toByteArray();
        }  
        catch(Exception e)
        {
        	throw new RuntimeException(e);
        }
    } 
}
