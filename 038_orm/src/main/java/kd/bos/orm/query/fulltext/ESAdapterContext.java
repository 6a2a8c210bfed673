package kd.bos.orm.query.fulltext;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether full-text filters may be answered from the Elasticsearch copy of synced entities:
 * the setting orm.fulltext.es.enable (default true).
 */
class ESAdapterContext {

    static boolean isEsQuery() {
        return ConfigurationUtil.getBoolean("orm.fulltext.es.enable", true);
    }
}
