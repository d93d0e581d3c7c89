/*
 * Lists each pairing of four tax categories from BaseTaxCategory with the two generation modes,
 * "generic" and "dimension", eight constants in all. The static lookup finds the constant for a
 * given category and mode.
 */
package kd.taxc.totf.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public enum AccountGenerateEnum {

    SLJSJJ_GENERAL(BaseTaxCategory.SLJSJJ, "generic"),
    SLJSJJ_DIMENSION(BaseTaxCategory.SLJSJJ, "dimension"),
    WHSYJSF_GENERAL(BaseTaxCategory.WHSYJSF, "generic"),
    WHSYJSF_DIMENSION(BaseTaxCategory.WHSYJSF, "dimension"),
    GHJF_GENERAL(BaseTaxCategory.GHJF, "generic"),
    GHJF_DIMENSION(BaseTaxCategory.GHJF,"dimension"),
    GHCBJ_GENERAL(BaseTaxCategory.GHCBJ, "generic"),
    GHCBJ_DIMENSION(BaseTaxCategory.GHCBJ,"dimension")
    ;

    private Long taxCategory;

    private String type;

    AccountGenerateEnum(Long taxCategory, String type) {
        this.taxCategory = taxCategory;
        this.type = type;
    }

    public Long getTaxCategory() {
        return taxCategory;
    }

    /**
     * Mutates the shared enum constant for every caller in the JVM, and later lookups by
     * getEnumByTaxCategoryAndType compare against the new value.
     */
    public void setTaxCategory(Long taxCategory) {
        this.taxCategory = taxCategory;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Scans values() in declaration order and compares with equals on both the Long category and
     * the type string; for example (BaseTaxCategory.SLJSJJ, "generic") returns SLJSJJ_GENERAL,
     * while an unknown mode such as "other" returns null, so callers must handle null.
     */
    public static AccountGenerateEnum getEnumByTaxCategoryAndType(Long taxCategory, String type) {
        for(AccountGenerateEnum value: values()) {
            if(
                    value.getTaxCategory().equals(taxCategory) && value.getType().equals(type)
                    ) {
                return value;
            }

        }
        return null;
    }

}
