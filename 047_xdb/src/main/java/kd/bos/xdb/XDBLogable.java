package kd.bos.xdb;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Gives a class the shared XDB log as the field {@code log}.
 */
public interface XDBLogable {
	Log log = LogFactory.getLog(XDBConstant.XDB_PROJECT_NAME);
}
