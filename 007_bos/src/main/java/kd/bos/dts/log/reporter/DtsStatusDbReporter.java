/*
 * Writes data-sync status events as rows of the T_DTS_LOG table on the basedata route. Each report
 * method turns its arguments into a sync-object name, a short type string and a description, then
 * passes them to the String form of writeRecord. That method trims over-long values, takes a fresh
 * global id and inserts one row stamped with the current time.
 */
package kd.bos.dts.log.reporter;

import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.log.DtsStatusReporter;
import kd.bos.dts.log.DtsStatusType;

public class DtsStatusDbReporter implements DtsStatusReporter {
    /**
     * Parameters bind in order to the id, the sync object name, the type and the description, then
     * the log time.
     */
    private static final String INSERT_SQL = "INSERT into T_DTS_LOG(FID,fsyncobject,Ftitle,fsynclog,flogtime)"
            + " values(?,?,?,?,?);";

    @Override
    public void realtimeReport(long gid, DestinationRuleConfig config, String optype, int count, DtsStatusType statsType, long delayMs) {
        // Only DATA_SYNCED events are recorded; every other status type passed here writes
        // nothing.
        if (statsType == DtsStatusType.DATA_SYNCED) {
            // For count 3 and delay 120 the description is "count: 3 [delay 120ms]".
            writeRecord(config, optype, "count: " + count + " [delay " + delayMs + "ms]");
        }
    }

    @Override
    public void realtimeExceptionReport(Exception e, long gid, DestinationRuleConfig config, String optype, int count, DtsStatusType statsType,
            long delayMs) {
        writeRecord(config, optype, ExceptionLogger.getStack(e));
    }

    @Override
    public void confInitFoundReport(final List<String> configList, DtsStatusType statsType) {
        writeRecord("confInitFoundReport", statsType.getName(), configList.toString());
    }

    @Override
    public void confInitReport(String optype, DtsStatusType statsType) {
        writeRecord("confInitReport", optype, statsType.getName());
    }

    @Override
    public void confInitReport(DestinationRuleConfig config, String optype, DtsStatusType statsType) {
        writeRecord(config, optype, statsType.getName());
    }

    @Override
    public void confInitCountReport(DestinationRuleConfig config, String optype, DtsStatusType dtsStatusType, int total, String filterdesc) {

        // The status type and the filter description are joined with no separator between them.
        writeRecord(config, optype, "count: " + total + " [" + dtsStatusType + filterdesc + "]");

    }

    @Override
    public void confInitReportError(Exception e, DestinationRuleConfig config) {
        writeRecord(config, "confInitReportError", ExceptionLogger.getStack(e));
    }

    @Override
    public void confInitCountReportError(Exception e, DestinationRuleConfig config, int count, String desc) {
        writeRecord(config, "confInitCountReportError", "count: " + count + " [" + desc + "]" + ExceptionLogger.getStack(e));
    }

    private void writeRecord(DestinationRuleConfig syncobj, String type, String desc) {
        // The config's show name fills the sync object column, so config must not be null.
        writeRecord(syncobj.getShowName(), type, desc);
    }

    private void writeRecord(String syncobj, String type, String desc) {
        // A description longer than 500 characters keeps only its first 490, so a 600-character
        // stack trace is stored as 490 characters.
        if (desc.length() > 500) {
            desc = desc.substring(0, 490);
        }
        // A type longer than 100 characters keeps its first 99.
        if (type.length() > 100) {
            type = type.substring(0, 99);
        }
        long id = DB.genGlobalLongId();
        // The insert runs under a handle from TX.requiresNew, which try-with-resources closes when
        // the statement returns or throws.
        try (TXHandle h = TX.requiresNew("bos_dts_Oplog")) {
            DB.execute(DBRoute.basedata, INSERT_SQL, new Object[] { id, syncobj, type, desc, new Date() });
        }
    }

}
