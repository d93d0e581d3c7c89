/*
 * Validates cultural undertaking construction fee ledger rows on the save operation, running four
 * checks per row in a set order. The organisation id list and the zero-declaration parameters are
 * fetched once per validation run and shared by all rows. `orgCheck`, `taxCardCheck` and
 * `uniqCheck` each report their own message and return false, which makes the loop skip that row's
 * remaining checks. The final policy-period check only adds a message.
 */
package kd.taxc.totf.opplugin.account;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.common.constant.AccountConstant;

/**
 * 文化事业建设费台账保存校验
 */
public class WhsyjsfAccountOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Operation key that enables the checks. Any other operation key passes without validation.
     */
    public static final String SAVE = "save";

    /**
     * The listed keys, including the related `taxdeduction.startdate` and `taxdeduction.enddate`,
     * are added to the fields loaded before validation, so the checks below can read them from
     * each entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");//纳税主体
        e.getFieldKeys().add("taxoffice");//主管税务机关
        e.getFieldKeys().add("zspm");//征收品目
        e.getFieldKeys().add("startdate");//开始日期
        e.getFieldKeys().add("enddate");//结束日期
        e.getFieldKeys().add("taxdeduction");//减免政策代码和名称
        e.getFieldKeys().add("taxdeduction.startdate");//减免政策代码和名称的开始日期
        e.getFieldKeys().add("taxdeduction.enddate");//减免政策代码和名称的结束日期
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                if (SAVE.equals(operateKey)) {
                    // Both lookups run once before the loop rather than once per row. `orgMains`
                    // doubles as the list of organisations whose `zerodeclare_whjssyf` parameter
                    // is fetched.
                    TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
                    List<Long> orgMains = listTaxResult.getData();
                    Map<Long, Object> zeroDeclares = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_whjssyf", orgMains);
                    // Checks run in order: org, then card rows, then overlap, then policy period. A
                    // failure in the first three skips the rest for that row.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject entity = dataEntity.getDataEntity();
                        //纳税主体组织与当前租户的组织信息有效性
                        boolean result1 = orgCheck(dataEntity, entity, orgMains, zeroDeclares);
                        if (!result1) {
                            continue;
                        }

                        boolean result2 = taxCardCheck(dataEntity, entity);
                        if (!result2) {
                            continue;
                        }
                        if (!uniqCheck(dataEntity, entity)) {
                            continue;
                        }

                        // The policy-period check runs only when a deduction policy is chosen. It
                        // tests the ledger start and end dates separately against the policy's
                        // start and end using `DateUtils.isEffectiveDateContainsEqual`, and fails
                        // if either test fails.
                        if (entity.get("taxdeduction") != null) {
                            //减免政策代码和名称 有效期开始，结束时间在开始，结束时间范围内
                            Date taxdeductionStartdate = entity.getDate("taxdeduction.startdate");
                            Date taxdeductionEnddate = entity.getDate("taxdeduction.enddate");
                            Date startdate = entity.getDate("startdate");
                            Date enddate = entity.getDate("enddate");
                            if (!DateUtils.isEffectiveDateContainsEqual(startdate, taxdeductionStartdate, taxdeductionEnddate)
                                    || !DateUtils.isEffectiveDateContainsEqual(enddate, taxdeductionStartdate, taxdeductionEnddate)) {
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前“税(费)款所属期起止”时间需要在“减免政策代码和名称”的有效期内。",
                                        "WhsyjsfAccountOpPlugin_3", "taxc-totf", new Object[]{}));
                            }
                        }
                    }
                }
            }


            // Runs two card-row lookups through `OtherIncomeService`. The first asks whether the
            // organisation has any rows for the fixed `ID_WHSYJSF_ZPSM` item. The second looks for
            // a row matching this record's `zspm`, `zszm` and period.
            private boolean taxCardCheck(ExtendedDataEntity dataEntity, DynamicObject entity) {
                String orgName = entity.getString("org.name");
                Long orgId = entity.getLong("org.id");
                long zspm = entity.getLong("zspm_id");
                long zszm = entity.getLong("zszm_id");
                String zszmName = entity.getString("zszm.projectname");
                Date startdate = entity.getDate("startdate");
                Date enddate = entity.getDate("enddate");
                DynamicObjectCollection cardRowCollection = OtherIncomeService.getCardRows(orgId, Collections.singletonList(ZspmConstant.ID_WHSYJSF_ZPSM));
                if (EmptyCheckUtils.isEmpty(cardRowCollection)) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。",
                            "WhsyjsfAccountOpPlugin_0", "taxc-totf", new Object[]{}), orgName));
                    return false;
                }
                // This lookup uses the row's own `zspm` and `zszm` ids plus both dates, so a card
                // row that exists but does not cover the period still fails here.
                Optional<DynamicObject> cardRowOpt2 = OtherIncomeService.getCardRow(orgId, zspm, zszm, startdate, enddate);
                if (!cardRowOpt2.isPresent()) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税期不存在有效的“文化事业建设费”征收品目，请前往<基础设置>进行维护。",
                            "WhsyjsfAccountOpPlugin_4", "taxc-totf", new Object[]{}), zszmName));
                    return false;
                }
                return true;
            }


            // Rejects a row when its organisation has the zero-declaration parameter set to TRUE.
            // It also rejects an organisation missing from `orgMains`.
            private boolean orgCheck(ExtendedDataEntity dataEntity, DynamicObject entity, List<Long> orgMains, Map<Long, Object> zeroDeclares) {
                Long org = entity.getLong("org_id");
                String orgName = entity.getString("org.name");
                // An organisation with no parameter entry defaults to FALSE and so passes this
                // part.
                Object zeroDeclaresOrDefault = zeroDeclares.getOrDefault(org, Boolean.FALSE);
                if (Boolean.TRUE.equals(zeroDeclaresOrDefault)) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“税务组织：%s”:“文化事业建设费”核定零申报参数已开启，不能生成台账。",
                            "WhsyjsfAccountOpPlugin_5", "taxc-totf", new Object[]{}), orgName));
                    return false;
                }
                // A null organisation list skips the membership test, so every organisation passes
                // it.
                if (orgMains != null && !orgMains.contains(org)) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                            "WhsyjsfAccountOpPlugin_1", "taxc-totf", new Object[]{}));
                    return false;
                }
                return true;
            }

            //税务组织、征收品目、主管税务机关相同时，所属期不能相交
            private boolean uniqCheck(ExtendedDataEntity dataEntity, DynamicObject entity) {
                // Excluding the record's own id keeps a re-save of an existing record from
                // matching itself.
                long id = entity.getLong("id");
                long org = entity.getLong("org_id");
                long taxoffice = entity.getLong("taxoffice_id");
                long zspm = entity.getLong("zspm_id");
                Date startdate = entity.getDate("startdate");
                Date enddate = entity.getDate("enddate");
                QFilter qFilter1 = new QFilter("org", "=", org);
                QFilter qFilter2 = new QFilter("taxoffice", "=", taxoffice);
                QFilter qFilter3 = new QFilter("zspm", "=", zspm);
                QFilter qFilter4 = new QFilter("id", "!=", id);
                //  判断开始日期或结束日期是否落在已有数据的期间内，或已有数据的期间是否落在当前期间内
                QFilter qFilter5_1 = new QFilter("startdate", "<=", startdate).and("enddate", ">=", startdate);
                // Example: with an existing period covering days 10 to 20, a new period of 15 to
                // 25 matches the first condition. A new period of 18 to 30 matches the second. A
                // new period of 5 to 25, which encloses the existing one, matches only the third.
                QFilter qFilter5_2 = new QFilter("startdate", "<=", enddate).and("enddate", ">=", enddate);
                QFilter qFilter5_3 = new QFilter("startdate", ">=", startdate).and("enddate", "<=", enddate);
                // The filters in the array are combined with AND, while the three overlap
                // conditions are combined with OR. `queryOne` returns one conflicting record, and
                // its `billno` is named in the message.
                DynamicObject existObj = QueryServiceHelper.queryOne(AccountConstant.TOTF_WHSYJSF_ACCOUNT, "id,billno", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4, qFilter5_1.or(qFilter5_2).or(qFilter5_3)});
                if (existObj != null) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("税务组织当前税(费)款所属期己存在期间相交的数据“%s”，请修改。",
                            "WhsyjsfAccountOpPlugin_2", "taxc-totf", new Object[]{}), existObj.getString("billno")));
                    return false;
                }
                return true;
            }
        });
    }
}
