// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** The taxtype a pay record (bdtaxr_pay_record) carries for a tax category: the tax's short name. */
public enum PayRecordTaxtypeEnum {
    GHJF(BaseTaxCategory.GHJF, "ghjf"),
    GHCBJ(BaseTaxCategory.GHCBJ, "ghcbj"),
    SLJSJJ(BaseTaxCategory.SLJSJJ, "sljsjj"),
    LJCLF(BaseTaxCategory.LJCLF, "czljclf"),
    WHSYJSF(BaseTaxCategory.WHSYJSF, "whsyjsf"),
    CJRJYBZJ(BaseTaxCategory.CJRJYBZJ, "cjrjybzj"),
    DWFHF(BaseTaxCategory.DWFHF, "dwfhf"),
    STBCBCF(BaseTaxCategory.STBCBCF, "stbcbcf");

    private final Long baseTaxId;
    private final String taxtype;

    PayRecordTaxtypeEnum(Long baseTaxId, String taxtype) {
        this.baseTaxId = baseTaxId;
        this.taxtype = taxtype;
    }

    /** The pay-record taxtype, or null for an unknown category. */
    public static String getTaxtypeByBaseTaxId(Long baseTaxId) {
        for (PayRecordTaxtypeEnum e : values()) {
            if (e.baseTaxId.equals(baseTaxId)) {
                return e.taxtype;
            }
        }
        return null;
    }
}
