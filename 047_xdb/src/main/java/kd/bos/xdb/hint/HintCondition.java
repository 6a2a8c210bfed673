/*
 * Holds one sharding hint condition, made of a lowercased field, a comparison type and a value,
 * and converts it to and from a compact colon-separated text. The string constructor maps an
 * operator such as ">=" or "not in" onto a FilterType. toJson writes the field, the type name, a
 * one-letter value kind and the value, and fromJson reads that text back into a condition for
 * ShardingHintContext.
 */
package kd.bos.xdb.hint;

import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    final String field;
    final FilterType filterType;
    final Object value;

    public HintCondition(String field, String cp, Object value) {
        // Field names are lowercased so they line up with the lowercased keys that
        // ShardingHintContext groups conditions under.
        this.field = field.toLowerCase();
        this.value = value;
        // The operator is trimmed and lowercased first, so " IN " and "in" both give in_range; any
        // operator not listed here, such as "<>", throws.
        switch (cp.trim().toLowerCase()) {
            case "=":
                this.filterType = FilterType.eq;
                break;
            case "!=":
                this.filterType = FilterType.not_eq;
                break;
            case ">":
                this.filterType = FilterType.gt;
                break;
            case ">=":
                this.filterType = FilterType.ge;
                break;
            case "<":
                this.filterType = FilterType.lt;
                break;
            case "<=":
                this.filterType = FilterType.le;
                break;
            case "between":
                this.filterType = FilterType.between_and;
                break;
            case "not between":
                this.filterType = FilterType.not_between_and;
                break;
            case "in":
                this.filterType = FilterType.in_range;
                break;
            case "not in":
                this.filterType = FilterType.not_in_range;
                break;
            case "like":
                this.filterType = FilterType.like;
                break;
            case "not like":
                this.filterType = FilterType.not_like;
                break;
            default:
                throw new UnsupportedOperationException("Hint condition not support filter type: " + cp);
        }
    }

    public HintCondition(String field, FilterType filterType, Object value) {
        this.field = field.toLowerCase();
        this.filterType = filterType;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + ' ' + filterType.getCP() + ' ' + value;
    }

    String toJson() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(field).append(':').append(filterType.name()).append(':');
        // The value must not be null, because its class chooses the kind letter.
        Class<?> cls = value.getClass();
        // For example, field fid with FilterType.eq and the Integer 5 gives "fid:eq:n:5".
        if (Number.class.isAssignableFrom(cls)) {
            sb.append('n').append(':');
            sb.append(JSON.toJSONString(value));
        } else if (Date.class.isAssignableFrom(cls)) {
            sb.append('d').append(':');
            sb.append(((Date) value).getTime());
        } else if (cls == String.class) {
            sb.append('s').append(':');
            // Strings are written raw, without JSON quoting; fromJson takes everything after the
            // third colon, so colons inside the value survive.
            sb.append(value);
        } else {
            sb.append('o').append(':');
            sb.append(JSON.toJSONString(value));
        }
        return sb.toString();
    }

    /**
     * Splits only on the first three colons, giving field, FilterType name and kind letter, and
     * keeps the rest as the value; an unknown FilterType name makes valueOf throw.
     */
    static HintCondition fromJson(String s) {
        int p = s.indexOf(':');
        String field = s.substring(0, p);
        s = s.substring(p + 1);
        p = s.indexOf(':');
        FilterType filterType = FilterType.valueOf(s.substring(0, p));
        s = s.substring(p + 1);
        p = s.indexOf(':');
        String type = s.substring(0, p);
        s = s.substring(p + 1);
        Object value;
        switch (type.charAt(0)) {
            case 'd':
                value = new Date(Long.parseLong(s));
                break;
            case 'n':
                // Numbers and other objects are read back through fastjson, so the value has
                // whatever type fastjson picks for the text, not necessarily the class that was
                // written.
                value = JSON.parse(s);
                break;
            case 's':
                value = s;
                break;
            default:
                value = JSON.parse(s);
                break;
        }
        return new HintCondition(field, filterType, value);
    }
}
