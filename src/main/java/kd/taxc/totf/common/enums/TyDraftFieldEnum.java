/*
 * Lists the cells of one draft table, pairing each cell code with a field name, a value type and a
 * long column id. The value type is only "decimal" or "basedata" across these constants. Each cell
 * code has three parts joined by '#', and only the last part differs between constants.
 */
package kd.taxc.totf.common.enums;

public enum TyDraftFieldEnum {


    /**
     * The field name is not derived from the cell code: here the _jmse cell maps to "fjmfe", and
     * JSYJ maps its _jsyj cell to "fjfyj".
     */
    JMSE("qtsfjtdg_dth#1#qtsfjtdg_dth_jmse", "fjmfe", "decimal", 2254502519759746048L),
    LHDWSE("qtsfjtdg_dth#1#qtsfjtdg_dth_lhdwse", "fflhdwse", "decimal", 2254497825108834304L),
    JTYNSE("qtsfjtdg_dth#1#qtsfjtdg_dth_jtynse", "fjtynfe", "decimal", 2254504550373307392L),
    ZSXM("qtsfjtdg_dth#1#qtsfjtdg_dth_zsxm", "fzsxm", "basedata", 2254480645642302464L),
    JCX("qtsfjtdg_dth#1#qtsfjtdg_dth_jcx", "fjcx", "decimal", 2254492828375757824L),
    YSSDL("qtsfjtdg_dth#1#qtsfjtdg_dth_yssdl", "fyssdl", "decimal", 2254494083168909312L),
    YNSE("qtsfjtdg_dth#1#qtsfjtdg_dth_ynse", "fynfe", "decimal", 2254500175848454144L),
    ZSPM("qtsfjtdg_dth#1#qtsfjtdg_dth_zspm", "fzspm", "basedata", 2254482407317092352L),
    SSKCS("qtsfjtdg_dth#1#qtsfjtdg_dth_sskcs", "fsskcs", "decimal", 2254498898120849408L),
    JSYJ("qtsfjtdg_dth#1#qtsfjtdg_dth_jsyj", "fjfyj", "decimal", 2254495656225846272L),
    YSX("qtsfjtdg_dth#1#qtsfjtdg_dth_ysx", "fysx", "decimal", 2254491190265164800L),
    YJSE("qtsfjtdg_dth#1#qtsfjtdg_dth_yjse", "fyjfe", "decimal", 2254503667069662208L),
    /**
     * JMXZDM, YWWD and ACCOUNTORG have an empty fieldName, so no field name is mapped for them;
     * all three are basedata.
     */
    JMXZDM("qtsfjtdg_dth#1#qtsfjtdg_dth_jmxzdm", "", "basedata", 2254501485788312576L),
    YWWD("qtsfjtdg_dth#1#qtsfjtdg_dth_ywwd", "", "basedata", 2254487389034559488L),
    ACCOUNTORG("qtsfjtdg_dth#1#qtsfjtdg_dth_accountorg", "", "basedata", 2254483890339100672L);

    //单据对应的字段编码,唯一
    private String cellNumber;

    //单据对应的字段名
    private String fieldName;

    //字段值类型。枚举类取的是basedata,数值是decimal
    private String fvalueType;

    private Long fcolumn;

    TyDraftFieldEnum(String cellNumber, String fieldName, String fvalueType, Long fcolumn) {
        this.cellNumber = cellNumber;
        this.fieldName = fieldName;
        this.fvalueType = fvalueType;
        this.fcolumn = fcolumn;
    }

    public Long getFcolumn() {
        return fcolumn;
    }

    /**
     * Setters replace the value on the shared enum constant, so the change is seen by every user
     * of it in the running program.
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
