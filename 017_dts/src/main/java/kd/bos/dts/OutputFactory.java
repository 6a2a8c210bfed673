/*
 * Builds the writer for an Elasticsearch-type destination rule. The mapper and region access are
 * resolved once, when the outputter is made, and both insertTrans and deleteTrans pass rows
 * through the same filter-and-apply step.
 */
package kd.bos.dts;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dts.exception.DtsErrorCode;
import kd.bos.dts.impl.fulltext.EsMapperFactory;
import kd.bos.dts.impl.fulltext.Mapper;
import kd.bos.dts.impl.fulltext.access.ESAccess;
import kd.bos.exception.KDException;
import kd.bos.orm.datasync.DestinationTransRule;
import kd.bos.orm.datasync.DestinationType;

/**
 * The writer of a destination rule: full-text and Elasticsearch destinations write through the
 * rule's mapper (EsMapperFactory) to the region's Elasticsearch; other destinations are not served.
 */
public class OutputFactory {

    public static OutputIUD getOutputterIUD(DestinationTransRule rule) {
        DestinationType type = rule.getType();
        // Any other destination type fails here, before a mapper is looked up.
        if (type != DestinationType.FULLTEXT && type != DestinationType.ELASTICSEARCH) {
            throw new KDException(DtsErrorCode.unsupport, new Object[] { "unsupport destination type:" + type });
        }
        Mapper mapper = EsMapperFactory.getMapper(rule.getMappingrule(), rule.getRegion());
        ESAccess access = ESAccess.get(rule.getRegion());
        return new OutputIUD() {
            @Override
            public void insertTrans(List<RowInfo> rows) {
                apply(rows);
            }

            @Override
            public void deleteTrans(List<RowInfo> rows) {
                apply(rows);
            }

            private void apply(List<RowInfo> rows) {
                List<RowInfo> mapped = new ArrayList<>(rows.size());
                for (RowInfo row : rows) {
                    // Rows of tables the mapper does not take are dropped without notice.
                    if (mapper.checkTable(row.getTable())) {
                        mapped.add(row);
                    }
                }
                if (!mapped.isEmpty()) {
                    // The index comes from the entity of the first kept row, so one batch goes to
                    // a single index; a batch with every row dropped writes nothing.
                    access.applyRows(mapper.getIndexName(mapped.get(0).getEntityNumber()), mapped,
                            mapper.getESDataType(), mapper);
                }
            }
        };
    }
}
