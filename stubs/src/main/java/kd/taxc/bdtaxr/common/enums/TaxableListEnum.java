// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** Taxable-list categories: the tax category and its declaration category (the template type). */
public enum TaxableListEnum {
    QTSR(BaseTaxCategory.QTSR, "qtsf_tysbb"),
    SLHSZXSR(BaseTaxCategory.SLHSZXSR, "qtsf_tysbb"),
    JSXZSYXSFSR(BaseTaxCategory.JSXZSYXSFSR, "qtsf_fsstysbb"),
    WHSYJSF(BaseTaxCategory.WHSYJSF, "whsyjsf");

    private final Long taxId;
    private final String sbbCategory;

    TaxableListEnum(Long taxId, String sbbCategory) {
        this.taxId = taxId;
        this.sbbCategory = sbbCategory;
    }

    public String getSbbCategory() {
        return sbbCategory;
    }

    public static TaxableListEnum valueOfTaxid(Long taxId) {
        for (TaxableListEnum e : values()) {
            if (e.taxId.equals(taxId)) {
                return e;
            }
        }
        return null;
    }
}
