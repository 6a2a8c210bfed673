/*
 * Implements every DtsStatusReporter callback as an empty method, so callers can report through it
 * while nothing is stored or logged.
 */
package kd.bos.dts.log.reporter;

import java.util.List;

import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.DtsStatusReporter;
import kd.bos.dts.log.DtsStatusType;

public class DtsStatusReporterEmpty implements DtsStatusReporter {

	/**
	 * One shared instance serves all callers, since the class holds no state.
	 */
	protected static DtsStatusReporterEmpty instance = new DtsStatusReporterEmpty();

	/**
	 * Discards the event, as does each method below.
	 */
	@Override
	public void realtimeReport(long gid, DestinationRuleConfig config, String optype, int count, DtsStatusType statsType, long delayMs) {

	}

	@Override
	public void realtimeExceptionReport(Exception e, long gid, DestinationRuleConfig config, String optype, int count, DtsStatusType statsType,
			long delayMs) {

	}

	@Override
	public void confInitFoundReport(final List<String> configList, DtsStatusType statsType) {

	}

	@Override
	public void confInitReport(String optype, DtsStatusType statsType) {

	}

	@Override
	public void confInitReport(DestinationRuleConfig config, String optype, DtsStatusType statsType) {

	}

	@Override
	public void confInitCountReport(DestinationRuleConfig config, String optype, DtsStatusType dtsStatusType, int total, String filterdesc) {

	}

	@Override
	public void confInitReportError(Exception e, DestinationRuleConfig config) {

	}

	/**
	 * Errors passed in are dropped as well, along with their stack traces.
	 */
	@Override
	public void confInitCountReportError(Exception e, DestinationRuleConfig config, int count, String desc) {

	}

}
