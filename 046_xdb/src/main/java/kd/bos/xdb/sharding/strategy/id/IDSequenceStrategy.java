package kd.bos.xdb.sharding.strategy.id;

import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.strategy.date.BaseDateStrategy;

/**
 * Sharding by the creation time held in a sequence id: the id's time formatted by the pattern
 * names the table.
 */
public class IDSequenceStrategy extends BaseDateStrategy {

    public IDSequenceStrategy(String dateFormatPattern) {
        super(dateFormatPattern);
    }

    @Override
    protected Object getDateObj(Object value) {
        if (value == null) {
            return null;
        }
        return IDUtil.getCreateTime(((Number) value).longValue());
    }
}
