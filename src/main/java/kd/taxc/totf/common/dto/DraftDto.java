/*
 * Carries a draft's descriptors (purpose, taxpayer type, tax type, template type) plus a policy
 * record, on top of what BaseDto holds with Long and Date type arguments. Each field is a plain
 * getter and setter pair with no checks, so each stays null until it is set.
 */
package kd.taxc.totf.common.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DraftDto extends BaseDto<Long, Date> {

    private String draftPurpose;


    private String taxPayerType;

    private String taxType;

    private String templateType;

    /**
     * Stored as the reference passed to the setter; no copy is made, so later changes to that
     * DynamicObject show through the getter.
     */
    private DynamicObject policyDynObj;

    public DynamicObject getPolicyDynObj() {
        return policyDynObj;
    }

    public void setPolicyDynObj(DynamicObject policyDynObj) {
        this.policyDynObj = policyDynObj;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }
}
