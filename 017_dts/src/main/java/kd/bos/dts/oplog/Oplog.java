/*
 * Writes sync operation log rows into T_DTS_LOG through one shared instance. Each public method
 * builds a sync object label such as "entity[type]", a title and a description, and they all end
 * in writeRecord, which trims the text and inserts one row with a new global id and the current
 * time. The error methods also send the message to ExceptionLogger first.
 */
package kd.bos.dts.oplog;

import java.util.Date;
import java.util.Random;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dts.exception.ExceptionLogger;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.orm.datasync.OperationType;

public class Oplog {
	private static final String INSERT_SQL = "INSERT into T_DTS_LOG(FID,fsyncobject,Ftitle,fsynclog,flogtime) values(?,?,?,?,?);";

	private Oplog() {

	}

	private static class OplogHolder {
		private static Oplog instance = new Oplog();
	}

	public static Oplog get() {
		return OplogHolder.instance;
	}

	public void error(SyncConfigCompareInfo info, String desc) {
		ExceptionLogger.log(Oplog.class, "dtslog:" + desc);
		recordTask(info, desc);
	}

	public void error(String destinationType, String optype, String entityNumber, int count, String desc) {
		ExceptionLogger.log(Oplog.class, "dtslog:" + desc);
		// The stored title is the optype with " error" appended, so "retry insert" is stored as
		// "retry insert error".
		recordError(destinationType, optype + " error", entityNumber, count, desc);
	}

	private void recordError(String destinationType, String optype, String entityNumber, int count, String desc) {
		final String syncobj = entityNumber + "[" + destinationType + "]";
		final String description = "count: " + count + " [" + desc + "]";
		writeRecord(syncobj, optype, description);
	}

	public void recordTask(SyncConfigCompareInfo info, String desc) {
		StringBuilder ssb = new StringBuilder();

		ssb.append(info.getEntitynumber());
		ssb.append("[");
		ssb.append(info.getDestinationtype());
		ssb.append("-");
		ssb.append(info.getRegion());
		ssb.append("]");
		final String syncobj = ssb.toString();

		ssb.delete(0, ssb.length());
		// The title starts as the operation name plus "Config"; for an UPDATE it continues with
		// the old and new field lists, e.g. "<name>Config,from [a,b] to [a,b,c]".
		ssb.append(info.getOperationStates().getName()).append("Config");

		if (OperationType.UPDATE.equals(info.getOperationStates())) {
			ssb.append(",from [").append(info.getConfiggedEntityfields()).append("]").append(" to [")
					.append(info.getConfiggedNewEntityFileds()).append("]");
		}
		final String title = ssb.toString();
		writeRecord(syncobj, title, desc);
	}

	public void recordInitImport(String destinationType, String optype, String entityNumber, int count,
			String desc) {
		final String syncobj = entityNumber + "[" + destinationType + "]";
		final String description = "count: " + count + " [" + desc + "]";
		writeRecord(syncobj, optype, description);
	}

	/**
	 * With a fixed seed of 1, the sampling in record draws the same sequence after every JVM
	 * start.
	 */
	private Random r = new Random(1l);

	public void record(String destinationType, String optype, String entityNumber, int count, String desc) {
		final String syncobj = entityNumber + "[" + destinationType + "]";
		final String description = "count: " + count + " [" + desc + "]";
		// When the system property dts.record.opt.log is "true", a row is written only when the
		// draw from 0..9 equals 3, about one call in ten. Otherwise every call writes a row.
		if (Boolean.getBoolean("dts.record.opt.log")) {
			int i = r.nextInt(10);
			if (i == 3) {
				writeRecord(syncobj, optype, description);
			}
		} else {
			writeRecord(syncobj, optype, description);
		}

	}

	private void writeRecord(final String syncobj, String type, String desc) {
		// A description over 500 characters is cut to its first 490, and a type over 100
		// characters to its first 99.
		if (desc.length() > 500) {
			desc = desc.substring(0, 490);
		}
		if (type.length() > 100) {
			type = type.substring(0, 99);
		}
		final long id = DB.genGlobalLongId();
		// The insert runs inside the TX.requiresNew handle, which try-with-resources closes even
		// when DB.execute throws.
		try (TXHandle h = TX.requiresNew("bos_dts_Oplog")) {
			DB.execute(DBRoute.basedata, INSERT_SQL, new Object[] { id, syncobj,
					// optype
					type,
					// messages
					desc,
					// createtime
					new Date() });

		}
	}
}
