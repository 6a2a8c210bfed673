/*
 * Write side of the monitor. Implementations record per-batch sync results with a gid, operation
 * type, record count, status and timestamp. They also report each step of configuration
 * initialization. Separate methods carry the exception when a step fails.
 */
package kd.bos.dts.log;

import java.util.List;

import kd.bos.dts.define.DestinationRuleConfig;

public interface DtsStatusReporter {

	public void realtimeReport(long gid, DestinationRuleConfig config,  String optype,  int count, DtsStatusType status, long date);

	public void realtimeExceptionReport(Exception exception, long gid, DestinationRuleConfig config, String optype, int count, DtsStatusType status, long date);

	public void confInitFoundReport(List<String> entityNumbers, DtsStatusType status);

	public void confInitReport(String entityNumber,  DtsStatusType status);
	
	public void confInitReport(DestinationRuleConfig config, String optype,  DtsStatusType status);

	public void confInitCountReport(DestinationRuleConfig config, String optype,  DtsStatusType status, int count, String remark);

	public void confInitReportError(Exception exception, DestinationRuleConfig config);

	public void confInitCountReportError(Exception exception, DestinationRuleConfig config, int count, String remark);
	

}
