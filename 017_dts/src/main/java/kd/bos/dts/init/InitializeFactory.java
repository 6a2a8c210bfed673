/*
 * Gives one initializer type for full-text and Elasticsearch rules and rejects any other
 * destination type. The initializer looks the mapper up from the rule's mapping rule and region,
 * converts the config's field lists into MatchProperty lists typed from the entity's metadata, and
 * removes the shared NotifyCache flag after every change of index fields. Imports go through
 * QueryAndImport in batches of 1000, and each batch is inserted by the rule's outputter.
 */
package kd.bos.dts.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.DataCacheReader;
import kd.bos.dts.DtsUtils;
import kd.bos.dts.OutputFactory;
import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.NotifyCache;
import kd.bos.dts.impl.fulltext.EsMapperFactory;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.syncconfig.SyncConfigCompareInfo;
import kd.bos.dts.syncconfig.SyncConfigInfo;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.MatchProperty;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

/**
 * The initializer of a destination rule. Full-text and Elasticsearch destinations: the entity's
 * synced fields become index fields of the rule's mapper (and the mappers of all nodes reload,
 * NotifyCache), the entity's rows are imported through the destination's outputter, a change of
 * fields adds and drops index fields and imports again, a delete drops the entity's documents.
 */
public class InitializeFactory {
    /**
     * Key of the NotifyCache flag; removing it is how a change of index fields reaches the other
     * nodes.
     */
    private static final String MAPPER_LOADED = "fulltext_metaconfig_needRefresh";

    public static Initialize getInitializer(DestinationTransRule rule) {
        // Any other type fails with the unsupport error code, which names the type.
        if (rule.getType() != DestinationType.FULLTEXT && rule.getType() != DestinationType.ELASTICSEARCH) {
            throw new KDException(DtsErrorCode.unsupport, new Object[] { "unsupport destination type:" + rule.getType() });
        }
        return new ESInitialize(rule);
    }

    private static class ESInitialize implements Initialize {
        private final DestinationTransRule rule;

        ESInitialize(DestinationTransRule rule) {
            this.rule = rule;
        }

        /**
         * Looked up on each call from the rule's mapping rule and region.
         */
        private Mapper mapper() {
            return EsMapperFactory.getMapper(rule.getMappingrule(), rule.getRegion());
        }

        @Override
        public boolean isSkip(SyncConfigCompareInfo compare) {
            // Never skips, so every change is applied.
            return false;
        }

        @Override
        public void initCreateEntityMeta(SyncConfigCompareInfo compare) {
            // Index fields are created first and only then is the flag removed, so a node that
            // reloads finds the new fields.
            mapper().initCreateEntityMeta(compare.getEntitynumber(), match(compare.getEntitynumber(), fields(compare)));
            NotifyCache.get().remove(MAPPER_LOADED);
        }

        @Override
        public void initImportEntityData(SyncConfigCompareInfo compare) {
            // Passes no filters and a batch size of 1000; each full or final batch is inserted
            // through insertTrans.
            QueryAndImport.get().importData(rule, compare, 1000,
                    rows -> OutputFactory.getOutputterIUD(rule).insertTrans(rows), null);
        }

        @Override
        public void updateEntity(SyncConfigCompareInfo compare) {
            String entityNumber = compare.getEntitynumber();
            // compare holds the applied fields; a throwaway config with only the entity number and
            // the new field list yields the after set.
            Set<String> before = fields(compare);
            SyncConfigInfo now = new SyncConfigInfo();
            now.setEntitynumber(entityNumber);
            now.setConfiggedEntityfields(compare.getConfiggedNewEntityFileds());
            Set<String> after = fields(now);
            // Set differences: e.g. before {a, b} and after {a, c} give removed {b} and added {c};
            // a mapper call is made only for a non-empty set.
            Set<String> removed = new LinkedHashSet<>(before);
            removed.removeAll(after);
            Set<String> added = new LinkedHashSet<>(after);
            added.removeAll(before);
            if (!removed.isEmpty()) {
                mapper().deleteEntityFileds(entityNumber, match(entityNumber, removed));
            }
            if (!added.isEmpty()) {
                mapper().initCreateEntityMeta(entityNumber, match(entityNumber, added));
            }
            // The flag is removed even when neither set changed.
            NotifyCache.get().remove(MAPPER_LOADED);
            // Imports the rows again using the new field list, whether or not any fields were
            // added.
            QueryAndImport.get().importData(rule, now, 1000,
                    rows -> OutputFactory.getOutputterIUD(rule).insertTrans(rows), null);
        }

        @Override
        public void deleteEntity(SyncConfigCompareInfo compare) {
            // Only the mapper's deleteEntity is called here; the snapshot row is handled by
            // DtsSnapConfigDao.update.
            mapper().deleteEntity(compare.getEntitynumber());
            NotifyCache.get().remove(MAPPER_LOADED);
        }

        @Override
        public void notifyEndInit(OperationType operationType, String entityNumber) {
            // Evicts the entity's cached config so the next read loads the applied state.
            DataSyncConfigCache.get().removeCache(entityNumber);
        }

        /**
         * The config's synced property names: the listed ones, or every column property but the
         * key for all fields.
         */
        private Set<String> fields(SyncConfigInfo config) {
            Set<String> names = new LinkedHashSet<>();
            if (config.isAllFields()) {
                String pk = DtsUtils.getEntityPKName(config.getEntitynumber());
                for (ISimpleProperty p : DataCacheReader.get().getDataEntityType(config.getEntitynumber())
                        .getProperties().getSimpleProperties(true)) {
                    if (!p.getName().equals(pk)) {
                        names.add(p.getName());
                    }
                }
            } else {
                // Blanks and surrounding spaces are dropped and duplicates collapse; e.g. " a,
                // ,b,a" gives {a, b}.
                for (String f : config.getEntityfields().split(",")) {
                    if (f.trim().length() > 0) {
                        names.add(f.trim());
                    }
                }
            }
            return names;
        }

        private List<MatchProperty> match(String entityNumber, Set<String> names) {
            List<MatchProperty> match = new ArrayList<>(names.size());
            for (String name : names) {
                // Each name's Java type is read from the cached entity metadata.
                Class<?> t = DataCacheReader.get().getDataEntityType(entityNumber).getProperties().get(name)
                        .getPropertyType();
                match.add(new MatchProperty(name, dataType(t), null, false));
            }
            return match;
        }

        private FTDataType dataType(Class<?> t) {
            // Maps the Java type to a full-text type: e.g. int gives LONG, BigDecimal gives FLOAT,
            // java.sql.Timestamp (a Date subclass) gives DATE, and String or Boolean gives STRING.
            if (t == Long.class || t == long.class || t == Integer.class || t == int.class) {
                return FTDataType.LONG;
            }
            if (t == BigDecimal.class || t == Double.class || t == double.class || t == Float.class) {
                return FTDataType.FLOAT;
            }
            // The null check keeps isAssignableFrom from being called on a null type; null falls
            // through to STRING.
            if (t != null && Date.class.isAssignableFrom(t)) {
                return FTDataType.DATE;
            }
            return FTDataType.STRING;
        }
    }
}
