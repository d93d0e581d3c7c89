/*
 * Adds a tax org, an account org, a dimension, a field key and a dimension plan id to the base
 * rule-fetch detail, each through a plain getter and setter.
 */
package kd.taxc.totf.common.dto;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;

public class TotfRuleFetchDetailDto extends RuleFetchDetailDto {

    private String taxorg;

    private String accountOrg;

    private String demension;

    private String fieldKey;

    /**
     * Defaults to 0L rather than null, so getDimensionplan can be compared or unboxed without a
     * null check unless a caller sets null explicitly.
     */
    private Long dimensionplan = 0L;

    public Long getDimensionplan() {
        return dimensionplan;
    }

    public void setDimensionplan(Long dimensionplan) {
        this.dimensionplan = dimensionplan;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getAccountOrg() {
        return accountOrg;
    }

    public void setAccountOrg(String accountOrg) {
        this.accountOrg = accountOrg;
    }

    public String getDemension() {
        return demension;
    }

    public void setDemension(String demension) {
        this.demension = demension;
    }

    public String getTaxorg() {
        return taxorg;
    }

    public void setTaxorg(String taxorg) {
        this.taxorg = taxorg;
    }
}
