/*
 * Declares writing archive log rows, either from separate fields or from a message body; get()
 * returns the implementation's static instance.
 */
package kd.bos.archive.repository;

import kd.bos.archive.mq.ArchiveLogBody;
import kd.bos.archive.repository.impl.ArchiveLogRepositoryImpl;

public interface ArchiveLogRepository {

	public static ArchiveLogRepository get() {
		return ArchiveLogRepositoryImpl.instance;
	}
	
    void insertLog(long taskId, String entitynumber, String logContent, String progressType);

	void insertLog(ArchiveLogBody logBody);

}
