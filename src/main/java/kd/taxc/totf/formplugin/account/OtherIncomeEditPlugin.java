/*
 * Edit-form plugin for other-income account records: it fills defaults from the organisation's tax
 * card rows, keeps the rate and the bqybtse amount in step with field edits, and opens a detail
 * form. When a record is created other than by import, setDefaultProperty picks the next or last
 * period, zszm and rate from a card row. propertyChanged refreshes rate from the card for the
 * chosen zszm and dates, then recomputes bqybtse from the model's amount fields. The zspm and zszm
 * pickers are limited to ids found on the card rows. The lookdetail operation opens a modal form
 * whose returned adjustsumamount is written back into taxableitem.
 */
package kd.taxc.totf.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.totf.business.account.OtherIncomeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description: 其他所得编辑插件
 */
public class OtherIncomeEditPlugin extends CommonAccountEditPlugin {
    /**
     * Written to only when changeFromTaxCard finds no card row, so a cleared rate can be traced to
     * its org and dates.
     */
    private static final Logger logger = LoggerFactory.getLogger(OtherIncomeEditPlugin.class);
    private static final String ZSZM = "zszm";

    /**
     * Both base-data fields must be registered here, or beforeF7Select is never called for them
     * and their pickers show every record unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit zspm = this.getControl("zspm");
        zspm.addBeforeF7SelectListener(this);
        BasedataEdit zszm = this.getControl("zszm");
        zszm.addBeforeF7SelectListener(this);
    }

    /**
     * Imported records return before both the base defaults and setDefaultProperty, so imported
     * values are not overwritten by card lookups.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //判断是否导入进来的数据
        if (getModel() instanceof BillModel && ((BillModel) getModel()).isFromImport()) {
            return;
        }
        super.afterCreateNewData(e);
        setDefaultProperty();
    }

    /**
     * Only the lookdetail Donothing operation is handled. org and zspm are checked first, so the
     * detail form never opens without them and no callback is registered.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            if ("lookdetail".equals(key)) {
                FormShowParameter param = new FormShowParameter();
                Map<String,Object> customParams = new HashMap<>();
                DynamicObject dynamicObject = getModel().getDataEntity();
                DynamicObject org = dynamicObject.getDynamicObject("org");
                if (org == null) {
                    getView().showErrorNotification(ResManager.loadKDString("税务组织不允许为空。", "OtherIncomeEditPlugin_1", "taxc-totf", new Object[0]));
                    return;
                }
                DynamicObject zspm = dynamicObject.getDynamicObject("zspm");
                if (zspm == null) {
                    getView().showErrorNotification(ResManager.loadKDString("征收品目不允许为空。", "OtherIncomeEditPlugin_2", "taxc-totf", new Object[0]));
                    return;
                }
                // The record id goes in twice, as a long under pkid and as a string under
                // serialno. The table names and zspm id tell the shared detail form which account
                // and detail data to use.
                customParams.put("pkid", dynamicObject.getLong("id"));
                customParams.put("serialno", dynamicObject.getString("id"));
                customParams.put("orgId", org.getString("id"));
                customParams.put("startdate", DateUtils.formatDate(dynamicObject.getDate("startdate")));
                customParams.put("enddate", DateUtils.formatDate(dynamicObject.getDate("enddate")));
                customParams.put("table_account","totf_otherincome_account");
                customParams.put("table_detail","totf_ghjf_detail");
                customParams.put("zspm",zspm.getLong("id"));
                param.setCustomParams(customParams);
                param.setFormId("totf_account_detail");
                param.getOpenStyle().setShowType(ShowType.Modal);
                // The "lookdetail" action id links this modal form to the branch in closedCallBack
                // that copies its result back.
                param.setCloseCallBack(new CloseCallBack(this, "lookdetail"));
                getView().showForm(param);
            }
        }
    }

    /**
     * A missing org or zspm becomes id 0L, so the card lookups below still run and simply match
     * nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject zspm = (DynamicObject) getModel().getValue("zspm");
        DynamicObject zszm = (DynamicObject) getModel().getValue("zszm");
        Long orgId = Optional.ofNullable((DynamicObject) (this.getModel().getValue("org"))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        Long zspmId = Optional.ofNullable((DynamicObject) (this.getModel().getValue("zspm"))).map(s -> s.getLong("id")).orElseGet(() -> 0L);

        // A startdate change looks up the card with no end date and the current zszm. It needs
        // org, zspm and zszm all set, otherwise rate is left as it was.
        if ("startdate".equals(name)) {
            Date start = (Date) getModel().getValue("startdate");
            if (start != null && zspm != null && org != null && zszm != null) {
                changeFromTaxCard(start, null, orgId, zspmId, zszm.getLong("id"));
            }
        }
        //征税子目所属征收品目，费率带过来
        else if (ZSZM.equals(name)) {
            Object newValue = changeData.getNewValue();
            // When zszm is cleared, rate comes from the first card row for this org and zspm that
            // has no collectitem. If no such row exists, rate keeps its old value.
            if (newValue == null) {
                DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgId, Collections.singletonList(zspmId));
                for (DynamicObject dyn : cardRows) {
                    Object zszmObj = dyn.get("collectitem");
                    if (zszmObj == null) {
                        BigDecimal rate = dyn.getBigDecimal("amountrate");
                        getModel().setValue("rate", rate);
                        break;
                    }
                }
            } else {

                // A chosen zszm takes its rate from the card row that matches both dates. Unlike
                // the startdate branch, this path needs enddate as well.
                Long zszmid = ((DynamicObject) newValue).getLong("id");
                Date start = (Date) getModel().getValue("startdate");
                Date end = (Date) getModel().getValue("enddate");
                if (start != null && end != null && zspm != null && org != null) {
                    changeFromTaxCard(start, end, orgId, zspmId, zszmid);
                }
            }
        }
        // Runs after every property change, whatever the field, so bqybtse always reflects the
        // current model values.
        changeBqybtse();
    }

    /**
     * Empty fields count as zero. Example: taxableitem 1000, deductitem 200, taxrate 1, rate 0.4,
     * quickdeduction 0 gives amount 320. With zzsdeductrate 0.5 the deduction is 160, and with
     * deductionamount 20 and bqyjse 40 the result is bqybtse = 320 - 20 - 160 - 40 = 100.
     */
    private void changeBqybtse() {
        BigDecimal taxableitem = Optional.ofNullable((BigDecimal) getModel().getValue("taxableitem")).orElseGet(() -> BigDecimal.ZERO);
        BigDecimal deductitem = Optional.ofNullable((BigDecimal) getModel().getValue("deductitem")).orElseGet(() -> BigDecimal.ZERO);
        BigDecimal taxrate = Optional.ofNullable((BigDecimal) getModel().getValue("taxrate")).orElseGet(() -> BigDecimal.ZERO);
        BigDecimal rate = Optional.ofNullable((BigDecimal) getModel().getValue("rate")).orElseGet(() -> BigDecimal.ZERO);
        BigDecimal quickdeduction = Optional.ofNullable((BigDecimal) getModel().getValue("quickdeduction")).orElseGet(() -> BigDecimal.ZERO);
        BigDecimal deductionamount = Optional.ofNullable((BigDecimal) getModel().getValue("deductionamount")).orElseGet(() -> BigDecimal.ZERO);
        BigDecimal zzsdeductrate = Optional.ofNullable((BigDecimal) getModel().getValue("zzsdeductrate")).orElseGet(() -> BigDecimal.ZERO);
        BigDecimal bqyjse = Optional.ofNullable((BigDecimal) getModel().getValue("bqyjse")).orElseGet(() -> BigDecimal.ZERO);
        BigDecimal amount = taxableitem.subtract(deductitem).multiply(taxrate).multiply(rate).subtract(quickdeduction);
        BigDecimal zzsDeduction = amount.multiply(zzsdeductrate);
        BigDecimal bqybtse = amount.subtract(deductionamount).subtract(zzsDeduction).subtract(bqyjse);
        getModel().setValue("bqybtse", bqybtse);
    }

