/*
 * Plain mutable bean filled field by field through its setters, with its languages collected as a
 * set rather than a list.
 */
package kd.bos.dts.impl.fulltext.mapping;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A mapped column: its property name, column name, data type, languages and whether pinyin is kept.
 */
public class FieldMeta {
    private String propertyName;
    /**
     * Column name of the field; TableMeta keys its field map by this value, so it has to be set
     * before the field is added there.
     */
    private String filedName;
    private String datatype;
    private boolean py;
    /**
     * Insertion-ordered set: adding the same language twice keeps one entry, in the position where
     * it was first added.
     */
    private final Set<String> langs = new LinkedHashSet<>();

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean isPy() {
        return py;
    }

    public void setPy(boolean py) {
        this.py = py;
    }

    public void addLangStr(String lang) {
        langs.add(lang);
    }
}
