/*
 * Sends every id-service message to one SLF4J logger at info level.
 */
package kd.bos.id;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IDServiceLog {

	private final static Logger logger = LoggerFactory.getLogger("kd.bos.id.IDService");
	
	public static void debug(String msg) {
		logger.info(msg);
	}
}
