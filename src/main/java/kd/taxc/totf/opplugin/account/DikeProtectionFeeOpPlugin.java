/*
 * Validates records on the "save" operation before they are stored. For each record, checks run in
 * order: the organisation must be an audited tax entity. Next, the organisation's tax card must
 * have a row for ZspmConstant.ID_DWFHF_ZPSM that covers the period, with a matching cycle. Then no
 * other "totf_embankment_account" record with the same organisation, item and tax office may
 * overlap the period. Last, when a deduction policy is set, the period must fall within its
 * validity. Each failed check adds a fatal error and skips the later checks for that record.
 */
package kd.taxc.totf.opplugin.account;

import java.util.Collections;
import java.util.Date;
import java.util.List;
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
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;

public class DikeProtectionFeeOpPlugin extends AbstractOperationServicePlugIn {

    public static final String SAVE = "save";

    /**
     * The validator reads these fields, including the deduction's own dates, so they must be
     * loaded here or the checks would see empty values.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("taxoffice");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("zspm");
        e.getFieldKeys().add("taxdeduction");
        e.getFieldKeys().add("taxdeduction.startdate");
        e.getFieldKeys().add("taxdeduction.enddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();

                if (SAVE.equals(operateKey)) {
                    // The list of valid organisations is queried once per validation run and
                    // shared by every record in the batch.
                    TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
                    List<Long> orgMains = listTaxResult.getData();
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject entity = dataEntity.getDataEntity();
                        // 当前“税务组织”不是已审核且可用的税务主体时，不允许执行操作。
                        boolean result1 = orgCheck(dataEntity, entity, orgMains);
                        if (!result1) {
                            // A failed check has already added its error; continuing avoids piling
                            // further messages on the same record.
                            continue;
                        }
                        // 根据税（费）款所属期起止判断，若当前期间未设置“堤围防护费”征收品目，不允许执行操作。
                        boolean result2 = taxCardCheck(dataEntity, entity);
                        if (!result2) {
                            continue;
                        }
                        // 唯一性校验。“税务组织”“征收品目”“税务机关”的组合值相同时，税（费）款所属期起止的日期不能有交集。
                        boolean result = uniqCheck(dataEntity, entity);
                        // The deduction date check runs only when uniqueness passed and a
                        // deduction policy is actually selected.
                        if (result) {
                            if (entity.get("taxdeduction") != null) {
                                // 当前“税（费）款所属期起止”时间需要在“减免政策代码和名称”的有效期内。
                                Date taxdeductionStartdate = entity.getDate("taxdeduction.startdate");
                                Date taxdeductionEnddate = entity.getDate("taxdeduction.enddate");
                                Date startdate = entity.getDate("startdate");
                                Date enddate = entity.getDate("enddate");
                                // Both ends of the record's period are tested against the policy
                                // range, so a period that starts inside but ends after the
                                // policy's end date is rejected.
                                if (!DateUtils.isEffectiveDateContainsEqual(startdate, taxdeductionStartdate, taxdeductionEnddate)
                                    || !DateUtils.isEffectiveDateContainsEqual(enddate, taxdeductionStartdate, taxdeductionEnddate)) {
                                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前“税(费)款所属期起止”时间需要在“减免政策代码和名称”的有效期内。"
                                        , "DikeProtectionFeeOpPlugin_4", "taxc-totf", new Object[]{}));
                                }
                            }
                        }
                    }
                }
            }

            // Returns false after adding exactly one error message, so the caller can skip the
            // remaining checks for this record.
            private boolean taxCardCheck(ExtendedDataEntity dataEntity, DynamicObject entity) {
                String orgName = entity.getString("org.name");
                Long orgId = entity.getLong("org.id");
                Date startdate = entity.getDate("startdate");
                Date enddate = entity.getDate("enddate");

                // This first lookup checks whether the item exists on the card at all, so a
                // missing setup gets a different message from a row that is only out of period.
                DynamicObjectCollection cardRowCollection = OtherIncomeService.getCardRows(orgId, Collections.singletonList(ZspmConstant.ID_DWFHF_ZPSM));
                if (EmptyCheckUtils.isEmpty(cardRowCollection)) {
                    this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目，请前往“基础设置”进行维护。"
                            , "DikeProtectionFeeOpPlugin_0", "taxc-totf", new Object[]{}),
                        orgName));
                    return false;
                }
                // This lookup narrows to the card row that applies to the record's start and end
                // dates.
                Optional<DynamicObject> cardRowOpt2 = OtherIncomeService.getCardRow(orgId, ZspmConstant.ID_DWFHF_ZPSM, startdate, enddate);
                if (!cardRowOpt2.isPresent()) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税期不存在有效的“堤围防护费”征收品目，请前往“基础设置”进行维护。"
                        , "DikeProtectionFeeOpPlugin_5", "taxc-totf", new Object[]{}));
                    return false;
                }
                DynamicObject cardRow = cardRowOpt2.get();
                String taxperiod = cardRow.getString("taxperiod");
                boolean valided = DateUtils.validDateRange(taxperiod, startdate, enddate);
                boolean valided1 = DateUtils.validDateRange("month", startdate, enddate);
                // The period passes if DateUtils.validDateRange accepts it either for the card's
                // tax period or for "month"; an error is raised only when both are rejected.
                if (!valided && !valided1) {
                    String taxLimitName = WhsyjsfAccountHelper.getTaxLimitName(taxperiod);
                    // A tax period with no known name is shown as an empty string rather than
                    // "null" in the message.
                    taxLimitName = taxLimitName == null ? "" : taxLimitName;
                    this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前税务组织税种卡片中的“缴纳期限”为“%1$s”，台账周期应为月或者“%2$s”。"
                            , "DikeProtectionFeeOpPlugin_1", "taxc-totf", new Object[]{}),
                        taxLimitName, taxLimitName));
                    return false;
                }
                return true;
            }

            private boolean orgCheck(ExtendedDataEntity dataEntity, DynamicObject entity, List<Long> orgMains) {
                // The raw "org_id" value is compared, so the record's organisation id must appear
                // as a Long in orgMains.
                long org = entity.getLong("org_id");
                // When the query returns null data, this check passes every record rather than
                // blocking them.
                if (orgMains != null && !orgMains.contains(org)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。"
                        , "DikeProtectionFeeOpPlugin_2", "taxc-totf", new Object[]{}));
                    return false;
                }
                return true;
            }

            private boolean uniqCheck(ExtendedDataEntity dataEntity, DynamicObject entity) {
                long id = entity.getLong("id");
                long org = entity.getLong("org_id");
                long zspm = entity.getLong("zspm_id");
                long taxoffice = entity.getLong("taxoffice_id");
                Date startdate = entity.getDate("startdate");
                Date enddate = entity.getDate("enddate");

                QFilter qFilter1 = new QFilter("org", "=", org);
                QFilter qFilter2 = new QFilter("zspm", "=", zspm);
                QFilter qFilter3 = new QFilter("taxoffice", "=", taxoffice);
                // Excluding the record's own id keeps an existing record from clashing with itself
                // when it is saved again.
                QFilter qFilter4 = new QFilter("id", "!=", id);
                // These filters together catch every overlap of inclusive ranges. For a current
                // period of March to May, an existing February–March record matches by containing
                // the start, April–June by containing the end, and April–April by lying inside.
                QFilter qFilter51 = new QFilter("startdate", "<=", startdate)
                    .and("enddate", ">=", startdate);
                QFilter qFilter52 = new QFilter("startdate", "<=", enddate)
                    .and("enddate", ">=", enddate);
                // 已有记录的期间完全落在当前期间内时同样视为交集
                QFilter qFilter53 = new QFilter("startdate", ">=", startdate)
                    .and("enddate", "<=", enddate);
                // Only whether a match exists matters; which clashing record is returned does not
                // affect the message.
                DynamicObject existObj = QueryServiceHelper.queryOne("totf_embankment_account", "id,billno",
                    new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4, qFilter51.or(qFilter52).or(qFilter53)});
                if (existObj != null) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“税务组织” “征收品目” “税务机关” 的组合值相同时，税（费）款所属期起止的日期不能有交集，请修改。"
                        , "DikeProtectionFeeOpPlugin_3", "taxc-totf", new Object[]{}));
                    return false;
                }
                return true;
            }
        });
    }
}
