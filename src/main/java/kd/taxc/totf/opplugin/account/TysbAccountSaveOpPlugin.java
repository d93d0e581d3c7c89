/*
 * Validates other-income ledger records before they are saved, adding fatal error messages to the
 * record. Its single validator does not look at the operate key. For each record, the collection
 * item must be one of two allowed items. The validator then looks up the organization's other-fee
 * entries in tax main data and keeps the entries for that item. It then keeps those whose
 * effective range covers the record's period. When both dates are present, the period must start
 * on the 1st and end on a month's last day. Its length must map to month, season, half year or
 * year, and it must fit the matched entry's payment term. Checks in that last stage do not stop at
 * the first failure, so one record can collect several messages.
 */
package kd.taxc.totf.opplugin.account;

import java.util.Collections;
import java.util.Date;
import java.util.List;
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
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TysbAccountSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * getMonthDiff results that the switch maps to period names; any other difference leaves
     * taxlimit null.
     */
    public static final int TAXLIMIT_MONTH = 1;
    public static final int TAXLIMIT_SEASON = 3;
    public static final int TAXLIMIT_HALF_YEAR = 6;
    public static final int TAXLIMIT_YEAR = 12;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject zspm = (DynamicObject) dataEntity.getValue("zspm");
                    // 校验征收品目是否为其他收入
                    String zspmId = zspm.getString("id");
                    // The item ID is read as a string, so both constants are converted with
                    // String.valueOf before comparing.
                    if (!String.valueOf(ZspmConstant.ID_GHJH_ZPSM).equals(zspmId) && !String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(zspmId)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("此征收项目不是其他收入。",
                                "TysbAccountSaveOpPlugin_0", "taxc-totf"));
                    } else {
                        // 费款所属期起止
                        Date startdate = (Date) dataEntity.getValue("startdate");
                        Date enddate = (Date) dataEntity.getValue("enddate");
                        // 基础设置的征收品目数据
                        DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                        // Queried with a single organization ID; only the first returned record is
                        // used below.
                        TaxResult<List<DynamicObject>> result =
                                TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
                        // A failed call and an empty result produce the same message.
                        if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
                            this.addFatalErrorMessage(dataEntity, ResManager
                                    .loadKDString("符合条件的征收品目不存在。", "TysbAccountSaveOpPlugin_1",
                                            "taxc-totf"));
                        } else {
                            List<DynamicObject> data = result.getData();
                            DynamicObject taxMain = data.get(0);
                            DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                            // Only checks that an entry exists for this item, ignoring dates. The
                            // "does not exist" message is kept apart from the later "period does
                            // not meet requirements" message.
                            List<DynamicObject> zspmCollect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id")))
                                    .collect(Collectors.toList());
                            String taxperiod = null;
                            if (CollectionUtils.isEmpty(zspmCollect)) {
                                this.addFatalErrorMessage(dataEntity, ResManager
                                        .loadKDString("符合条件的征收品目不存在。", "TysbAccountSaveOpPlugin_1",
                                                "taxc-totf"));
                            } else {
                                // An entry must start on or before startdate and end on or after
                                // enddate, so it covers the whole period. A null effectiveend is
                                // open-ended, and a null startdate or enddate drops that bound.
                                List<DynamicObject> dateCollect =
                                        qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id")))
                                                .filter(s -> startdate == null || startdate.compareTo(s.getDate("effectivestart")) >= 0)
                                                .filter(s -> (s.getDate("effectiveend") == null) || enddate == null || enddate
                                                        .compareTo(s.getDate("effectiveend")) <= 0)
                                                .collect(Collectors.toList());
                                if (CollectionUtils.isEmpty(dateCollect)) {
                                    this.addFatalErrorMessage(dataEntity, ResManager
                                            .loadKDString("此税（费）款所属期不符合要求。",
                                                    "TysbAccountSaveOpPlugin_2", "taxc-totf"));
                                } else if (startdate != null && enddate != null) {
                                    // 请确保起始日期为月初第一天
                                    int dayOfDate = DateUtils.getDayOfDate(startdate);

                                    // The month-boundary checks run only when both dates are set;
                                    // each check adds its own message without returning.
                                    if (dayOfDate != 1) {
                                        this.addFatalErrorMessage(dataEntity, ResManager
                                                .loadKDString("税（费）款所属期起必须为月初第一天。",
                                                        "TysbAccountSaveOpPlugin_3", "taxc-totf"));
                                    }
                                    // 结束日期必须为月末最后一天
                                    int lastDayOfMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
                                    int endDayOfDate = DateUtils.getDayOfDate(enddate);
                                    // Compares day-of-month with that of the month's last date.
                                    // For example, 28 Feb passes in a non-leap year and fails in a
                                    // leap year, where the last day is 29.
                                    if (lastDayOfMonth != endDayOfDate) {
                                        this.addFatalErrorMessage(dataEntity, ResManager
                                                .loadKDString("税（费）款所属期止必须为月末最后一天。",
                                                        "TysbAccountSaveOpPlugin_4", "taxc-totf"));
                                    }
                                    // 缴纳期限范围必须是整月、整季、半年、整年
                                    String taxlimit = null;

                                    int monthDiff = DateUtils.getMonthDiff(startdate, enddate);

                                    // If getMonthDiff yields 3, taxlimit becomes "season"; values
                                    // such as 2 or 4 hit the default.
                                    switch (monthDiff) {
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
                                    // Checks the period against the term derived from its own
                                    // length, which is separate from the entry's payment term
                                    // checked below.
                                    boolean isValidDate = DateUtils.validDateRange(taxlimit, startdate, enddate);
                                    if (!isValidDate) {
                                        this.addFatalErrorMessage(dataEntity, ResManager
                                                .loadKDString("“税（费）款所属期起止”范围必须是整月、整季、半年、整年。",
                                                        "TysbAccountSaveOpPlugin_5", "taxc-totf"));
                                    }

                                    // “费款所属期”符合“缴纳期限”的要求
                                    taxperiod = dateCollect.get(0).getString("taxperiod");
                                    // The term comes from the first covering entry; if several
                                    // entries cover the period, their order in qtsfentity decides
                                    // which term applies.
                                    boolean valid = DateUtils.validDateRange(taxperiod, startdate, enddate);
                                    if (!valid) {
                                        this.addFatalErrorMessage(dataEntity, ResManager
                                                .loadKDString("“征收品目”的“费款所属期”不符合缴纳期限的要求。",
                                                        "TysbAccountSaveOpPlugin_6", "taxc-totf"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