    /**
     * end may be null when called from a startdate change. zszm must be non-null, since
     * longValue() unboxes it, and both callers check this. With no matching row, rate is set to
     * null rather than kept, so a stale rate does not carry over.
     */
    private void changeFromTaxCard(Date start, Date end, Long orgId, Long zspm, Long zszm) {
        Optional<DynamicObject> cardRowOp = OtherIncomeService.getCardRow(orgId, zspm, zszm.longValue(), start, end);
        if (cardRowOp.isPresent()) {
            DynamicObject cardRow = cardRowOp.get();
            BigDecimal rate = cardRow.getBigDecimal("amountrate");
            getModel().setValue("rate", rate);
        } else {
            logger.info("查询费率失败，获取税务卡片信息为空。orgid={}, startdate={}, enddate={}", orgId, start, end);
            getModel().setValue("rate", null);
        }
    }

    /**
     * Only a lookdetail close that returns a map holding adjustsumamount changes the model. A
     * cancelled form or a missing key leaves taxableitem as it was.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("lookdetail".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.containsKey("adjustsumamount")) {
                getModel().setValue("taxableitem", returnData.get("adjustsumamount"));
            }
        }
    }

    /**
     * Does nothing unless org, taxoffice and zspm are all set, each being non-zero after the 0L
     * fallback.
     */
    @Override
    protected void setDefaultProperty() {
        String entityName = getModel().getDataEntityType().getName();
        Long orgId = Optional.ofNullable((DynamicObject) (this.getModel().getValue("org"))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        Long taxofficeId = Optional.ofNullable((DynamicObject) (this.getModel().getValue("taxoffice"))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        Long zspmId = Optional.ofNullable((DynamicObject) (this.getModel().getValue("zspm"))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
        if (orgId == 0 || taxofficeId == 0 || zspmId == 0) {
            return;
        }
        Optional<DynamicObject> optional = OtherIncomeService.queryExistsAccount(entityName, orgId, taxofficeId, zspmId);
        Optional<DynamicObject> cardRowOpt;
        Map<String,Date> last = new HashMap<>(16);
        // If an account already exists, the next period after its start date is derived from its
        // tax limit and then checked against the card. When the card has a row for that period,
        // the next period is recomputed from the card's own taxperiod. Otherwise both dates are
        // cleared, and the final block is skipped because no card row is held.
        if (optional.isPresent()) {
            DynamicObject object = optional.get();
            String taxLimit = kd.taxc.bdtaxr.common.util.date.DateUtils.getTaxLimit(object.getDate("startdate"), object.getDate("enddate"));
            last = OtherIncomeService.getStartOrEndByType(taxLimit, "next",object.getDate("startdate"));
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, last.get("startdate"), last.get("enddate"));
            if (cardRowOpt.isPresent()) {
                last = OtherIncomeService.getStartOrEndByType(cardRowOpt.get().getString("taxperiod"), "next",object.getDate("startdate"));
            } else {
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
            }
        } else {
            // With no earlier account, the org's card row gives the taxperiod used to work out the
            // last period before today. The card is then queried again for that exact period, so
            // cardRowOpt may end up empty, and then no field is set.
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId);
            if (cardRowOpt.isPresent()) {
                last = OtherIncomeService.getStartOrEndByType(cardRowOpt.get().getString("taxperiod"), "last",new Date());
                cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, last.get("startdate"), last.get("enddate"));
            }
        }

        // payperiod, zszm and rate always come from the card row found above. The period dates are
        // kept only when the row's effective range fully contains them, otherwise both are
        // cleared.
        if (cardRowOpt.isPresent()) {
            getModel().setValue("payperiod", cardRowOpt.get().getString("taxperiod"));
            getModel().setValue("zszm", cardRowOpt.get().get("collectitem.id"));
            BigDecimal rate = cardRowOpt.get().getBigDecimal("amountrate");
            getModel().setValue("rate", rate);
            Date start = last.get("startdate");
            Date end = last.get("enddate");
            Date effectivestart = cardRowOpt.get().getDate("effectivestart");
            Date effectiveend = cardRowOpt.get().getDate("effectiveend");
            if (OtherIncomeService.isContainAll(effectivestart,effectiveend,start,end)) {
                getModel().setValue("startdate", start);
                getModel().setValue("enddate", end);
            } else {
                getModel().setValue("startdate", null);
                getModel().setValue("enddate", null);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);

        // The zspm picker is cancelled with a message until an org is chosen. Its list is limited
        // to the collectrate ids on the card rows for this org and the zspm ids from getZspmIds.
        if ("zspm".equals(evt.getProperty().getName())) {
            Long orgId = Optional.ofNullable((DynamicObject) (this.getModel().getValue("org"))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            Date start = (Date) getModel().getValue("startdate");
            Date end = (Date) getModel().getValue("startdate");
            if (orgId == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "OtherIncomeEditPlugin_0", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgId, getZspmIds());
            List<Long> itemIds = cardRows.stream().map(s -> s.getLong("collectrate.id")).collect(Collectors.toList());
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.getQFilters().add(new QFilter("id", "in", itemIds));
        } else if ("zszm".equals(evt.getProperty().getName())) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            Long orgId = Optional.ofNullable((DynamicObject) (this.getModel().getValue("org"))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            Long zspmId = Optional.ofNullable((DynamicObject) (this.getModel().getValue("zspm"))).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgId, Lists.newArrayList(zspmId));
            List<Long> zszmIds = cardRows.stream().map(s -> s.getLong("collectitem.id")).collect(Collectors.toList());
            listFilterParameter.getQFilters().add(new QFilter("id", "in", zszmIds));
        }
    }

    /**
     * Exactly two zspm constants are returned, and they bound the card-row query behind the zspm
     * picker.
     */
    @Override
    protected List<Long> getZspmIds() {
        return Lists.newArrayList(ZspmConstant.ID_GHJH_ZPSM, ZspmConstant.ID_GHCBJ_ZPSM);
    }

    /**
     * Returns a fixed true for every record, independent of the model's data.
     */
    @Override
    protected boolean checkTaxLimit() {
        return true;
    }

    /**
     * Returns a fixed false for every record, independent of the model's data.
     */
    @Override
    protected boolean checkExistsAccount() {
        return false;
    }

    /**
     * Tax deduction lookups are limited to the tax category whose number is "028".
     */
    @Override
    protected QFilter getTaxDeductionFilter() {
        return new QFilter("taxcategory.number", "=", "028");
    }
}
