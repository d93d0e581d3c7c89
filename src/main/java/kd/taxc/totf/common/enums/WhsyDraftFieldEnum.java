/*
 * Lists the cells of a second draft layout, pairing each cell code with a field name, a value type
 * ("decimal" or "basedata") and a long column id. Its cell codes use the same '#'-joined form as
 * TyDraftFieldEnum, and several constants repeat entries from there.
 */
package kd.taxc.totf.common.enums;

public enum WhsyDraftFieldEnum {


    /**
     * ZSXM, ZSPM, YWWD and ACCOUNTORG below use the same cell codes and fcolumn ids as the
     * constants of the same names in TyDraftFieldEnum.
     */
    FL("qtsfjtdg_dth#1#qtsfjtdg_dth_fl", "ffeerate", "decimal", 2254519030738106368L),
    JTYNFE("qtsfjtdg_dth#1#qtsfjtdg_dth_jtynfe", "fjtynfe", "decimal", 2254515351670797312L),
    YWWD("qtsfjtdg_dth#1#qtsfjtdg_dth_ywwd", "", "basedata", 2254487389034559488L),
    JMFE("qtsfjtdg_dth#1#qtsfjtdg_dth_jmfe", "fjmfe", "decimal", 2254513081218544640L),
    ZSXM("qtsfjtdg_dth#1#qtsfjtdg_dth_zsxm", "fzsxm", "basedata", 2254480645642302464L),
    YZSR("qtsfjtdg_dth#1#qtsfjtdg_dth_yzsr", "fyzsr", "decimal", 2254516476608295936L),
    JFXSE("qtsfjtdg_dth#1#qtsfjtdg_dth_jfxse", "fjfxse", "decimal", 2254518129558336512L),
    /**
     * JCE maps to "fjcx", the same field name as TyDraftFieldEnum.JCX, although its cell code ends
     * in _jce.
     */
    JCE("qtsfjtdg_dth#1#qtsfjtdg_dth_jce", "fjcx", "decimal", 2254517143620072448L),
    /**
     * ZSZM, YWWD and ACCOUNTORG carry an empty fieldName; all three are basedata.
     */
    ZSZM("qtsfjtdg_dth#1#qtsfjtdg_dth_zszm", "", "basedata", 2254485336753222656L),
    ACCOUNTORG("qtsfjtdg_dth#1#qtsfjtdg_dth_accountorg", "", "basedata", 2254483890339100672L),
    ZSPM("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm", "fzspm", "basedata", 2254482407317092352L),
    YNFE("qtsfjtdg_dth#1#qtsfjtdg_dth_ynfe", "fynfe", "decimal", 2254511898508703744L),
    YJFE("qtsfjtdg_dth#1#qtsfjtdg_dth_yjfe", "fyjfe", "decimal", 2254514289958237184L);
    //单据对应的字段编码,唯一
    private String cellNumber;

    //单据对应的字段名
    private String fieldName;

    //字段值类型。枚举类取的是basedata,数值是decimal
    private String fvalueType;

    private Long fcolumn;

    WhsyDraftFieldEnum(String cellNumber, String fieldName, String fvalueType, Long fcolumn) {
        this.cellNumber = cellNumber;
        this.fieldName = fieldName;
        this.fvalueType = fvalueType;
        this.fcolumn = fcolumn;
    }

    public Long getFcolumn() {
        return fcolumn;
    }

    /**
     * Setters replace the value on the shared enum constant, so the change is seen everywhere in
     * the running program.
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
