/*
 * Maps an old template type string to its upgrade targets: a new template type, a draft type, a
 * draft purpose and a multi-template id. Each constant shares the new template type "QTSF_JTDG",
 * the purpose "sjjt" and one multi-template id. Only templateType and draftType differ, and the
 * draft type is always the template type followed by "_jtdg". getByTemplateType resolves a
 * constant from an old template type.
 */
package kd.taxc.totf.common.enums;

public enum DraftDataUpgradeEnum {


    GHJF("ghjf","QTSF_JTDG", "ghjf_jtdg", "sjjt", 2249300983786162176L),
    GHCBJ("ghcbj", "QTSF_JTDG","ghcbj_jtdg", "sjjt", 2249300983786162176L),
    DWFHF("dwfhf", "QTSF_JTDG","dwfhf_jtdg", "sjjt", 2249300983786162176L),
    SLJSJJ("sljsjj", "QTSF_JTDG","sljsjj_jtdg", "sjjt", 2249300983786162176L),
    WHSYJSF("whsyjsf", "QTSF_JTDG", "whsyjsf_jtdg", "sjjt", 2249300983786162176L),
    CZLJCLF("czljclf", "QTSF_JTDG","czljclf_jtdg", "sjjt", 2249300983786162176L),
    CJRJYBZJ("cjrjybzj", "QTSF_JTDG","cjrjybzj_jtdg", "sjjt", 2249300983786162176L);


    private String templateType;

    private String newTemplateType;

    private String draftType;

    private String draftPurpose;

    private Long multiTemplateId;

    /**
     * Parameters run templateType, newTemplateType, draftType, draftPurpose, multiTemplateId; the
     * body assigns purpose before type, but each still goes to its own field, so when adding a
     * constant pass the draft type third and "sjjt" fourth, as GHJF does.
     */
    DraftDataUpgradeEnum(String templateType, String newTemplateType, String draftType, String draftPurpose,
                         Long multiTemplateId) {
        this.templateType = templateType;
        this.newTemplateType = newTemplateType;
        this.draftPurpose = draftPurpose;
        this.draftType = draftType;
        this.multiTemplateId = multiTemplateId;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public Long getMultiTemplateId() {
        return multiTemplateId;
    }

    public void setMultiTemplateId(Long multiTemplateId) {
        this.multiTemplateId = multiTemplateId;
    }

    /**
     * Scans values() in declaration order with case-sensitive equals; "ghjf" gives GHJF, while
     * "GHJF" or null matches none of the declared template types and returns null.
     */
    public static DraftDataUpgradeEnum getByTemplateType(String templateType) {
        for( DraftDataUpgradeEnum value :values()) {
            if(value.getTemplateType().equals(templateType)) {
                return value;
            }
        }
        return null;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getNewTemplateType() {
        return newTemplateType;
    }

    public void setNewTemplateType(String newTemplateType) {
        this.newTemplateType = newTemplateType;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }
}
