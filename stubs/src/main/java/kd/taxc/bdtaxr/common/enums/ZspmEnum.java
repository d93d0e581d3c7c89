// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/**
 * The levy items the project names: id, number, name, zero-declare parameter key (null: none),
 * declaration template type, tax category (levy project) and the declaration fields a zero
 * declaration sets to 0.00 and to blank.
 */
public enum ZspmEnum {
    GHJH(ZspmConstant.ID_GHJH_ZPSM, "0086", "工会经费", "zerodeclare_ghjf", "qtsf_tysbb", BaseTaxCategory.QTSR),
    GHCBJ(ZspmConstant.ID_GHCBJ_ZPSM, "0087", "工会筹备金", "zerodeclare_ghcbj", "qtsf_tysbb", BaseTaxCategory.QTSR),
    DFSLJSJJ(ZspmConstant.ID_DFSLJSJJ_ZPSM, "0089", "地方水利建设基金", "zerodeclare", "qtsf_tysbb", BaseTaxCategory.SLHSZXSR),
    DWFHF(ZspmConstant.ID_DWFHF_ZPSM, "0090", "堤围防护费", null, "qtsf_tysbb", BaseTaxCategory.SLHSZXSR),
    CZLJCLF(ZspmConstant.ID_CZLJCLF_ZPSM, "0091", "城镇垃圾处理费", "zerodeclare_czljcl", "qtsf_fsstysbb", BaseTaxCategory.JSXZSYXSFSR),
    WHSYJSF(ZspmConstant.ID_WHSYJSF_ZPSM, "0096", "文化事业建设费", "zerodeclare_whjssyf", "whsyjsf", BaseTaxCategory.WHSYJSF);

    private static final String[] TY_ZERO = {"ysx", "jcx", "sskcs", "jmse", "yjse"};
    private static final String[] FSS_ZERO = {"yjfjs", "yjfjscke", "jmse", "yjse"};
    private static final String[] EMPTY = {"deductioncode", "xgmjmxz"};

    private final Long id;
    private final String number;
    private final String name;
    private final String paramKey;
    private final String templateType;
    private final Long taxcatetory;

    ZspmEnum(Long id, String number, String name, String paramKey, String templateType, Long taxcatetory) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.paramKey = paramKey;
        this.templateType = templateType;
        this.taxcatetory = taxcatetory;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getParamKey() {
        return paramKey;
    }

    public String getTemplateType() {
        return templateType;
    }

    public Long getTaxcatetory() {
        return taxcatetory;
    }

    public String[] getZeroFields() {
        return "qtsf_fsstysbb".equals(templateType) ? FSS_ZERO : "qtsf_tysbb".equals(templateType) ? TY_ZERO : new String[0];
    }

    public String[] getEmptyFields() {
        return "whsyjsf".equals(templateType) ? new String[0] : EMPTY;
    }

    public static ZspmEnum valueOfZspmId(Long zspmId) {
        for (ZspmEnum e : values()) {
            if (e.id.equals(zspmId)) {
                return e;
            }
        }
        return null;
    }

    public static ZspmEnum valueOfNumber(String number) {
        for (ZspmEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    public static String getNameByZspmId(Long zspmId) {
        ZspmEnum e = valueOfZspmId(zspmId);
        return e == null ? null : e.name;
    }

    public static Long getTaxcatetoryByZspmId(String zspmId) {
        for (ZspmEnum e : values()) {
            if (String.valueOf(e.id).equals(zspmId)) {
                return e.taxcatetory;
            }
        }
        return null;
    }

    /** A new list each call. */
    public static List<Long> getZspmIdsByTemplateType(String templateType) {
        List<Long> ids = new ArrayList<>();
        for (ZspmEnum e : values()) {
            if (e.templateType.equals(templateType)) {
                ids.add(e.id);
            }
        }
        return ids;
    }

    public static Long getZspmIdByNameAndTemplateType(String name, String templateType) {
        for (ZspmEnum e : values()) {
            if (e.name.equals(name) && e.templateType.equals(templateType)) {
                return e.id;
            }
        }
        return null;
    }

    /** The items of the template that have a zero-declare parameter. */
    public static List<ZspmEnum> getZeroZspmEnums(String templateType) {
        List<ZspmEnum> out = new ArrayList<>();
        for (ZspmEnum e : values()) {
            if (e.templateType.equals(templateType) && e.paramKey != null) {
                out.add(e);
            }
        }
        return out;
    }
}
