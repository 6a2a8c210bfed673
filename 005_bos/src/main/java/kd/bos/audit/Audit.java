/*
 * Keeps per-request cost audit records and reports the configured cost items whose thresholds are
 * exceeded. The static block reads system properties into static flags and re-reads each one when
 * ConfigurationUtil reports a change; it also parses item templates, from a bundled resource or
 * the audit.items property, into ciTemplates, which every new Audit copies into its own
 * lowercase-keyed map. The current thread's Audit is reached reflectively through
 * RequestContext.get().getAudit() and cached in a ThreadLocal. Callers record costs through audit
 * or auditDirect. finallyAudit then builds the warning report, throws OverCostException when
 * messages are not shown instead, and clears the thread cache in every case.
 */
package kd.bos.audit;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.bundle.BosRes;
import kd.bos.bundle.Resources;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.EnableConfig;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

/**
 * 请求级审计信息
 * <p>
 * 当前线程的实例通过 RequestContext#getAudit() 获得
 *
 */
public class Audit implements Serializable {
    public static final String tracer_name = "audit";
    public static final String tracer_summary_name = "summary";
    public static final String tracer_detail_name = "detail";
    public static final String profile_audit_config_items_key = "audit.items";
    public static final String profile_audit_config_enable_key = "audit.enable";
    public static final String profile_audit_config_detail_key = "audit.detail";
    public static final String profile_audit_use_inner_config_key = "audit.use_inner_config";
    public static final String profile_audit_config_logcost_key = "audit.logCost";
    public static final String profile_audit_config_logmaxsize_key = "audit.logMaxSize";
    public static final String profile_audit_config_startup_delay_key = "audit.startup.delay";
    public static final String profile_audit_config_showmessage_instead_exception_key = "audit.showmessage.enable";
    /**
     * Localized header prefix for the report, resolved once when the class loads.
     */
    private static final String audit_log_key = Resources.getString("bos-apm", "Audit_0", null);
    private static final long serialVersionUID = -7112179670990094702L;
    private static final String inner_config_file = "/kd/bos/audit/audit.items";
    /**
     * No-op handle returned whenever nothing is audited, so callers can always close what audit
     * returns.
     */
    private static final Auditable empty = () -> {};
    /**
     * Character cap on the report text logged by toTrace; it defaults to 2097152 (2 * 1024 * 1024)
     * when the property is unset.
     */
    private static int logMaxSize;
    private static int maxParamsDataSize = 5 * 1024 * 1024; // 5M
    /**
     * Caches the comma-split form of each raw names string for audit, auditDirect and
     * isEnable(String); for example "sql,db2" is split once and its two segments are reused on
     * later calls.
     */
    private static Map<String, String[]> namesMap = new ConcurrentHashMap<>();
    /**
     * Parsed templates; loadTemplateFromConfig swaps in a new list instead of editing this one,
     * and each new Audit adds a copy() of every entry.
     */
    private static List<CostItem> ciTemplates = new ArrayList<>(0);
    private static boolean enable;
    private static boolean logDetail;
    private static boolean useInnerConfig;
    private static boolean ifLogCost;
    private static boolean showMessageInsteadException;
    /**
     * Latched by isEnable once the startup delay has passed, so the clock check is skipped from
     * then on.
     */
    private static boolean overDelayed = false;
    /**
     * Startup delay in milliseconds, measured from startupTS; 0 or less means no delay.
     */
    private static long delayTS;
    private static long startupTS;
    private static Method getRequestContext;
    private static Method getAudit;
    /**
     * A reflective failure while computing the value is rethrown as RuntimeException from
     * threadAudit.get().
     */
    private static ThreadLocal<Audit> threadAudit = ThreadLocals.create(() -> {
        try {
            Object rc = getRequestContext.invoke(null);
            return rc == null ? null : (Audit)getAudit.invoke(rc);
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
    });// 空安全的，只能后于RequestContext的构造而被首次调用，否则先于RequestContext初始化的线程池的执行线程内调用，一直都是null
    private String traceId;
    private String serviceName;
    /**
     * A TreeMap, so the report lists items in name order.
     */
    private Map<String, CostItem> costItemMap = new TreeMap<>();
    // 不参与序列化
    private transient AuditLogContext ctx;

    static {
        startupTS = System.currentTimeMillis();
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // like the other listeners here, the one below ignores newValue and re-reads the system
        // property, so the property must already hold the new value when onChange fires.
        enable = Boolean.getBoolean(profile_audit_config_enable_key);
        ConfigurationUtil.observeChange(profile_audit_config_enable_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                enable = Boolean.getBoolean(profile_audit_config_enable_key);
            }
        });

