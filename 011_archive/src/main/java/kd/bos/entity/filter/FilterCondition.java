// The entity layer (kd.bos.entity) as 011_archive loads it by name (ArchiveUtil): a saved filter, as JSON.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter as saved in JSON: rows of field, compare type and value, all to hold.
 */
public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /**
     * One condition, e.g. fieldName "fdate", compareType "<", value "2024-01-01".
     */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private Object value;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
