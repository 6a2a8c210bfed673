/*
 * Resolves localized prompt strings for a project and language by putting a local memory cache,
 * one per account and project, in front of two translation tables: a term table and a general
 * table. getPromptWord sends the login project, and calls made without a user, to properties-file
 * bundles. Otherwise it checks the cache for the requested language and for the account's default
 * language, bulk-loads the whole project into the cache once per account and project, and then
 * falls back to single-row queries. The static maps and caches are shared across threads, and
 * specialKeyMap remembers which projects were bulk-loaded and which keys were found missing. A
 * thread-local barrier makes any further lookup on a thread that is already running one of these
 * queries skip the database.
 */
package kd.bos.dataentity.resource.cache;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.DisCardUtil;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

public final class PromptWordCacheNew {
    private static Logger logger = Logger.getLogger(PromptWordCacheNew.class);
    /**
     * Marker key for a full project load. In the local cache it means the term table was loaded;
     * in specialKeyMap it means a bulk load of either table has finished.
     */
    private final static String PROJECT_LOADED_KEY = "__LOADED__";

    /**
     * Non-null only while a handle from readyQuery is open. While it is set, every loader here
     * returns empty or null instead of querying.
     */
    private static final ThreadLocal<Boolean> threadLoadingBarrier = ThreadLocals.create();

    /**
     * One LocalMemoryCache per account#project key, holding translations as resId#locale to text,
     * plus the prjNums list and the loaded marker.
     */
    private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<>();

    /**
     * For each account#project it holds PROJECT_LOADED_KEY once the project is bulk-loaded, and
     * any resId#language keys already found missing, so later lookups can skip the database.
     */
    private static final Map<String, Map<String, String>> accountProjectSpecialKeyMap = new ConcurrentHashMap<>();

    /**
     * Projects served from properties files by loginPromptWord instead of from the database.
     */
    private static final Set<String> resourceBundleProjectList = new HashSet<>();

    private static final String DEFAULTLANG = "zh_CN";

    /**
     * Locales that loginPromptWord reads directly; any other locale goes through the login
     * language context.
     */
    private static final Set<String> defalutSupportLang = new HashSet<>();

    /**
     * Maps account id to the name of the account's default language. It is filled by
     * loadDefaultLang and cleared for one account by removeAccountDefaultLang.
     */
    private static LocalMemoryCache defalutLangMap = null;

    static {
        resourceBundleProjectList.add("bos-login");

        defalutSupportLang.add("zh_CN");
        defalutSupportLang.add("zh_TW");
        defalutSupportLang.add("en_US");

        if (defalutLangMap == null) {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxMemSize(300);
            defalutLangMap = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("defaultLang", "defaultLang", info);
        }
    }

    /**
     * Sets the barrier and returns a handle whose close clears it. On a thread that is not already
     * managed, it also starts a ManagedThreadFeature that close ends, so callers must use the
     * handle in try-with-resources.
     */
    private static Queriable readyQuery() {
        threadLoadingBarrier.set(Boolean.TRUE);
        if (ManagedThreadFeature.isManaged()) {
            return () -> threadLoadingBarrier.remove();
        }
        ManagedThreadFeature mt = new ManagedThreadFeature(false);
        mt.start();
        return () -> {
            mt.end();
            threadLoadingBarrier.remove();
        };
    }


    /**
     * Instance wrapper that keeps the null-project shortcut: with no project number the source
     * text comes back untranslated. Otherwise it parses the language string with Lang.from and
     * delegates.
     */
    @Deprecated
    public String getPromptWord(String srcTran, String resId, String language, String projectNum) {
        if (projectNum == null) {
            return srcTran;
        }
        return PromptWordCacheNew.getPromptWord(srcTran, resId, Lang.from(language), projectNum);
    }

    /**
     * For zh_CN, zh_TW and en_US the bundle is read in the requested locale. For any other locale
     * the login context's default language is fetched by reflection and used instead. If that
     * language is null or reflection fails, the source text is only formatted with args.
     */
    private static String loginPromptWord(String srcTran, String resId, Lang lang, String projectNum, Object... args) {
        // 登录加载项目使用.properties文件,用此特殊方法加载
        // 特殊处理国际化一级为"bos-login"的数据
        if (defalutSupportLang.contains(lang.getLocale().toString())) {
            return Resources.get(lang.getLocale(), projectNum, resId, srcTran, args);
        }
        try {
            Class clazz = Class.forName("kd.bos.login.lang.LangContext");
            Method method = clazz.getDeclaredMethod("getDefaultLang");
            method.setAccessible(true);
            Lang defaultLang = (Lang) method.invoke(clazz.newInstance());
            if (defaultLang != null) {
                return Resources.get(defaultLang.getLocale(), projectNum, resId, srcTran, args);
            }
            return Resources.format(srcTran, args);
        } catch (Exception e) {
            return Resources.format(srcTran, args);
        }
    }

