/*
 * Holds process-wide read/write-splitting settings that configuration observers and tenant events
 * keep up to date. The static block registers one observer per setting, and each observer swaps in
 * a new value or collection rather than editing the current one. Accounts that have splitting
 * turned off are tracked in turnOffAccountSet under tenant#account keys, which turnAccount
 * maintains when a tenant changes. isSplittingReadEnable combines the global flag with the account
 * of the current request. The auto-read-write and connection-logging flags count only when that
 * check also passes.
 */
package kd.bos.db.splittingread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ConcurrentHashSet;

public class SplittingReadConfig {
	private static Map<String, Set<String>> allowSplittingReadTableMap = new HashMap<String, Set<String>>();
	private static Set<String> turnOffAccountSet = new ConcurrentHashSet<String>();
	private static boolean splittingReadEnable = true;
	private static boolean splittingAutoReadWrite = false;
	private static boolean splittingLogConnection = false;
	private static Set<String> enableKeyWhiteSet = new ConcurrentHashSet<String>();
	private static TempTableInReadWriteContextStrategy tempTableInReadWriteContextStrategy;
	
	static {
		ConfigurationUtil.observeString("db.splittingread.tables", "", (final String v) -> {
			// The whole map is replaced on each change. The identity lambda maps each configured
			// item to itself as a single table.
			allowSplittingReadTableMap = fromConfigString(v, (x) -> new String[] {x});
		});
		
		ConfigurationUtil.observeBoolean("db.splittingread.enable", splittingReadEnable, v->{
			splittingReadEnable = v;
		});

		ConfigurationUtil.observeBoolean("db.splittingread.autoreadwrite", splittingAutoReadWrite, v -> {
			splittingAutoReadWrite = v.booleanValue();
		});
		
		ConfigurationUtil.observeBoolean("db.splittingread.logconnection", splittingLogConnection, v -> {
			splittingLogConnection = v.booleanValue();
		});
		
		ConfigurationUtil.observeString("db.splittingread.whitelist", "", (v) -> {
			String[] whiteList = v.split(",");
			ConcurrentHashSet<String> set = new ConcurrentHashSet<String>();
			for (String s : whiteList) {
				// Entries are trimmed and lowercased so that isEnableReadWrite can match keys
				// regardless of case.
				set.add(s.trim().toLowerCase());
			}
			enableKeyWhiteSet = set;
		});

		ConfigurationUtil.observeString("db.splittingread.temptablestrategy", TempTableInReadWriteContextStrategy.WRITE_FORCE.getValue(), (v) -> {
			// Any value other than read_force, compared without case, falls back to WRITE_FORCE.
			if (TempTableInReadWriteContextStrategy.READ_FORCE.getValue().equalsIgnoreCase(v)) {
				tempTableInReadWriteContextStrategy = TempTableInReadWriteContextStrategy.READ_FORCE;
			} else {
				tempTableInReadWriteContextStrategy = TempTableInReadWriteContextStrategy.WRITE_FORCE;
			}
		});

		TenantListenerManager.addTenantListener(new TenantListener() {
			public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
				DisCardUtil.discard();
			}

			public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
				DisCardUtil.discard();
			}

			public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
				// Each account of the changed tenant is checked again against its own
				// splitting-read flag.
				for (Account account : tenantListenerInfo.getAccountList()) {
					SplittingReadConfig.turnAccount(account);
				}
			}
		});
	}
	
	 public static void turnAccount(Account account) {
		    // The same tenant#account key format is built from the request context in
		    // isSplittingReadEnable.
		    String key = account.getTenantId() + "#" + account.getAccountId();
		    if (account.isSplittingRead()) {
		      turnOffAccountSet.remove(key);
		    } else {
		      turnOffAccountSet.add(key);
		    }
	 }
	
	@FunctionalInterface
	private interface GetTables {
		String[] tables(String tableOrGroup);
	}
	
	// accountId=table1,table2;
	private static Map<String, Set<String>> fromConfigString(String v, GetTables gt) {
		// For example, "a1=T1, t2;a2=;x" gives a1 -> {t1, t2} and a2 -> {}. The "x" part is
		// skipped because it has no '=', and parts with an empty account before '=' are also
		// skipped.
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		if (v != null && v.length() > 0) {
			String[] ss = v.split(";");
			for (String s : ss) {
				s = s.trim();
				int i = s.indexOf('=');
				if (i != -1) {
					String accountId = s.substring(0, i).trim();
					if (accountId.length() > 0) {
						// An account with nothing after '=' gets an empty set. allowSplittingRead
						// then refuses that account for any non-empty list of tables.
						if (s.endsWith("=")) {
							map.put(accountId, new HashSet<>());
						} else {
							String[] items = s.substring(i + 1).split(",");
							Set<String> set = new HashSet<String>(items.length);
							for (String item : items) {
								// Items are lowercased before being stored.
								for (String table : gt.tables(item.trim().toLowerCase())) {
									set.add(table);
								}
							}
							map.put(accountId, set);
						}
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * An account with no entry in the map allows every table. Otherwise each given table, mapped
	 * to its original name, must be in the set. A call with no tables returns true.
	 */
	public static boolean allowSplittingRead(String accountId, String... tables) {
		Set<String> set = allowSplittingReadTableMap.get(accountId);
		if (set != null) {
			// '*' allows every table
			if (set.contains("*")) {
				return true;
			}
			
			// table name to Original Name
			for (String x : tables) {
				if (!set.contains(TableName.of(x).getOriginalName())) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}
	
	// 判断是不是此‘租户ID＋帐套ID’读写分离配置
	public static boolean isSplittingReadEnable() {
		if(splittingReadEnable) {
			// The decision depends on the tenant and account of the current request context.
			RequestContextInfo rc = RequestContextInfo.get();
			String key = rc.getTenantId()+"#"+rc.getAccountId();
			return !turnOffAccountSet.contains(key);
		}else {
			return false;
		}
	}
	
	public static boolean isSplittingAutoReadWrite() {
		return splittingAutoReadWrite && isSplittingReadEnable();
	}
	
	public static boolean isSplittingLogConnection() {
		return splittingLogConnection && isSplittingReadEnable();
	}
	
	public static boolean isEnableReadWrite(String key) {
		if (key == null) {
			return false;
		}
		// A null key is never whitelisted.
		return enableKeyWhiteSet.contains(key.toLowerCase());
	}
	
	public static TempTableInReadWriteContextStrategy getTempTableInReadWriteContextStrategy() {
		return tempTableInReadWriteContextStrategy;
	}
	
	/**
	 * getValue holds the text that the temptablestrategy setting is compared against.
	 */
	enum TempTableInReadWriteContextStrategy {
		WRITE_FORCE("write_force"),
		READ_FORCE("read_force");

		TempTableInReadWriteContextStrategy(String value) {
			this.value = value;
		}
		
		private String value;
		
		public String getValue() {
			return value;
		}
	}
}
