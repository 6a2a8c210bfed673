/*
 * Creates PKTempTable instances holding long, string or big-string keys for a given DBRoute. Each
 * create call rereads the new-version flag from the pktemptable config, so the choice can change
 * between calls. When the flag is set, the table comes from PKTempTables wrapped in a
 * PKTempTableAdapter; otherwise an older implementation is built, unpooled or pooled depending on
 * PKTempTableConfig.isNoPool().
 */
package kd.bos.db.temptable.pk.table;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.db.pktemptable.adapter.PKTempTableAdapter;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;

/**
 * PKTempTable的工厂
 */
public final class PKTempTableFactory {
	
	public static PKTempTable createPKLong(final DBRoute route) {
		return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_LONG) :
				createOldVersionPKTempTable(route, PKTempTableType.PK_LONG);
	}

	public static PKTempTable createPKString(final DBRoute route)
	{
		return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_STRING) :
			createOldVersionPKTempTable(route, PKTempTableType.PK_STRING);
	}

	public static PKTempTable createPKBigString(final DBRoute route)
	{
		return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_BIGSTRING) :
				createOldVersionPKTempTable(route, PKTempTableType.PK_BIGSTRING);
	}

	private static PKTempTable createNewVersionPKTempTable(final DBRoute route, final PKTempTableType type)
	{
		switch (type)
		{
		case PK_LONG:
			return new PKTempTableAdapter(PKTempTables
					.createPKLong(route));
		case PK_STRING:
			return new PKTempTableAdapter(PKTempTables
					.createPKString(route));
		case PK_BIGSTRING:
			return new PKTempTableAdapter(PKTempTables
					.createPKBigString(route));
		// The three public creators pass only the listed types, so they never reach this branch.
		default:
			throw new UnsupportedOperationException("Unknown PKTempTableType: "
					+ type.name());
		}
	}

	private static PKTempTable createOldVersionPKTempTable(DBRoute route, PKTempTableType type)
	{
		// Unpooled objects make and destroy a table of their own, while pooled objects borrow one
		// from a shared pool and return it on release.
		return PKTempTableConfig.isNoPool() ?
				new PKTempTableUnPoolObject(route, type)
				: new PKTempTablePoolObject(route, type);
	}

	private static boolean isNewVersion()
	{
		return kd.bos.db.pktemptable.config.PKTempTableConfig.isNewVersion();
	}
}