    /**
     * Lookup order: cached requested language, cached account default language, a one-time bulk
     * load of the project, then per-key queries. Each text that is found is formatted with args
     * through Resources.format.
     */
    public static String getPromptWord(String srcTran, String resId, Lang lang, String projectNum, Object... args) {
        //特殊处理登录使用自定义方式
        if (resourceBundleProjectList.contains(projectNum)) {
            return loginPromptWord(srcTran, resId, lang, projectNum, args);
        }

        RequestContext rc = RequestContext.get();
        // Without a request context or user id there is no account to key the caches by, so the
        // properties-file path is used.
        if (rc == null || rc.getUserId() == null) {
            return loginPromptWord(srcTran, resId, lang, projectNum, args);
        }
        // Example: account A1 and project p give the key A1#p, which both the local cache and
        // specialKeyMap use.
        String accountProjectKey = rc.getAccountId() + '#' + projectNum;
        LocalMemoryCache localCache = accountProjectLocalCacheMap.computeIfAbsent(accountProjectKey, key -> {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxItemSize(10000);
            return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18", key, info);
        });

        // The project list is cached even when empty, but not when the query failed. An empty
        // list comes back when the barrier was set, and then every project is treated as non-term
        // until the cache expires.
        @SuppressWarnings("unchecked")
        List<String> prjNums = (List<String>) localCache.get("prjNums");
        if (prjNums == null) {
            prjNums = getProjectNumber();
            if (prjNums == null) {
                prjNums = Collections.emptyList();
            } else {
                localCache.put("prjNums", prjNums);
            }
        }
        //标识是否可以查询t_int_promptwordtran_term表(可以查询先查terms表，不能查先查l表)
        boolean resTerm = true;
        // For a term project, zh_CN returns the source text only after the term table has been
        // bulk-loaded into this cache; before that, the load below runs first.
        if (prjNums.contains(projectNum)) {
            String loaded = (String) localCache.get(PROJECT_LOADED_KEY);
            if (loaded != null && Lang.zh_CN == lang) {
                return Resources.format(srcTran, args);
            }
        } else {
            // resTerm false means only the general table is queried for this project.
            resTerm = false;
            if (Lang.zh_CN == lang) {
                //当前项目不是术语多语言项目，zh_CN直接返回结果
                return Resources.format(srcTran, args);
            }
        }

        String language = lang.name();
        // Example: resId r1 with Lang.en_US gives r1#en_US. Bulk loads store fresid#flocaleid, so
        // a hit needs flocaleid to equal lang.name().
        String resKey = resId + '#' + language;
        String trans = (String) localCache.get(resKey);
        if (trans != null) {
            return Resources.format(trans, args);
        }

        String defaultLanguage = resId + '#' + DEFAULTLANG;
        String defaultResKey = DEFAULTLANG;

        // 取帐号默认语言，未缓存时先加载
        if (defalutLangMap.get(rc.getAccountId()) == null) {//放入缓存
            // loadDefaultLang stores a language for the account on every path, zh_CN when none is
            // marked default or the service call fails, so the reads below get a value.
            loadDefaultLang();
            defaultResKey = resId + '#' + defalutLangMap.get(rc.getAccountId());
            defaultLanguage = (String) defalutLangMap.get(rc.getAccountId());
        } else {
            defaultResKey = resId + '#' + defalutLangMap.get(rc.getAccountId());
            defaultLanguage = (String) defalutLangMap.get(rc.getAccountId());
        }

        String defaultTrans = (String) localCache.get(defaultResKey);
        if (defaultTrans != null) {
            return Resources.format(defaultTrans, args);
        }

        // Double-checked under the per-project map, so only one thread bulk-loads a project per
        // account. Other threads wait and then find the marker set.
        Map<String, String> specialKeyMap = accountProjectSpecialKeyMap.computeIfAbsent(accountProjectKey, key -> new ConcurrentHashMap<>());
        if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
            synchronized (specialKeyMap) {
                if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
                    // When this thread is already inside a query, nothing is loaded and the source
                    // is returned as missing-bundle text.
                    if (threadLoadingBarrier.get() != null) {
                        return Resources.format(Resources.missBundle(srcTran), args);
                    }
                    Map<String, String> map = new HashMap<>();
                    if (resTerm) {
                        // For a term project the term table is loaded and marked in the local
                        // cache. The general table is also loaded when the term rows lack the
                        // requested non-zh_CN key. Term entries are written after it, so they win
                        // over general entries with the same key.
                        map = loadByProject(projectNum, true);
                        localCache.put(PROJECT_LOADED_KEY, "");
                        trans = map.get(resKey);
                        if (trans == null && Lang.zh_CN != lang) {
                            //查l表
                            Map<String, String> tranMap = loadByProject(projectNum);
                            for (Map.Entry<String, String> entry : tranMap.entrySet()) {
                                localCache.put(entry.getKey(), entry.getValue());
                            }
                        }
                    } else {
                        map = loadByProject(projectNum);
                    }
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        localCache.put(entry.getKey(), entry.getValue());
                    }
                    // The marker is set only after the cache is filled, so threads that see it
                    // find the data already loaded.
                    specialKeyMap.put(PROJECT_LOADED_KEY, "");

                    trans = (String) localCache.get(resKey);
                    //使用帐号默认语言
                    defaultTrans = (String) localCache.get(defaultResKey);
                    // A key still absent after a full load is recorded as missing so that later
                    // calls avoid a query. The default-language key is recorded only when it is
                    // missing too.
                    if (trans == null) {
                        specialKeyMap.put(resKey, "");
                        if (resTerm && Lang.zh_CN == lang) {
                            return Resources.format(srcTran, args);
                        }
                        if (defaultTrans != null) {
                            return Resources.format(defaultTrans, args);
                        }
                        specialKeyMap.put(defaultResKey, "");
                        return Resources.format(Resources.missBundleKey(srcTran), args);
                    }
                    return Resources.format(trans, args);
                }
            }
        }
        // Both keys are known to be missing, so the call answers without any query.
        if (specialKeyMap.containsKey(resKey) && specialKeyMap.containsKey(defaultResKey)) {
            return Resources.format(Resources.missBundleKey(srcTran), args);
        }
        // Only the general-table path also queries the default language; on the term path
        // defaultTrans stays null.
        if (!resTerm) {
            //查l表
            trans = getByResourceId(projectNum, resId, language);
            defaultTrans = getByResourceId(projectNum, resId, defaultLanguage);
        } else {
            //查term表
            trans = getByResourceId(projectNum, resId, language, true);
            if (trans == null) {
                // zh_CN with no term row gives the source text and records the key as missing.
                // Other languages then try the general table.
                if (Lang.zh_CN == lang) {
                    specialKeyMap.put(resKey, "");
                    return Resources.format(srcTran, args);
                }
                //查l表
                trans = getByResourceId(projectNum, resId, language);
            }
        }
        // Found texts are cached under their own keys, so the cache checks above hit on the next
        // call.
        if (trans != null) {
            localCache.put(resKey, trans);
            return Resources.format(trans, args);
        }
        //处理用户使用默认语言的情况
        if (defaultTrans != null) {
            localCache.put(defaultResKey, defaultTrans);
            return Resources.format(defaultTrans, args);
        }

        // Both keys are recorded as missing, so the next call stops at the earlier check without
        // querying.
        specialKeyMap.put(resKey, "");
        specialKeyMap.put(defaultResKey, "");
        return Resources.format(Resources.missBundleKey(srcTran), args);
    }

    /**
     * Fetches the enabled languages from a service invoked by reflection, turns each one into a
     * map through JSON, and stores the number of the first one whose isDefault is "true". Under
     * the lock, a second thread finds the value already set and returns.
     */
    private static void loadDefaultLang() {
        RequestContext context = RequestContext.get();

        synchronized (defalutLangMap) {
            try {
                if (defalutLangMap.get(context.getAccountId()) != null) {
                    return;
                }
                ObjectMapper mapper = new ObjectMapper();

                Class<?> clazz = Class.forName("kd.bos.servicehelper.DispatchServiceHelper");
                Method method = clazz.getDeclaredMethod("invokeBOSService", String.class, String.class, String.class, Object[].class);
                method.setAccessible(true);
                List<Object> langList = (List<Object>) method.invoke(clazz.newInstance(), "BOS",
                        "IInteService",
                        "getEnabledLang", null);

                for (Object langObj : langList) {
                    String jsonString = mapper.writeValueAsString(langObj);
                    HashMap map = JSON.parseObject(jsonString, HashMap.class);
                    if (map.get("isDefault").toString().equalsIgnoreCase("true")) {
                        logger.info("defaultLangException IsDefault:" + map.get("number"));
                        defalutLangMap.put(context.getAccountId(), map.get("number").toString());
                        return;
                    }
                }
                logger.info("defaultLangException Return:" + Lang.zh_CN.name());
                defalutLangMap.put(context.getAccountId(), Lang.zh_CN.name());
            } catch (Exception ex) {
                logger.error("defaultLangException:local" + ex.getLocalizedMessage());
                logger.error("defaultLangException:", ex);
                // On any failure zh_CN is stored, so the service is not called again for this
                // account while that entry stays cached.
                defalutLangMap.put(context.getAccountId(), Lang.zh_CN.name());
            }
        }
    }


    private static Map<String, String> loadByProject(String projectNumber) {
        return loadByProject(projectNumber, false);
    }

    /**
     * Returns every row of the project as resId#locale to translation. With the barrier set it
     * returns an empty map without querying.
     */
    private static Map<String, String> loadByProject(String projectNumber, boolean resTerm) {
        if (threadLoadingBarrier.get() != null) {
            return Collections.emptyMap();
        }
        String sql;
        if (resTerm) {
            sql = "SELECT fresid,flocaleid,ftranslation from T_INT_PROMPTWORDTRAN_TERM where fprojectnumber = ?";
        } else {
            sql = "SELECT fresid,flocaleid,ftranslation from T_INT_PROMPTWORDTRAN_L where fprojectnumber = ?";
        }
        // The handle sets the barrier for the duration of the query and clears it on close, even
        // if the query throws.
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[] { projectNumber }, rs -> {
                Map<String, String> map = new HashMap<>(256);
                while (rs.next()) {
                    map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), rs.getString("ftranslation"));
                }
                return map;
            });
        }
    }

    private static String getByResourceId(String projectNumber, String resId, String localeId) {
        return getByResourceId(projectNumber, resId, localeId, false);
    }

    /**
     * Returns the first matching row's translation, or null when there is no row or the barrier is
     * set.
     */
    private static String getByResourceId(String projectNumber, String resId, String localeId, boolean resTerm) {
        if (threadLoadingBarrier.get() != null) {
            return null;
        }
        String sql;
        if (resTerm) {
            sql = "SELECT ftranslation from T_INT_PROMPTWORDTRAN_TERM where fprojectnumber = ? and fresid = ? and flocaleid = ?";
        } else {
            sql = "SELECT ftranslation from T_INT_PROMPTWORDTRAN_L where fprojectnumber = ? and fresid = ? and flocaleid = ?";
        }
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[] { projectNumber, resId, localeId }, rs -> {
                if (rs.next()) {

                    return rs.getString("ftranslation");
                }
                return null;
            });
        }
    }

    /**
     * Query failures are swallowed and give null.
     */
    private static List<String> getProjectNumber() {
        if (threadLoadingBarrier.get() == null) {
            try (Queriable q = readyQuery()) {
                // Only enabled term projects are read, with one entry per number through GROUP BY.
                String sql = "SELECT fnumber FROM t_cts_termproject WHERE fenable = '1' GROUP BY fnumber";
                return DB.query(DBRoute.base, sql, rs -> {
                    List<String> list = new ArrayList<>(16);
                    while (rs.next()) {
                        list.add(rs.getString("fnumber"));
                    }
                    return list;
                });
            } catch (Exception e) {
                DisCardUtil.discard();
                return null;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Drops the loaded and missing-key markers of the given projects for the current account, so a
     * later cache miss bulk-loads the project again. The local cache entries stay.
     */
    public void removeProjectKey(Set<String> projectNums) {
        if (projectNums == null || projectNums.isEmpty()) {
            return;
        }
        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        }
        projectNums.forEach(num -> {
            Map<String, String> map = accountProjectSpecialKeyMap.remove(context.getAccountId() + '#' + num);
        });
    }

    /**
     * Makes loadDefaultLang run again for the current account on its next miss.
     */
    public static void removeAccountDefaultLang() {
        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        }
        defalutLangMap.remove(context.getAccountId());
    }

    /**
     * Empties every account and project local cache, including prjNums and the loaded markers.
     * specialKeyMap is left as it is, and the result is always true.
     */
    public boolean removeAll() {
        if (accountProjectLocalCacheMap.size() > 0) {
            for (LocalMemoryCache cache : accountProjectLocalCacheMap.values()) {
                if (cache != null) {
                    cache.clear();
                }
            }
        }
        return true;
    }

    /**
     * Handle returned by readyQuery. close is redeclared without a checked exception, so
     * try-with-resources needs no catch.
     */
    private interface Queriable extends AutoCloseable {

        @Override
        void close();
    }

}
