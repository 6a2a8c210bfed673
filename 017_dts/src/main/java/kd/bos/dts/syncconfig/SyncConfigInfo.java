/*
 * Holds one entity's sync configuration row: destination type, region, mapping rule, business type
 * and the fields to sync. create fills it from a column-name map using the col_ constants. The
 * field list combines configured fields with fields added at runtime through addDynFiled, and
 * getEntityfields merges the two. A configured value of "*" or "" means all fields, and then
 * dynamic fields are ignored.
 */
package kd.bos.dts.syncconfig;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SyncConfigInfo implements Serializable {
    private static final long serialVersionUID = 2311059640800089030L;
    /**
     * Keys of the row map read by create; col_ftimingsequence, col_fid and col_status are not read
     * there.
     */
    public static final String col_entitynumber = "fentitynumber";
    public static final String col_destinationtype = "fdestinationtype";
    public static final String col_region = "fregion";
    public static final String col_mappingrule = "fmappingrule";
    public static final String col_entityfields = "fentityfields";
    public static final String col_ftimingsequence = "ftimingsequence";
    public static final String col_fid = "fid";
    public static final String col_status = "fstatus";
    public static final String col_businesstype = "fbusinesstype";

    private String entitynumber;
    private String destinationtype;
    private String region;
    private String mappingrule;
    /**
     * 业务字段配置里的字段, 是一个字段,多个用逗号分隔
     */
    private String configgedEntityfields;
    /**
     * 动态增加的字段,多个用逗号分隔
     */
    private String dynEntityfields;
    private String businessType;
    private long _id;

    private String timingSequenceField;

    /**
     * A null map gives an object with all fields unset. The id, timing-sequence field and dynamic
     * fields are never filled from the map.
     */
    public static SyncConfigInfo create(Map<String, Object> value) {
        SyncConfigInfo scinfo = new SyncConfigInfo();
        if (value != null) {
            scinfo.setDestinationtype((String) value.get(col_destinationtype));
            scinfo.setConfiggedEntityfields((String) value.get(col_entityfields));
            scinfo.setEntitynumber((String) value.get(col_entitynumber));
            scinfo.setMappingrule((String) value.get(col_mappingrule));
            scinfo.setRegion((String) value.get(col_region));
            scinfo.setBusinessType((String) value.get(col_businesstype));
        }
        return scinfo;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getDestinationtype() {
        return destinationtype;
    }

    public void setDestinationtype(String destinationtype) {
        this.destinationtype = destinationtype;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMappingrule() {
        return mappingrule;
    }

    public void setMappingrule(String mappingrule) {
        // Normalises null or blank input to "", so lookups can compare mapping rules with equals
        // without null checks.
        if (mappingrule == null || mappingrule.trim().length() == 0) {
            this.mappingrule = "";
        } else {
            this.mappingrule = mappingrule;
        }
    }

    public String getEntityfields() {
        // Returns the configured list unchanged when it means all fields or when there are no
        // dynamic fields.
        if (isAllFields() || dynEntityfields == null || dynEntityfields.length() == 0) {
            return configgedEntityfields;
        }
        if (configgedEntityfields == null || configgedEntityfields.length() == 0) {
            return dynEntityfields;
        } else {
            // Merges both lists without duplicates or empty items; for example, "a,b" and "b,c"
            // give a, b and c joined by commas, in HashSet order rather than input order.
            // Duplicates are matched by case here.
            Set<String> s = new HashSet<>();
            for (String item : configgedEntityfields.split(",")) {
                if (item.length() > 0) {
                    s.add(item);
                }
            }
            for (String item : dynEntityfields.split(",")) {
                if (item.length() > 0) {
                    s.add(item);
                }
            }
            return s.stream().collect(Collectors.joining(","));
        }
    }

    public String getConfiggedEntityfields() {
        return configgedEntityfields;
    }

    public void setFid(long id) {
        _id = id;
    }

    /**
     * Autoboxes the primitive id, so it returns 0 rather than null when never set.
     */
    public Long getFid() {
        return _id;
    }

    public void setConfiggedEntityfields(String entityfields) {
        configgedEntityfields = entityfields;
    }

    @Override
    public String toString() {
        // Omits the business type, id, dynamic fields and timing-sequence field.
        StringBuilder sb = new StringBuilder();
        sb.append("entitynumber:");
        sb.append(entitynumber);
        sb.append(",");
        sb.append("entityfields:");
        sb.append(configgedEntityfields);
        sb.append(",");
        sb.append("destinationtype:");
        sb.append(destinationtype);
        sb.append(",");
        sb.append("mappingrule:");
        sb.append(mappingrule);
        sb.append(",");
        sb.append("region:");
        sb.append(region);
        sb.append(",");

        return sb.toString();
    }

    public boolean isAllFields() {
        // A null configured list is not "all fields", so dynamic fields can still be added to it.
        return "*".equals(configgedEntityfields) || "".equals(configgedEntityfields);
    }

    public void addDynFiled(String filed) {
        // Ignores the field when all fields are already synced.
        if (filed == null || isAllFields()) {
            return;
        }
        if (dynEntityfields == null) {
            dynEntityfields = filed;
        } else {
            for (String fd : dynEntityfields.split(",")) {
                // The duplicate check ignores case, so adding "A" after "a" leaves the list
                // unchanged.
                if (filed.equalsIgnoreCase(fd)) {
                    return;
                }
            }
            dynEntityfields += "," + filed;
        }
    }

    public String getDynEntityfields() {
        return dynEntityfields;
    }

    public String getTimingSequenceField() {
        return timingSequenceField;
    }

    public void setTimingSequenceField(String timingSequenceField) {
        this.timingSequenceField = timingSequenceField;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
