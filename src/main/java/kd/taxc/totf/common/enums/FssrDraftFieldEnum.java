/*
 * Maps sixteen draft cells, each named by a '#'-separated cell number string, to a field name, a
 * value type ("decimal" or "basedata") and a Long column id. Each cell number is a shared prefix
 * plus the constant name in lower case, and each non-empty field name is "f" plus that same
 * suffix. Seven constants repeat the cell numbers and column ids of the same-named
 * CjrDraftFieldEnum constants. Callers iterate values(), since no lookup method exists.
 */
package kd.taxc.totf.common.enums;

public enum FssrDraftFieldEnum {

    JTYNFE("qtsfjtdg_dth#1#qtsfjtdg_dth_jtynfe", "fjtynfe","decimal", 2254515351670797312L),
    JFYJ("qtsfjtdg_dth#1#qtsfjtdg_dth_jfyj", "fjfyj","decimal", 2254507402030266368L),
    /**
     * YWWD, ZSZM, JMXZDM and ACCOUNTORG are basedata cells with an empty field name, while ZSXM
     * and ZSPM are basedata cells that do have one, so value type alone does not tell whether a
     * field name exists.
     */
    YWWD("qtsfjtdg_dth#1#qtsfjtdg_dth_ywwd", "","basedata", 2254487389034559488L),
    JMFE("qtsfjtdg_dth#1#qtsfjtdg_dth_jmfe", "fjmfe","decimal", 2254513081218544640L),
    ZSXM("qtsfjtdg_dth#1#qtsfjtdg_dth_zsxm", "fzsxm","basedata", 2254480645642302464L),
    JCX("qtsfjtdg_dth#1#qtsfjtdg_dth_jcx", "fjcx","decimal", 2254492828375757824L),
    ZSBL("qtsfjtdg_dth#1#qtsfjtdg_dth_zsbl", "fzsbl","decimal", 2254510371471669248L),
    ZSBZ("qtsfjtdg_dth#1#qtsfjtdg_dth_zsbz", "fzsbz","decimal", 2254508432033888256L),
    ZSZM("qtsfjtdg_dth#1#qtsfjtdg_dth_zszm", "","basedata", 2254485336753222656L),
    JMXZDM("qtsfjtdg_dth#1#qtsfjtdg_dth_jmxzdm", "","basedata", 2254501485788312576L),
    ACCOUNTORG("qtsfjtdg_dth#1#qtsfjtdg_dth_accountorg", "","basedata", 2254483890339100672L),
    ZSPM("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm", "fzspm","basedata", 2254482407317092352L),
    YJFJS("qtsfjtdg_dth#1#qtsfjtdg_dth_yjfjs", "fyjfjs","decimal", 2254506304691288064L),
    KCS("qtsfjtdg_dth#1#qtsfjtdg_dth_kcs", "fkcs","decimal", 2254509327618455552L),
    YNFE("qtsfjtdg_dth#1#qtsfjtdg_dth_ynfe", "fynfe","decimal", 2254511898508703744L),
    YJFE("qtsfjtdg_dth#1#qtsfjtdg_dth_yjfe", "fyjfe","decimal", 2254514289958237184L),
    ;




    private String cellNumber;

    private String fieldName;

    private String fvalueType;

    private Long fcolumn;

    FssrDraftFieldEnum(String cellNumber, String fieldName, String fvalueType, Long fcolumn) {
        this.cellNumber = cellNumber;
        this.fieldName = fieldName;
        this.fvalueType = fvalueType;
        this.fcolumn = fcolumn;
    }

    public Long getFcolumn() {
        return fcolumn;
    }

    /**
     * Setters mutate the shared constant for every user of the enum, including any code that reads
     * the shared column ids through CjrDraftFieldEnum's twin constants.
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
