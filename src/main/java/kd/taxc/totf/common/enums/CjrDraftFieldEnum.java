/*
 * Maps draft cells, each named by a '#'-separated cell number string, to a field name, a value
 * type ("decimal" or "basedata") and a Long column id. Every cell number is the same prefix
 * followed by the constant name in lower case. Seven constants (JTYNFE, JMFE, JMXZDM, ZSXM, ZSPM,
 * YNFE, YJFE) repeat the cell numbers and column ids of the same-named FssrDraftFieldEnum
 * constants. There is no lookup method, so callers iterate values().
 */
package kd.taxc.totf.common.enums;

public enum CjrDraftFieldEnum {

    JTYNFE("qtsfjtdg_dth#1#qtsfjtdg_dth_jtynfe", "fjtynfe","decimal", 2254515351670797312L),
    YAPCJRJYBL("qtsfjtdg_dth#1#qtsfjtdg_dth_yapcjrjybl", "fzapcjrjybl","decimal", 2254528064899823616L),
    JMFE("qtsfjtdg_dth#1#qtsfjtdg_dth_jmfe", "fjmfe","decimal", 2254513081218544640L),
    /**
     * The only constant here with an empty field name, so code mapping by field name gets an empty
     * string for this basedata cell.
     */
    JMXZDM("qtsfjtdg_dth#1#qtsfjtdg_dth_jmxzdm", "","basedata", 2254501485788312576L),
    /**
     * The field name here is not "f" plus the cell suffix, unlike most constants, so field names
     * cannot be derived from cell numbers.
     */
    SNSJJYRS("qtsfjtdg_dth#1#qtsfjtdg_dth_snsjjyrs", "fsnsjapcjrjyrsnew","decimal", 2254528908852508672L),
    ZSXM("qtsfjtdg_dth#1#qtsfjtdg_dth_zsxm", "fzsxm","basedata", 2254480645642302464L),
    SNZZZGRS("qtsfjtdg_dth#1#qtsfjtdg_dth_snzzzgrs", "fsnzzzgrsnew","decimal", 2254527060808610816L),
    ZSPM("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm", "fzspm","basedata", 2254482407317092352L),
    SNNPJGZ("qtsfjtdg_dth#1#qtsfjtdg_dth_snnpjgz", "fsnzzzgnpjgz","decimal", 2254529837790180352L),
    SNZZZGGZZE("qtsfjtdg_dth#1#qtsfjtdg_dth_snzzzggzze", "fsnzzzgzze","decimal", 2254519965883348992L),
    YNFE("qtsfjtdg_dth#1#qtsfjtdg_dth_ynfe", "fynfe","decimal", 2254511898508703744L),
    YJFE("qtsfjtdg_dth#1#qtsfjtdg_dth_yjfe", "fyjfe","decimal", 2254514289958237184L),
    ;

    private String cellNumber;

    private String fieldName;

    private String fvalueType;

    private Long fcolumn;

    CjrDraftFieldEnum(String cellNumber, String fieldName, String fvalueType, Long fcolumn) {
        this.cellNumber = cellNumber;
        this.fieldName = fieldName;
        this.fvalueType = fvalueType;
        this.fcolumn = fcolumn;
    }

    public Long getFcolumn() {
        return fcolumn;
    }

    /**
     * Like the other setters, this mutates the shared constant for every user of the enum.
     */
    public void setFcolumn(Long fcolumn) {
        this.fcolumn = fcolumn;
    }

    public String getFvalueType() {
        return fvalueType;
    }

    public void setFvalueType(String fvalueType) {
        this.fvalueType = fvalueType;
    }

    public String getCellNumber() {
        return cellNumber;
    }

    public void setCellNumber(String cellNumber) {
        this.cellNumber = cellNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }



}
