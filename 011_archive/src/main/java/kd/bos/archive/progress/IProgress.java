/*
 * Declares what archive steps use of a progress: the last processed key, leveled descriptions, the
 * running SQL, and saving with or without logging.
 */
package kd.bos.archive.progress;

public interface IProgress {

	//** 进度以外的接口 **//
	
	public Object getToPk();

	public void setToPk(Object toPk);

	//** 进度接口 **//
	
	public void setProgressDesc(String key, Object value);
	
	public void setProgressDesc_1(Object value);
	
	public void setProgressDesc_2(Object value);
	
	public void setProgressDesc_3(Object value);
	
	public void setExecSql(String execSql);
	
	public void store(boolean isLog);
	
	public void store();
	
}
