// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.mq;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** Taxes that declaration messages and rule tasks name, each with its base tax category id. */
public enum DeclareTaxType {
    SLJSJJ(BaseTaxCategory.SLJSJJ),
    STBCBCF(BaseTaxCategory.STBCBCF),
    WHSYJSF(BaseTaxCategory.WHSYJSF);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
