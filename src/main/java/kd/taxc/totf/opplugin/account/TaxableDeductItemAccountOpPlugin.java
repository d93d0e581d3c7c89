/*
 * Validates taxable deduct item ledger records when they are saved, adding a fatal error message
 * to a record whenever a check fails. onPreparePropertys adds the fields the checks read to the
 * operation's field keys. onAddValidators registers one validator that does nothing unless the
 * operate key is "save". That validator fetches the organization ID list and the zero-declaration
 * parameters once, shares them across every record in the batch, and checks each record in order:
 * organization, then tax card, then period overlap. A later check runs only if the earlier one
 * returned true, so each record gets at most one message from this validator.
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
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;
import kd.taxc.totf.common.constant.AccountConstant;

public class TaxableDeductItemAccountOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Operate key compared in validate(); for any other key the validator returns before querying
     * anything.
     */
    public static final String SAVE = "save";

    /**
     * Adds the fields read in validate() (org, period dates and the four identifying fields) to
     * the field keys, so they are requested along with the rest of the record.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("taxoffice");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("kpfnsrsbh");
        e.getFieldKeys().add("itemname");
        e.getFieldKeys().add("vouchertype");
        e.getFieldKeys().add("vouchernumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                if (!SAVE.equals(operateKey)) {
                    return;
                }
                // Queried once before the loop, so each record in the batch is compared against
                // the same organization list.
                TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
                List<Long> orgMains = listTaxResult.getData();
                //存在零申报的税务组织不能生成台账
                Map<Long, Object> zeroDeclares = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_whjssyf", orgMains);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    //1.参数校验
                    boolean orgPassed = this.orgCheck(dataEntity, entity, orgMains, zeroDeclares);
                    if (orgPassed) {
                        //2.扣除项目管理中“相关台账”字段时，“台账周期” 判断
                        //根据税务组织 效期查询适用的税种卡片
                        boolean cardPassed = this.taxCardCheck(dataEntity, entity);
                        if (cardPassed) {
                            this.uniqCheck(dataEntity, entity);
                        }
                    }
                }
            }

            // Two-stage lookup: first whether the organization has any card row for the culture
            // construction fee item at all, with a message naming the organization. Then whether
            // one row is effective for startdate to enddate. Finally the period must fit either
            // the card's payment term or a single month. It fails only when both fail, so a
            // monthly period is accepted whatever term the card holds.
            private boolean taxCardCheck(ExtendedDataEntity dataEntity, DynamicObject entity) {
                String orgName = entity.getString("org.name");
                Long orgId = entity.getLong("org.id");
                // 根据税务组织 效期查询适用的税种卡片
                Date startdate = entity.getDate("startdate");
                Date enddate = entity.getDate("enddate");

                // “文化事业建设费”征收品目
                DynamicObjectCollection cardRowCollection = OtherIncomeService.getCardRows(orgId,
                        Collections.singletonList(ZspmConstant.ID_WHSYJSF_ZPSM));
                if (EmptyCheckUtils.isEmpty(cardRowCollection)) {
                    this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。",
                            "TaxableDeductItemAccountOpPlugin_4", "taxc-totf"), orgName));
                    return false;
                }

                Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, ZspmConstant.ID_WHSYJSF_ZPSM,
                        startdate, enddate);
                if (!cardRowOpt.isPresent()) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税期不存在有效的“文化事业建设费”征收品目，请前往“基础设置”进行维护。",
                            "TaxableDeductItemAccountOpPlugin_0", "taxc-totf"));
                    return false;
                }
                DynamicObject cardRow = cardRowOpt.get();
                // 根据“缴纳期限”和“开始日期”，“结束日期”校验期间是否合适
                // 获取缴纳期限
                String taxperiod = cardRow.getString("taxperiod");
                boolean validTaxPeriod = DateUtils.validDateRange(taxperiod, startdate, enddate);
                // 合法的期间还有月份
                boolean validMonth = DateUtils.validDateRange("month", startdate, enddate);

                // Both tests must fail for an error; validMonth alone is enough to pass.
                if (!validTaxPeriod && !validMonth) {
                    String taxLimitName = WhsyjsfAccountHelper.getTaxLimitName(taxperiod);
                    // A null name is replaced by an empty string so the message does not show
                    // "null".
                    taxLimitName = taxLimitName == null ? "" : taxLimitName;
                    // The same name fills both placeholders of the message.
                    this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织税种卡片中的“缴纳期限”为“%1$s”，台账周期应为月或者“%2$s”。",
                            "TaxableDeductItemAccountOpPlugin_1", "taxc-totf"), taxLimitName, taxLimitName));
                    return false;
                }
                return true;
            }

            // The zero-declaration parameter is checked before availability, so a zero-declared
            // organization gets that message even if it is also missing from orgMains. When
            // orgMains is null, the availability test is skipped and only the parameter decides.
            private boolean orgCheck(ExtendedDataEntity dataEntity, DynamicObject entity, List<Long> orgMains, Map<Long, Object> zeroDeclares) {
                long org = entity.getLong("org_id");
                String orgName = entity.getString("org.name");
                Object zeroDeclaresOrDefault = zeroDeclares.getOrDefault(org, Boolean.FALSE);
                // Only a value equal to Boolean.TRUE blocks; any other stored value passes.
                if (Boolean.TRUE.equals(zeroDeclaresOrDefault)) {
                    addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“税务组织：%s”:“文化事业建设费”核定零申报参数已开启，不能生成台账。",
                            "TaxableDeductItemAccountOpPlugin_5", "taxc-totf"), orgName));
                    return false;
                }
                if (orgMains != null && !orgMains.contains(org)) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                            "TaxableDeductItemAccountOpPlugin_2", "taxc-totf"));
                    return false;
                }
                return true;
            }

            // Looks for another record with the same organization, payer taxpayer ID, item name,
            // voucher type and voucher number whose period intersects the current one. The filters
            // in the array are combined, and the three range filters are joined with OR to cover
            // every kind of overlap.
            private boolean uniqCheck(ExtendedDataEntity dataEntity, DynamicObject entity) {
                long id = entity.getLong("id");
                long org = entity.getLong("org_id");
                Date startdate = entity.getDate("startdate");
                Date enddate = entity.getDate("enddate");
                QFilter orgFilter = new QFilter("org", "=", org);
                QFilter kpfnsrsbhFilter = new QFilter("kpfnsrsbh", "=", entity.getString("kpfnsrsbh"));
                QFilter itemnameFilter = new QFilter("itemname", "=", entity.getString("itemname"));
                QFilter vouchertypeFilter = new QFilter("vouchertype", "=", entity.getString("vouchertype"));
                QFilter vouchernumberFilter = new QFilter("vouchernumber", "=", entity.getString("vouchernumber"));
                // Excludes the record being saved, so re-saving an existing record does not match
                // itself.
                QFilter idFilter = new QFilter("id", "!=", id);
                QFilter startDateInRange = new QFilter("startdate", "<=", startdate).and("enddate", ">=", startdate);
                QFilter endDateInRange = new QFilter("startdate", "<=", enddate).and("enddate", ">=", enddate);
                // 已有台账期间完全落在当前期间内
                QFilter rangeContained = new QFilter("startdate", ">=", startdate).and("enddate", "<=", enddate);
                // One match is enough to reject the record.
                DynamicObject existObj = QueryServiceHelper.queryOne(AccountConstant.TOTF_TAXABLE_DEDUCT_ITEM, "id,billno", new QFilter[]{orgFilter, kpfnsrsbhFilter, itemnameFilter, vouchertypeFilter, vouchernumberFilter, idFilter, startDateInRange.or(endDateInRange).or(rangeContained)});
                if (existObj != null) {
                    this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“开票方纳税人识别号” “服务项目名称” “凭证种类” “凭证号码” “税务组织”的组合值重复时，费款所属期起止的日期不能有交集，请至少修改一项。", "TaxableDeductItemAccountOpPlugin_3", "taxc-totf"), existObj.getString("billno")));
                    return false;
                }
                return true;
            }
        });
    }
}
