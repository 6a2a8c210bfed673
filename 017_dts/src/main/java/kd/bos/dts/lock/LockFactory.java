/*
 * Builds a DBLock from a key, rejecting null or empty keys and appending the hash code to keys
 * longer than 100 characters.
 */
package kd.bos.dts.lock;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.exception.KDException;

public class LockFactory {

	public static Lock create(String key) {
		if( key == null || key.length() == 0 ) {
			throw new KDException(DtsErrorCode.cannotbenullOrOverSize, new Object[] {
					"lockKey:"+key						
			});
	
		}
		if(key.length()> 100 )
		{
			key=key+key.hashCode();
		}
		return new DBLock(key);
		
	}
}
