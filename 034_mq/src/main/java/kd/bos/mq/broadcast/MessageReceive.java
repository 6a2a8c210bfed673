/*
 * Receives broadcast bytes, deserializes them into a BroadcastItem, skips items carrying this
 * instance's own id, and reflectively calls the named method with the carried arguments. It caches
 * the resolved Method per class and method name.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mq.rabbit.ExceptionLogger;

public class MessageReceive  {

	private static MessageReceive messageReceiveInstance=new MessageReceive();
	
	public static MessageReceive instance()
	{
		return messageReceiveInstance;
	}
	
	
	private Map<String,Method> methodCache=new ConcurrentHashMap<String,Method>();
	 
	@SuppressWarnings("rawtypes")
	public void onMessage(byte[] messages) {
		BroadcastItem item=(BroadcastItem)fromByte(messages);
		dealMesssage(item);
	}
	
	private void dealMesssage(BroadcastItem message)
	{
		if(Instance.getInstanceId().equals(message.getInstanceid()))
		{
			return;
		}
		try
		{
		Method m=null;
		// The key joins the class and method names, so overloads share one entry and the first
		// declared method with that name is used.
		String methodKey=message.getClassName()+message.getMethod();
		Class<?> c=Class.forName(message.getClassName());
		if(!methodCache.containsKey(methodKey))
		{
			synchronized(MessageReceive.class)
			{
				if(!methodCache.containsKey(methodKey))
				{
					Method[] methods=c.getDeclaredMethods();
					for(Method method:methods)
					{
						if(method.getName().equals(message.getMethod()))
						{
							m=method;
							methodCache.put(methodKey, m);
							break;
						}
					}
				}
			}
		}
		// The Class object is passed as the target, which invoke ignores only for static methods.
		// If no method matched, get returns null and the resulting NullPointerException is caught
		// and logged below.
		methodCache.get(methodKey).invoke(c, message.getParams());
		}
		catch(Exception e)
		{
			ExceptionLogger.log("consume broadcast messgae error",e);
		}
	}
	
	private static Object fromByte(byte[] bytes) 
    {  
        ByteArrayInputStream bais=null;
        try
        {  
            // 反序列化  
            bais = new ByteArrayInputStream(bytes);  
            ObjectInputStream ois=new ObjectInputStream(bais);
            return ois.readObject();
        }  
        catch(Exception e)
        {
        	throw new RuntimeException(e);
        }
    } 
}
