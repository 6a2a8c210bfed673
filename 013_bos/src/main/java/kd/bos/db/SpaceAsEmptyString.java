package kd.bos.db;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;

/**
 * Whether a string of spaces counts as an empty string (db.spaceAsEmptyString, off by default),
 * kept in step with the setting.
 */
final class SpaceAsEmptyString {

    private SpaceAsEmptyString() {
    }

    static void setupSpaceAsEmptyStringByConfig() {
        ConfigurationUtil.observeBoolean("db.spaceAsEmptyString", false, v -> XDBConfig.get().setSpaceAsEmptyString(v));
    }
}
