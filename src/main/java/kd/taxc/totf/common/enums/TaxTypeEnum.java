/*
 * Maps each supported levy type to a source code, a target code, a draft-type key, two localized
 * labels and two long ids, and offers static lookups between these values. Every lookup scans
 * values() in declaration order and returns the first match, so a shared key resolves to the
 * earlier constant. A miss returns 0L or an empty string, except get, which falls back to a
 * default constant.
 */
package kd.taxc.totf.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 税种常量枚举
 */
public enum TaxTypeEnum {

    TAXTYPE_023("023", "028", "ghjf", new MultiLangEnumBridge("其他收入", "TaxTypeEnum_7", "taxc-totf"), new MultiLangEnumBridge("工会经费", "TaxTypeEnum_0", "taxc-totf"), BaseTaxCategory.GHJF, ZspmConstant.ID_GHJH_ZPSM),
    TAXTYPE_024("024", "030", "sljsjj", new MultiLangEnumBridge("水利建设专项收入", "TaxTypeEnum_8", "taxc-totf"), new MultiLangEnumBridge("地方水利建设基金", "TaxTypeEnum_1", "taxc-totf"), BaseTaxCategory.SLJSJJ, ZspmConstant.ID_DFSLJSJJ_ZPSM),
    TAXTYPE_025("025", "031", "czljclf", new MultiLangEnumBridge("建设行政事业性收费收入", "TaxTypeEnum_9", "taxc-totf"), new MultiLangEnumBridge("城镇垃圾处理费", "TaxTypeEnum_2", "taxc-totf"), BaseTaxCategory.LJCLF, ZspmConstant.ID_CZLJCLF_ZPSM),
    TAXTYPE_026("026", "026", "whsyjsf", new MultiLangEnumBridge("文化事业建设费", "TaxTypeEnum_10", "taxc-totf"), new MultiLangEnumBridge("文化事业建设费", "TaxTypeEnum_3", "taxc-totf"), BaseTaxCategory.WHSYJSF, ZspmConstant.ID_WHSYJSF_ZPSM),
    TAXTYPE_027("027", "027", "cjrjybzj", new MultiLangEnumBridge("残疾人就业保障金", "TaxTypeEnum_11", "taxc-totf"), new MultiLangEnumBridge("残疾人就业保障金", "TaxTypeEnum_4", "taxc-totf"), BaseTaxCategory.CJRJYBZJ, ZspmConstant.ID_CJRJYBZJ_ZPSM),
    /**
     * Shares targetNumber "028" and the zsxm text with TAXTYPE_023, so the target code alone
     * cannot tell them apart; TAXTYPE_036 and TAXTYPE_024 likewise share "030".
     */
    TAXTYPE_034("034", "028", "ghcbj", new MultiLangEnumBridge("其他收入", "TaxTypeEnum_12", "taxc-totf"), new MultiLangEnumBridge("工会筹备金", "TaxTypeEnum_5", "taxc-totf"), BaseTaxCategory.GHCBJ, ZspmConstant.ID_GHCBJ_ZPSM),
    TAXTYPE_036("036", "030", "dwfhf", new MultiLangEnumBridge("水利建设专项收入", "TaxTypeEnum_13", "taxc-totf"), new MultiLangEnumBridge("堤围防护费", "TaxTypeEnum_6", "taxc-totf"), BaseTaxCategory.DWFHF, ZspmConstant.ID_DWFHF_ZPSM),
    /**
     * Here number and targetNumber are equal, and both labels use the same resource key.
     */
    TAXTYPE_30716("30716", "30716", "stbcbcf", new MultiLangEnumBridge("水土保持补偿费","TaxTypeEnum_14","taxc-totf"),new MultiLangEnumBridge("水土保持补偿费","TaxTypeEnum_14","taxc-totf"),BaseTaxCategory.STBCBCF,ZspmConstant.ID_STBCBCF_ZPSM);
    private String number;
    private String targetNumber;
    private String draftType;
    private MultiLangEnumBridge zsxm;
    private MultiLangEnumBridge name;
    private Long taxTypeId;
    private Long zspmId;

    TaxTypeEnum(String number, String targetNumber, String draftType, MultiLangEnumBridge zsxm, MultiLangEnumBridge name, Long taxTypeId, Long zspmId) {
        this.number = number;
        this.targetNumber = targetNumber;
        this.draftType = draftType;
        this.zsxm = zsxm;
        this.name = name;
        this.taxTypeId = taxTypeId;
        this.zspmId = zspmId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.getDescription();
    }

    public String getDraftType() {
        return draftType;
    }

    public String getZsxm() {
        return zsxm.getDescription();
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public Long getTaxTypeId() {
        return taxTypeId;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the id for every caller,
     * and later lookups by taxTypeId match the new value.
     */
    public void setTaxTypeId(Long taxTypeId) {
        this.taxTypeId = taxTypeId;
    }

    public Long getZspmId() {
        return zspmId;
    }

    public void setZspmId(Long zspmId) {
        this.zspmId = zspmId;
    }



    /**
     * number must be non-null because equals is called on it; a code with no match returns
     * TAXTYPE_023, not null. For example, get("999") gives TAXTYPE_023.
     */
    public static TaxTypeEnum get(String number) {
        return Arrays.stream(TaxTypeEnum.values()).filter(s -> number.equals(s.getNumber())).findFirst().orElseGet(() -> TAXTYPE_023);
    }

    /**
     * Yields one entry per constant in declaration order; the eight draft types are all distinct.
     */
    public static List<String> getDraftTypes() {
        return Arrays.stream(TaxTypeEnum.values()).map(s -> s.getDraftType()).collect(Collectors.toList());
    }

    /**
     * Unlike get, an unknown or null number yields 0L here, so callers must treat 0L as not found.
     */
    public static Long getTaxTypeIdByNumber(String number) {
        for (TaxTypeEnum taxTypeEnum : TaxTypeEnum.values()) {
            if (taxTypeEnum.getNumber().equals(number)) {
                return taxTypeEnum.getTaxTypeId();
            }
        }
        return 0L;
    }

    /**
     * A null zspmId matches nothing and yields 0L, because each constant's own id is the receiver
     * of equals.
     */
    public static Long getTaxTypeIdByZspmId(Long zspmId){
        for (TaxTypeEnum taxTypeEnum : TaxTypeEnum.values()) {
            if (taxTypeEnum.getZspmId().equals(zspmId)){
                return taxTypeEnum.getTaxTypeId();
            }
        }
        return 0L;
    }

    public static Long getZspmIdByTaxTypeId(Long taxTypeId){
        for (TaxTypeEnum taxTypeEnum : TaxTypeEnum.values()) {
            if (taxTypeEnum.getTaxTypeId().equals(taxTypeId)){
                return taxTypeEnum.getZspmId();
            }
        }
        return 0L;
    }

    /**
     * Returns an empty string, not null, when no constant carries the given taxTypeId.
     */
    public static String getDraftTypeByTaxTypeId(Long taxTypeId){
        for (TaxTypeEnum taxTypeEnum : TaxTypeEnum.values()) {
            if (taxTypeEnum.getTaxTypeId().equals(taxTypeId)){
                return taxTypeEnum.getDraftType();
            }
        }
        return "";
    }

}
