/*
 * Validates each water and soil conservation compensation fee ledger row on save and, when every
 * check passes, writes the configured tax period and rate back onto the row. Checks run in a fixed
 * order: amount ranges, the collection item, the organisation's licence, the organisation's
 * other-fee declaration rows, and the period dates. Every check except the licence check stops
 * work on that row with `continue`, so one row reports at most that many messages. Nothing is
 * shared between rows; each row's result depends only on its own values and the helper queries.
 */
package kd.taxc.totf.opplugin.account;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 水土保持补偿费台账保存校验
 */
public class WaterSoilAccountSaveOp extends AbstractOperationServicePlugIn {
    // 月
    private final static int TAXLIMIT_MONTH = 1;
    // 季
    private final static int TAXLIMIT_SEASON = 3;
    // 半年
    private final static int TAXLIMIT_HALF_YEAR = 6;
    // 年
    private final static int TAXLIMIT_YEAR = 12;
    // 次
    private final static int TAXLIMIT_ONE = 0;


    /**
     * Registers one anonymous validator whose `validate` loops over `dataEntities`, the rows being
     * saved, and reports problems with `addFatalErrorMessage` instead of throwing.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    //基数减免应大于等于0
                    BigDecimal yjfjsjme = dataEntity.getValue("yjfjsjme") == null ? BigDecimal.ZERO : (BigDecimal) dataEntity.getValue("yjfjsjme");
                    // A null base or reduction counts as zero, so a row with neither filled in
                    // passes the first range check.
                    BigDecimal yjfjs = dataEntity.getValue("yjfjs") == null ? BigDecimal.ZERO : (BigDecimal) dataEntity.getValue("yjfjs");
                    // Example: with base 1000, a reduction of 200 passes, while -5 or 1200 fails.
                    if (!(yjfjsjme.compareTo(BigDecimal.ZERO) >= 0 && yjfjsjme.compareTo(yjfjs) <= 0)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("“应缴费基数减除额”数值范围的规则为：0≤应缴费基数减除额≤应缴费基数。",
                                "WaterSoilAccountSaveOp_14", "taxc-totf", new Object[]{}));
                        continue;
                    }

                    // 扣除数范围：0 ≤ 扣除数 ≤ （应缴费基数 - 应缴费基数减除额） * 费率
                    BigDecimal rate = dataEntity.getValue("rate") == null ? BigDecimal.ONE : (BigDecimal) dataEntity.getValue("rate");
                    // A null rate counts as one. The deduction limit is therefore computed from
                    // the rate entered on the row, not from the configured `amountrate` written
                    // back at the end.
                    BigDecimal quickdeduction = dataEntity.getValue("quickdeduction") == null ? BigDecimal.ZERO : (BigDecimal) dataEntity.getValue("quickdeduction");

                    // The limit is rounded half-up to two decimals before comparing. Example: base
                    // 1000, reduction 200 and rate 0.015 give 800 × 0.015 = 12.00, so a deduction
                    // from 0 to 12.00 passes.
                    if (!(quickdeduction.compareTo(BigDecimal.ZERO) >= 0 && quickdeduction.compareTo(yjfjs.subtract(yjfjsjme).multiply(rate).setScale(2, BigDecimal.ROUND_HALF_UP)) <= 0)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("“扣除数”数值范围的规则为：0≤扣除数≤（应缴费基数-应缴费基数减除额）*费率。",
                                "WaterSoilAccountSaveOp_15", "taxc-totf", new Object[]{}));
                        continue;
                    }

                    // 具体征收项目编号 过滤某些征收项目
                    DynamicObject zspm = (DynamicObject) dataEntity.getValue("zspm");
                    String zspmId = zspm.getString("id");
                    // The row's collection item id is compared as a string against the four
                    // `ZspmConstant` ids. The same id is later used to pick the organisation's
                    // declaration rows.
                    boolean iszspm = String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM).equals(zspmId)
                            || String.valueOf(ZspmConstant.ID_STBCBCF_JSQSR_ZPSM).equals(zspmId)
                            || String.valueOf(ZspmConstant.ID_STBCBCF_KCQSR_ZPSM).equals(zspmId)
                            || String.valueOf(ZspmConstant.ID_STBCBCF_QTSR_ZPSM).equals(zspmId);

                    if (!iszspm) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("此征收项目不是水土保持补偿费。",
                                "WaterSoilAccountSaveOp_0", "taxc-totf", new Object[]{}));
                        continue;
                    }
                    // 开始日期
                    Date startdate = (Date) dataEntity.getValue("startdate");
                    // 结束日期
                    Date enddate = (Date) dataEntity.getValue("enddate");
                    // 组织
                    DynamicObject org = (DynamicObject) dataEntity.getValue("org");

                    // Unlike the other checks, this branch has no `continue`, so the row still
                    // goes through the checks below and can collect further messages.
                    TaxResult<Boolean> check = TaxcLicenseCheckDataServiceHelper.check(org.getLong("id"), "totf");
                    if (!check.isSuccess() || check.getData()) {
                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织“%s”许可尚未激活，请先进行许可激活。",
                                "WaterSoilAccountSaveOp_13", "taxc-totf", new Object[]{}), org.getString("name")));
                    }


                    // The helper is called with a one-element list, and only the first returned
                    // record is read at the next step.
                    TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
                    if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("符合条件的征收品目不存在。",
                                "WaterSoilAccountSaveOp_1", "taxc-totf", new Object[]{}));
                        continue;
                    }
                    Object zszm = dataEntity.getValue("zszm");
                    DynamicObject taxMain = result.getData().get(0);
                    // `qtsfentity` holds the organisation's declaration rows. A row is kept when
                    // its `collectrate` matches the item and the ledger period lies inside its
                    // effective window. An empty start or end date on the ledger, or an empty
                    // `effectiveend`, disables that side of the window test.
                    DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                    // 按征收品目和生效期间过滤其他申报信息
                    List<DynamicObject> dateCollect = qtsfentity.stream()
                            .filter(s -> zspmId.equals(s.getString("collectrate.id")))
                            .filter(s -> startdate == null || startdate.compareTo(s.getDate("effectivestart")) >= 0)
                            .filter(s -> enddate == null || s.getDate("effectiveend") == null || enddate.compareTo(s.getDate("effectiveend")) <= 0)
                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(dateCollect)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税（费）款所属期不存在生效的申报项信息 ，请前往“基础设置纳税主体信息”进行维护。",
                                "WaterSoilAccountSaveOp_3", "taxc-totf", new Object[]{}));
                        continue;
                    }
                    Optional<DynamicObject> zspmOpt;
                    // A chosen `zszm` must match a declaration row's `collectitem` by id. Without
                    // one, only a declaration row that has no `collectitem` qualifies. The first
                    // match wins.
                    if (zszm != null) {
                        Long zszmId = ((DynamicObject) zszm).getLong("id");
                        zspmOpt = dateCollect.stream().filter(e -> zszmId.equals(e.getLong("collectitem.id"))).findFirst();
                    } else {
                        zspmOpt = dateCollect.stream().filter(e -> e.get("collectitem") == null).findFirst();
                    }

                    if (!zspmOpt.isPresent()) {
                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。",
                                "WaterSoilAccountSaveOp_2", "taxc-totf", new Object[]{}), org.getString("name")));
                        continue;
                    }

                    // Skipping here also skips the write-back below, so a row with an empty start
                    // or end date keeps its own `taxperiod` and `rate`.
                    if (startdate == null || enddate == null) {
                        // 起止日期为空时跳过期间校验
                        continue;
                    }

                    // 校验日期是否同申报期限一致
                    int monthDiff = DateUtils.getMonthDiff(startdate, enddate);

                    String taxlimit = null;
                    // The month difference picks a period key. For example, a difference of 3
                    // gives "season". Any value outside 0, 1, 3, 6 and 12 leaves `taxlimit` null.
                    switch (monthDiff) {
                        case TAXLIMIT_ONE:
                            taxlimit = "count";
                            break;

                        case TAXLIMIT_MONTH:
                            taxlimit = "month";
                            break;

                        case TAXLIMIT_SEASON:
                            taxlimit = "season";
                            break;

                        case TAXLIMIT_HALF_YEAR:
                            taxlimit = "halfyear";
                            break;

                        case TAXLIMIT_YEAR:
                            taxlimit = "year";
                            break;

                        default:
                            break;
                    }
                    // A null `taxlimit` also enters this block, so only the "count" key is excused
                    // from the whole-month rule.
                    if (!"count".equals(taxlimit)) {
                        // 非按次申报时，起止日期须为整月
                        int dayOfDate = DateUtils.getDayOfDate(startdate);
                        if (dayOfDate != 1) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期起必须为月初第一天。",
                                    "WaterSoilAccountSaveOp_4", "taxc-totf", new Object[]{}));
                            continue;
                        }
                        // The end date must equal the last day of its own month. For example, the
                        // 30th of a 31-day month fails.
                        int dayOfDate1 = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
                        int dayOfDate2 = DateUtils.getDayOfDate(enddate);
                        if (dayOfDate1 != dayOfDate2) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期止应为月末最后一天。",
                                    "WaterSoilAccountSaveOp_5", "taxc-totf", new Object[]{}));
                            continue;
                        }
                    }
                    // 申报期间须为1、12、3、6月 次、年、季、半
                    boolean isValidDate = DateUtils.validDateRange(taxlimit, startdate, enddate);
                    if (!isValidDate) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("税（费）款所属期起止范围必须是按次、整季、整年。",
                                "WaterSoilAccountSaveOp_6", "taxc-totf", new Object[]{}));
                        continue;
                    }

                    // The second range test uses the `taxperiod` of the matched declaration row,
                    // which ties the ledger period to the organisation's configuration. `getName`
                    // turns that key into the label shown in the message.
                    if (!DateUtils.validDateRange(zspmOpt.get().getString("taxperiod"), startdate, enddate)) {
                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("税（费）款所属期不符合纳税期限的要求，该申报项信息纳税期限为“%s”。",
                                "WaterSoilAccountSaveOp_7", "taxc-totf", new Object[]{}), WaterSoilAccountSaveOp.this.getName(zspmOpt.get().getString("taxperiod"))));
                        continue;
                    }

                    // These values are written only for rows that passed every check above.
                    dataEntity.setValue("taxperiod", zspmOpt.get().getString("taxperiod"));
                    dataEntity.setValue("rate", zspmOpt.get().getBigDecimal("amountrate"));
                }
            }
        });
    }

    /**
     * Maps a period key to its localized label. Any other value, including null or "count", falls
     * through to the `WaterSoilAccountSaveOp_12` label.
     */
    private String getName(String taxLimit) {
        if ("month".equals(taxLimit)) {
            return ResManager.loadKDString("月", "WaterSoilAccountSaveOp_8", "taxc-totf", new Object[]{});
        } else if ("season".equals(taxLimit)) {
            return ResManager.loadKDString("季", "WaterSoilAccountSaveOp_9", "taxc-totf", new Object[]{});
        } else if ("halfyear".equals(taxLimit)) {
            return ResManager.loadKDString("半年", "WaterSoilAccountSaveOp_10", "taxc-totf", new Object[]{});
        } else if ("year".equals(taxLimit)) {
            return ResManager.loadKDString("年", "WaterSoilAccountSaveOp_11", "taxc-totf", new Object[]{});
        }
        return ResManager.loadKDString("次", "WaterSoilAccountSaveOp_12", "taxc-totf", new Object[]{});
    }
}