        logDetail = Boolean.getBoolean(profile_audit_config_detail_key);
        ConfigurationUtil.observeChange(profile_audit_config_detail_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                logDetail = Boolean.getBoolean(profile_audit_config_detail_key);
            }
        });

        useInnerConfig = Boolean.getBoolean(profile_audit_use_inner_config_key);
        ConfigurationUtil.observeChange(profile_audit_use_inner_config_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                useInnerConfig = Boolean.getBoolean(profile_audit_use_inner_config_key);
                // Turning the flag on reloads from the bundled file; turning it off reloads
                // nothing, so the bundled templates stay until audit.items changes.
                if (useInnerConfig) {
                    loadTemplateFromConfig(true);
                }
            }
        });

        ifLogCost = Boolean.getBoolean(profile_audit_config_logcost_key);
        ConfigurationUtil.observeChange(profile_audit_config_logcost_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                ifLogCost = Boolean.getBoolean(profile_audit_config_logcost_key);
            }
        });

        // Unlike the flags above, this one defaults to true when the property is absent.
        showMessageInsteadException = Boolean
            .parseBoolean(System.getProperty(profile_audit_config_showmessage_instead_exception_key, "true"));
        ConfigurationUtil.observeChange(profile_audit_config_showmessage_instead_exception_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                showMessageInsteadException =
                        Boolean.parseBoolean(System.getProperty(profile_audit_config_showmessage_instead_exception_key, "true"));
            }
        });

        // A non-numeric property value throws NumberFormatException here and in the listener.
        logMaxSize = Integer.parseInt(System.getProperty(profile_audit_config_logmaxsize_key, 2 * 1024 * 1024 + ""));
        ConfigurationUtil.observeChange(profile_audit_config_logmaxsize_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                logMaxSize = Integer.parseInt(System.getProperty(profile_audit_config_logmaxsize_key, 2 * 1024 * 1024 + ""));
            }
        });

        delayTS = Long.parseLong(System.getProperty(profile_audit_config_startup_delay_key, "0"));
        ConfigurationUtil.observeChange(profile_audit_config_startup_delay_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                delayTS = Long.parseLong(System.getProperty(profile_audit_config_startup_delay_key, "0"));
            }
        });

        // Changes to audit.items are applied only while the bundled configuration is not in use.
        ConfigurationUtil.observeChange(profile_audit_config_items_key, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                if (!useInnerConfig) {
                    loadTemplateFromConfig(false);
                }
            }
        });
        // Initial load, reading from whichever source useInnerConfig selects.
        loadTemplateFromConfig(useInnerConfig);

        // 通过反射获取 RequestContext 的访问方法
        try {
            // If the class or either method cannot be found, class initialization fails with
            // RuntimeException.
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            getRequestContext = cls.getMethod("get");
            getAudit = cls.getMethod("getAudit");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the map from the templates current at construction; later template reloads do not
     * reach an existing instance.
     */
    public Audit(String traceId) {
        this.traceId = traceId;
        addWithConfigured();
    }

    /**
     * Reads the template text, splits it on newline, carriage return or semicolon, and parses each
     * trimmed piece with CostItem.of; a piece that fails to parse is logged and skipped.
     * ciTemplates changes only when some text was read, so an unreadable resource or an unset
     * property keeps the previous templates.
     */
    private static void loadTemplateFromConfig(boolean fireByUseInnerConfig) {
        String lines = null;
        if (fireByUseInnerConfig) {
            // 使用内置的配置文件
            try (InputStream in = EnableConfig.class.getResourceAsStream(inner_config_file);) {
                // If the resource cannot be read, the exception is caught below, its message is
                // logged and lines stays null.
                InputStreamReader ir = new InputStreamReader(in);
                char[] buf = new char[1024];
                StringBuilder sb = new StringBuilder();
                int size;
                while ((size = ir.read(buf)) != -1) {
                    sb.append(buf, 0, size);
                }
                lines = sb.toString();
                ir.close();
            } catch (Exception e) {
                AuditLogger.log(e.getMessage());
            }
        } else {
            lines = System.getProperty(profile_audit_config_items_key); // 默认值空
        }

        if (lines != null) {
            List<CostItem> buf = new ArrayList<>();
            // For example, the text "x;y" followed by a newline and "z" yields three candidate
            // pieces.
            for (String line :StringUtils.split(lines,true,new char[]{'\n', '\r', ';'})) {
                line = line.trim();
                try {
                    CostItem item = CostItem.of(line);
                    buf.add(item);
                } catch (Exception e) {
                    AuditLogger.log(e.getMessage());
                }
            }
            // Even when no piece parses, this still replaces the old templates, here with an empty
            // list.
            ciTemplates = buf;
        }
    }

    /**
     * Returns the cached Audit of the thread, which may be null. If the cached value is null but a
     * RequestContext exists now, the thread read the ThreadLocal before the context was set up, so
     * the stale entry is dropped and recomputed. Reflection errors are logged and the cached value
     * is returned.
     */
    static Audit get() {
        Audit audit = threadAudit.get();
        try {
            if (audit == null && getRequestContext.invoke(null) != null) {
                threadAudit.remove();
                audit = threadAudit.get();
            }
        } catch (Exception e) {
            AuditLogger.log(e.getMessage());
        }
        return audit;
    }

    /**
     * Null when the thread has no Audit or no item matches the name, compared without case.
     */
    static CostItem getCostItem(String name) {
        Audit audit = get();
        return audit == null ? null : audit.get(name);
    }

    /**
     * 审计
     * 
     * @param names 审计项目名，比如db2，多个项目时需要逗号分隔，比如sql,db2
     * @param params 参数上下文
     * @return 审计标记
     */
    public static Auditable audit(String names, Object... params) {
        // When auditing is off, the names are not split or looked up at all.
        if (!isEnable()) {
            return empty;
        }
        String[] segs = namesMap.computeIfAbsent(names, s -> StringUtils.split(s,true,new char[]{','}));
        // A single segment is looked up with the whole names string as given.
        if (segs.length == 1) {
            CostItem ci = getCostItem(names);
            if (ci == null) {
                return empty; // 没找到则无需审计
            }
            return ci.cost(params);
        } else {
            // Starts cost on every configured item and returns one handle that closes them all in
            // order; unknown names are skipped. For example, with only sql configured, "sql,db2"
            // yields a composite holding sql's handle alone.
            List<Auditable> ads = new ArrayList<>(segs.length);
            for (String seg : segs) {
                CostItem ci = getCostItem(seg);
                if (ci != null) {
                    ads.add(ci.cost(params));
                }
            }
            if (ads.isEmpty()) {
                return empty; // 没找到则无需审计
            }
            return new Auditable() {
                public void close() {
                    for (Auditable ad : ads) {
                        ad.close();
                    }
                }
            };
        }
    }

    /**
     * 直接审计，不产生Auditable。
     * 
     * @param names 审计项目名，比如db2，多个项目时需要逗号分隔，比如sql,db2
     * @param times 次数
     * @param costs 成本
     * @param maxCost 最大单次成本
     * @param params 参数上下文
     * @return 是否已审计
     */
    public static boolean auditDirect(String names, int times, long costs, long maxCost, Object... params) {
        // Returns true when at least one named item was found and charged, and false when auditing
        // is off or no item matches.
        if (isEnable()) {
            String[] segs = namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, new char[]{','}));
            if (segs.length == 1) {
                return isAudited(getCostItem(names), times, costs, maxCost, params);
            } else {
                return isAuditedSeg(segs, times, costs, maxCost, params);
            }
        }
        return false;
    }

    // 对多个审计项逐一直接审计
    private static boolean isAuditedSeg(String[] segs, int times, long costs, long maxCost, Object... params) {
        // Every configured segment is charged; the result only records whether any was.
        boolean audited = false;
        for (String seg : segs) {
            CostItem ci = getCostItem(seg);
            if (ci != null) {
                if (isLogCost()) {
                    logCost(ci);
                }
                ci.costDirect(times, costs, maxCost, params);
                if (!audited) {
                    audited = true;
                }
            }
        }
        return audited;
    }

    /**
     * Charges one item directly, logging its cost first when cost logging is on; returns false for
     * a null item.
     */
    private static boolean isAudited(CostItem ci, int times, long costs, long maxCost, Object... params) {
        if (ci != null) {
            if (isLogCost()) {
                logCost(ci);
            }
            ci.costDirect(times, costs, maxCost, params);
            return true;
        }
        return false;
    }

    /**
     * 返回审计告警信息，仅在启用审计且以提示代替异常时返回，否则返回null。
     */
    public static String getShowMessage() {
        // Returns text only when warnMessage finds a warning whose threshold asks for an
        // exception; the report is still logged and traced when it returns null.
        if (isEnable()) {
            if (isShowMessageInsteadException()) {
                return warnMessage("getShowMessage");
            }
        }
        return null;
    }

    public static void finallyAudit() {
        if (isEnable()) {
            try {
                // Throws only when messages are not shown instead of exceptions.
                throwMessage();
            } finally {
                // Clearing the cache lets the next get() on this thread recompute from the
                // RequestContext.
                reset(); // 无论是否抛错，都要重置
            }
        }
    }

    private static void throwMessage() {
        if (!isShowMessageInsteadException()) {
            String msg = warnMessage("finallyAudit");
            if (msg != null) {
                throw new OverCostException(msg);
            }
        }
    }

    /**
     * Gathers warnings through logReport and builds a numbered report: service name, header key,
     * warning count, suffix, then "\n1." and the first message, "\n2." and the second, and so on.
     * The report is always traced and logged, but returned, prefixed with "[traceId=...]", only
     * when some warning item's threshold is set to throw. Null means no Audit, no items or no
     * warnings.
     */
    private static String warnMessage(String tracerName) {
        Audit pa = get();
        if (pa != null && !pa.costItemMap.isEmpty()) {
            List<String> msgs = new ArrayList<>(pa.costItemMap.size());
            List<CostItem> cis = new ArrayList<>(msgs.size());
            AtomicBoolean throwException = new AtomicBoolean(false);
            logReport(pa, msgs, cis, throwException);
            if (!msgs.isEmpty()) {
                StringBuilder sb = new StringBuilder(1024);
                if (pa.serviceName != null) {
                    sb.append(pa.serviceName);
                }
                sb.append(audit_log_key).append(msgs.size()).append(BosRes.get("bos-apm", "Audit_1", "", new Object[0]));
                for (int i = 0, n = msgs.size(); i < n; i++) {
                    sb.append('\n').append(i + 1).append('.').append(msgs.get(i));
                }
                toTrace(tracerName, cis, sb);
                if (throwException.get()) {
                    return new StringBuilder(26 + sb.length()).append("[traceId=").append(pa.getTraceId()).append(']').append(sb).toString();
                }
            }
        }
        return null;
    }

    /**
     * Visits items in name order, logging each cost first when cost logging is on. An item whose
     * threshold warns immediately is skipped when exceptions are used instead of messages. Each
     * present warning adds its message and item to the lists and reports the message and its top
     * stack messages; throwException is set once any reported item's threshold throws.
     */
    private static void logReport(Audit pa, List<String> msgs, List<CostItem> cis, AtomicBoolean throwException) {
        for (Map.Entry<String, CostItem> entry : pa.costItemMap.entrySet()) {
            CostItem ci = entry.getValue();
            if (isLogCost()) {
                logCost(ci);
            }
            if (ci.getCostThreshold().isWarnningImmediately()) {
                if (!isShowMessageInsteadException()) {
                    continue;
                }
            }
            ci.getWarnning().ifPresent(info -> {
                String msg = info.getMsg();
                msgs.add(msg);
                cis.add(ci);
                AuditLogger.report(ci, msg);
                for (String stackMsg : info.getTopStackMsgs()) {
                    AuditLogger.report(ci, stackMsg);
                }
                if (!throwException.get() && ci.getCostThreshold().isThrowException()) {
                    throwException.set(true);
                }
            });
        }
    }

    /**
     * Tags the span only when tracing is active, the audit type is enabled and either tag is
     * enabled, and then both tags are added. The truncation below edits the same builder
     * warnMessage returns from, so the returned text is cut too; for example, with logMaxSize 10 a
     * 15-character report becomes 10 characters plus "...", 13 in all.
     */
    private static void toTrace(String tracerName, List<CostItem> cis, StringBuilder sb) {
        try (TraceSpan ts = Tracer.create(tracer_name, tracerName)) {
            if (Tracer.isTracing()) {
                if (TraceConfig.isTypeEnable(tracer_name)) {
                    if (TraceConfig.isTagEnable(tracer_name, tracer_summary_name) || TraceConfig.isTagEnable(tracer_name, tracer_detail_name)) {
                        ts.addTag(tracer_summary_name, cis.toString());
                        ts.addTag(tracer_detail_name, sb.toString());
                    }
                }
            }
            if (sb.length() > logMaxSize) {
                sb.setLength(logMaxSize);
                sb.append("...");
            }
            AuditLogger.log(sb.toString());
        }
    }

    /**
     * Reports only items for which hasCost() is true; a null item is ignored.
     */
    static void logCost(CostItem ci) {
        if (null != ci && ci.hasCost()) {
            String msg = ci.toSimpleString();
            AuditLogger.report(ci, msg);
        }
    }

    /**
     * With a positive delay, returns false until more than delayTS milliseconds have passed since
     * startupTS, then latches; for example, a delay of 60000 keeps auditing off for the first
     * minute after class load. Once latched, later delay changes are ignored until the flag is
     * reset.
     */
    public static boolean isEnable() {
        if (enable) {
            if (delayTS > 0) {
                if (overDelayed) {
                    return true;
                }
                return (overDelayed = System.currentTimeMillis() - startupTS > delayTS);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when auditing is on, the thread has an Audit, and at least one comma-separated
     * name is configured in it.
     */
    public static boolean isEnable(String auditNames) {
        if (isEnable()) {
            Audit audit = get();
            if (audit == null) {
                return false;
            }
            String[] segs = namesMap.computeIfAbsent(auditNames, s -> StringUtils.split(s,true,new char[]{','}));
            for (String seg : segs) {
                if (audit.get(seg) != null) { // 任何一个审计项存在即启用
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isShowMessageInsteadException() {
        return showMessageInsteadException;
    }

    static boolean isLogDetail() {
        return logDetail;
    }

    static boolean isLogCost() {
        return ifLogCost;
    }

    static void reset() {
        threadAudit.remove();
    }

    // ------------------------------------------------

    private void addWithConfigured() {
        // Each template is copied, so charging one request's items does not write into the
        // templates list.
        if (ciTemplates != null && !ciTemplates.isEmpty()) {
            for (CostItem ci : ciTemplates) {
                add(ci.getName(), ci.copy());
            }
        }
    }

    /**
     * 增加一个审计项，重复则覆盖。
     */
    private void add(String name, CostItem ci) {
        // Keys are lower-cased, so names differing only in case overwrite each other; the last
        // template with that name wins.
        costItemMap.put(name.toLowerCase(), ci);
    }

    public CostItem get(String name) {
        // Lookup is case-insensitive through lower-casing; a null name throws
        // NullPointerException.
        return costItemMap.get(name.toLowerCase());
    }

    public Set<String> keys() {
        // Returns the map's live key set, all lower-cased.
        return costItemMap.keySet();
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public String toString() {
        // Service name, or nothing when it is null, followed by the item map in name order.
        return (serviceName == null ? "" : serviceName) + costItemMap;
    }

    public AuditLogContext getAuditLogContext() {
        if (ctx == null) {
            ctx = new DefaultAuditLogContext();
        }
        return ctx;
    }

    public static String getAudit_log_key() {
        return audit_log_key;
    }

    public static int getLogMaxSize() {
        return logMaxSize;
    }

    public static void setLogMaxSize(int logMaxSize) {
        // Static, so the new cap applies to every thread; a later change to the logMaxSize
        // property overwrites it.
        Audit.logMaxSize = logMaxSize;
    }

    public static int getMaxParamsDataSize() {
        return maxParamsDataSize;
    }

    public static void setMaxParamsDataSize(int maxParamsDataSize) {
        // Static, shared by every thread.
        Audit.maxParamsDataSize = maxParamsDataSize;
    }

}
