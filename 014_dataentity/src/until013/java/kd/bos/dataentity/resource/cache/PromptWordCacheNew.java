package kd.bos.dataentity.resource.cache;

import kd.bos.bundle.Resources;
import kd.bos.lang.Lang;

/**
 * Until 013_bos joins the build: stands in for 014_dataentity's PromptWordCacheNew, which reads
 * translations through kd.bos.db.DB (013_bos) and is kept out of the build till then. Answers every
 * lookup as that class does for a call without a user: from the project's classpath bundle
 * (kd.bos.bundle.Resources) in the language asked for. Delete this file (and its source root in
 * pom.xml) when 013_bos joins.
 */
public final class PromptWordCacheNew {
    private PromptWordCacheNew() {
    }

    public static String getPromptWord(String srcTran, String resId, Lang lang, String projectNum, Object... args) {
        return Resources.get(lang.getLocale(), projectNum, resId, srcTran, args);
    }
}
