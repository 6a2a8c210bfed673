/*
 * Builds a fresh commons-pool configuration from PKTempTableConfig on each call, so every newly
 * made pool takes the current settings.
 */
package kd.bos.db.temptable.pk.pool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import kd.bos.db.temptable.pk.config.PKTempTableConfig;

/**
 * The commons-pool settings of the PK temp table pools (db.pktemp.pool.*, db.pktemp.test_on_borrow).
 */
final class PKTempTablePoolConfig {

    private PKTempTablePoolConfig() {
    }

    static GenericObjectPoolConfig<PKTempTablePooledObject> toGenericObjectPoolConfig() {
        GenericObjectPoolConfig<PKTempTablePooledObject> c = new GenericObjectPoolConfig<>();
        c.setMaxTotal(PKTempTableConfig.getPoolMaxTotal());
        c.setMaxIdle(PKTempTableConfig.getPoolMaxIdle());
        c.setMinIdle(PKTempTableConfig.getPoolMinIdle());
        // With commons-pool's default blocking, a borrow from an exhausted pool waits up to this
        // many milliseconds before failing.
        c.setMaxWaitMillis(PKTempTableConfig.getPoolMaxWait());
        c.setTestOnBorrow(PKTempTableConfig.isTestOnBorrow());
        // With JMX off, the pools register no MBeans.
        c.setJmxEnabled(false);
        return c;
    }
}
