package kd.bos.script.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Gives the script engine's classes their shared logger, {@code log}.
 */
public interface KScriptLogable {

	Log log = LogFactory.getLog("kd.bos.script");
}
