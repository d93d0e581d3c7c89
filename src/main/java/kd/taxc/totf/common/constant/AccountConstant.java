/*
 * String keys for the forms and entities this module works with, grouped per fee: a rule form, an
 * account book, its ledger detail and a detail-adjustment form, plus two sharing-plan keys and a
 * taxable deduction item key. Constant names do not always echo their values (TOTF_DETAIL_ADJUST
 * holds totf_accountdetail_adjust), so trace a form by its value.
 */
package kd.taxc.totf.common.constant;

/**
 * TOTF_RULE_WATERFUND and TOTF_RULE_WHSYJSF hold the same strings as the SLJSJJ and WHSYJSF
 * entries in RuleTypeEnum, which RuleTypeEnum.getGroupId compares with exact equals.
 */
public class AccountConstant {

    public static final String TOTF_OTHERINCOME_ACCOUNT= "totf_otherincome_account";

    public static final String TOTF_GHJF_DETAIL = "totf_ghjf_detail";

    //水利建设基金规则
    public static final String TOTF_RULE_WATERFUND = "totf_rule_waterfund";
    //水利建设基金账簿
    public static final String TOTF_WATER_FUND = "totf_water_fund";
    //水利建设基金台账明细
    public static final String TOTF_WATERFUND_DETAIL= "totf_waterfund_detail";
    //水利建设基金明细调整
    public static final String TOTF_DETAIL_ADJUST= "totf_accountdetail_adjust";


    //文化事业建设费规则
    public static final String TOTF_RULE_WHSYJSF = "totf_rule_whsyjsf";
    //文化事业建设费账簿
    public static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";
    //文化事业建设费台账明细
    public static final String TOTF_WHSYJSF_DETAIL = "totf_whsyjsf_detail";
    //文化事业建设费明细调整
    public static final String TOTF_WHSYDETAIL_ADJUST = "totf_whsydetail_adjust";

    public static final String TOTF_SHARINGPLAN = "totf_sharingplan";

    public static final String TOTF_EDIT_SHARINGPLAN = "totf_edit_sharingplan";

    /**
    * 应税减免项目
    */
    public static final String TOTF_TAXABLE_DEDUCT_ITEM = "totf_taxable_deduct_item";
}
