/*
 * Fills in the pay period, zszm, start date and end date of this account form from policy card
 * rows that OtherIncomeService returns. A new record, and any change to org, taxoffice or zspm,
 * runs setDefaultProperty. If a matching account already exists it moves one period past that
 * account; otherwise it uses the period before today. The zszm F7 list is limited to the collect
 * items on the card rows, and picking a zszm resets the dates to the period around the previous
 * month. The lookdetail operation opens a modal detail form, and this form refreshes when that
 * form closes.
 */
package kd.taxc.totf.formplugin.account;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.OtherIncomeService;

/**
 * 台账编辑插件  totf_jsxzsyxsf_account
 */

public class JsxzsyxsfAccountEditPlugin extends CommonAccountEditPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(JsxzsyxsfAccountEditPlugin.class);

    /**
     * 征收子目
     */
    public static final String ZSZM = "zszm";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the parent's defaults so it can read any org, taxoffice and zspm already set.
        // It changes nothing while any of the three is empty.
        setDefaultProperty();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit zszm = this.getControl(ZSZM);
        // Without this registration beforeF7Select would never run, and the zszm list would not be
        // filtered.
        zszm.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //征收子目
        if (ZSZM.equals(evt.getProperty().getName())) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<Long> zszmIds = new ArrayList<>(10);
            // A missing org becomes 0, and the card lookup is then run with 0.
            Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org"))
                    .map(s -> s.getLong("id"))
                    .orElseGet(() -> 0L);
            //从档案中做页约束
            DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgId, Lists.newArrayList(ZspmEnum.CZLJCLF.getId()));
            for (DynamicObject card : cardRows) {
                Long zszmId = card.getLong("collectitem.id");
                zszmIds.add(zszmId);
            }
            // Limits the selectable zszm rows to the collect item ids found on those cards.
            listFilterParameter.getQFilters().add(new QFilter("id", "in", zszmIds));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is read, and only the zszm branch uses it.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        // A change to any of these three keys recomputes pay period, zszm and dates through
        // setDefaultProperty.
        if (Lists.newArrayList("org", "taxoffice", "zspm").contains(name)) {
            setDefaultProperty();
        }else if (name.equals("startdate") || name.equals("enddate")) {
            String period = (String) this.getModel().getValue("payperiod");
            // With no pay period there is no period length to snap to, so hand-entered dates are
            // left as they are.
            if(StringUtils.isEmpty(period)){
                return;
            }
            Date startDate = (Date) this.getModel().getValue("startdate");
            if(startDate == null){
                // If startdate was cleared, the current date is used to pick the period.
                startDate = new Date();
            }
            // Both dates are reset to the period of type payperiod that getPeriodByTaxLimit
            // derives from startdate. The result map uses the keys startDate and endDate.
            Map<String,Date> dataPair = DateUtils.getPeriodByTaxLimit(startDate, period);
            this.getModel().setValue("startdate", dataPair.get("startDate"));
            this.getModel().setValue("enddate", dataPair.get("endDate"));
        }else if (ZSZM.equals(name)) {
            Object newValue = changeData.getNewValue();
            Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org"))
                    .map(s -> s.getLong("id"))
                    .orElseGet(() -> 0L);
            Long zspmId = Optional.ofNullable((DynamicObject) this.getModel().getValue("zspm"))
                    .map(s -> s.getLong("id"))
                    .orElseGet(() -> 0L);
            //清空征收子目时，带出无征收子目档案的申报周期
            if(newValue == null) {
                DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgId, Collections.singletonList(zspmId));
                for (DynamicObject dyn : cardRows) {
                    Object zszm = dyn.get("collectitem");
                    String payperiod = dyn.getString("taxperiod");
                    if (zszm == null) {
                        this.getModel().setValue("payperiod", payperiod);
                        return;
                    }
                }
                return;
            }

            Long zszmid = ((DynamicObject) newValue).getLong("id");
            //取档案带出申报周期
            Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, zszmid,
                    (Date) this.getModel().getValue("startdate"), (Date) this.getModel().getValue("enddate"));
            if (cardRowOpt.isPresent()) {
                // Dates are built around the month before now. For example, in the first month of
                // a quarter the season case yields the whole previous quarter.
                Date timePoint = DateUtils.addMonth(new Date(), -1);//默认取当前时间的上一月
                String payperiod = cardRowOpt.get().getString("taxperiod");

                // The writes are made in init mode, so the view is refreshed explicitly once they
                // are done.
                this.getModel().beginInit();
                // For count, both dates are the same previous-month instant. A period value not
                // listed below leaves the dates unchanged but still writes payperiod.
                if ("count".equals(payperiod)) {
                    this.getModel().setValue("startdate", timePoint);
                    this.getModel().setValue("enddate", timePoint);

                } else if ("month".equals(payperiod)) {
                    this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(timePoint));
                    this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth2(timePoint));
                } else if ("season".equals(payperiod)) {
                    this.getModel().setValue("startdate", DateUtils.getFirstDateOfSeason(timePoint));
                    this.getModel().setValue("enddate", DateUtils.getLastDateOfSeason2(timePoint));
                } else if ("halfyear".equals(payperiod)) {
                    this.getModel().setValue("startdate", DateUtils.getFirstDateOfHalfYear(timePoint));
                    this.getModel().setValue("enddate", DateUtils.getLastDateOfHalfYear2(timePoint));
                }else if ("year".equals(payperiod)) {
                    this.getModel().setValue("startdate", DateUtils.getFirstDateOfYear(timePoint));
                    this.getModel().setValue("enddate", DateUtils.getLastDateOfYear(timePoint));
                }
                this.getModel().setValue("payperiod", payperiod);
                this.getModel().endInit();
                this.getView().updateView();
            }
        }
    }

    @Override
    protected void setDefaultProperty() {
        String entityName = this.getModel().getDataEntityType().getName();
        Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org"))
                .map(s -> s.getLong("id"))
                .orElseGet(()->0L);
        Long taxofficeId = Optional.ofNullable((DynamicObject) this.getModel().getValue("taxoffice"))
                .map(s -> s.getLong("id"))
                .orElseGet(()->0L);
        Long zspmId = Optional.ofNullable((DynamicObject) this.getModel().getValue("zspm"))
                .map(s -> s.getLong("id"))
                .orElseGet(()->0L);

        // All three keys are needed to find an account or a card. If one is missing, the form is
        // left untouched.
        if(orgId == 0 || taxofficeId == 0 || zspmId == 0){
            return;
        }

        //查找表，是否存在
        Optional<DynamicObject> optional = OtherIncomeService.queryExistsAccount(entityName, orgId, taxofficeId, zspmId);
        // Whenever cardRowOpt ends up present, this map has been replaced by a getStartOrEndByType
        // result, so the date reads below have data.
        Map<String,Date> last = new HashMap<>(16);
        Optional<DynamicObject> cardRowOpt;
        if(optional.isPresent()){
            logger.info("totf_jsxzsyxsf_account  exsit");
            DynamicObject object = optional.get();
            //如果存在，根据当前数据开始结束时间算出申报周期，取下一个周期的开始结束时间
            String taxLimit = DateUtils.getTaxLimit(object.getDate("startdate"), object.getDate("enddate"));
            logger.info("totf_jsxzsyxsf_account  taxLimit={};type={};startdate={}",taxLimit,"next",object.getDate("startdate"));
            last = OtherIncomeService.getStartOrEndByType(taxLimit,"next",object.getDate("startdate"));

            //根据周期开始结束时间，查找政策档案，并查出申报周期
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId, last.get("startdate"),last.get("enddate"));
        }else {
            logger.info("totf_jsxzsyxsf_account not exsit");
            //如果不存在，查找政策档案，再按当前时间取上一个周期
            cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId);

            if (cardRowOpt.isPresent()) {
                logger.info("totf_jsxzsyxsf_account  taxLimit={};type={};startdate={}",cardRowOpt.get().getString("taxperiod"),"last",new Date());
                last = OtherIncomeService.getStartOrEndByType(cardRowOpt.get().getString("taxperiod"),"last",new Date());

                //根据政策档案，查上一个周期的申报周期
                cardRowOpt = OtherIncomeService.getCardRow(orgId, zspmId,last.get("startdate"),last.get("enddate"));
            }
        }

        if (cardRowOpt.isPresent()) {
            this.getModel().setValue("payperiod",cardRowOpt.get().getString("taxperiod"));
            // The zszm is filled from the card's collect item together with its pay period.
            this.getModel().setValue(ZSZM,cardRowOpt.get().getLong("collectitem_id"));//征收子目

            Date start = last.get("startdate");
            Date end = last.get("enddate");

            logger.info("totf_jsxzsyxsf_account,start={};end={}",start,end);

            Date effectivestart = cardRowOpt.get().getDate("effectivestart");
            Date effectiveend = cardRowOpt.get().getDate("effectiveend");

            logger.info("totf_jsxzsyxsf_account,effectivestart={};effectiveend={}",effectivestart,effectiveend);
            // The computed period is kept only if it lies fully inside the card's effective range.
            // Otherwise both dates are cleared, so the user must enter them.
            if(OtherIncomeService.isContainAll(effectivestart, effectiveend, start, end)){
                this.getModel().setValue("startdate",start);
                this.getModel().setValue("enddate",end);
            }else {
                this.getModel().setValue("startdate",null);
                this.getModel().setValue("enddate",null);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only no-op style operations are handled, and of those only lookdetail.
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            if ("lookdetail".equals(key)) {
                FormShowParameter param = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                DynamicObject dynamicObject = this.getModel().getDataEntity();
                DynamicObject org = dynamicObject.getDynamicObject("org");
                // The detail form needs an org id, so without an org it reports an error and opens
                // nothing.
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("税务组织不允许为空。", "JsxzsyxsfAccountEditPlugin_0", "taxc-totf", new Object[0]));
                    return;
                }
                // The record id is passed twice, as pkid (long) and as serialno (string).
                customParams.put("pkid", dynamicObject.getLong("id"));
                customParams.put("serialno", dynamicObject.getString("id"));
                customParams.put("orgId", org.getString("id"));
                customParams.put("startdate", kd.bos.login.utils.DateUtils.formatDate(dynamicObject.getDate("startdate"), new Object[0]));
                customParams.put("enddate", kd.bos.login.utils.DateUtils.formatDate(dynamicObject.getDate("enddate"), new Object[0]));
                customParams.put("table_account","totf_jsxzsyxsf_account");
                // The detail form is told which account table and which detail table to read.
                customParams.put("table_detail","totf_czljclf_detail");//城镇垃圾处理费的明细

                customParams.put("zspm",dynamicObject.getLong("zspm.id"));//征收品目
                param.setCustomParams(customParams);
                param.setFormId("totf_account_detail");
                param.getOpenStyle().setShowType(ShowType.Modal);
                // The callback key lookdetail is matched in closedCallBack to refresh this form.
                param.setCloseCallBack(new CloseCallBack(this, "lookdetail"));
                this.getView().showForm(param);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("lookdetail".equals(actionId)) {
            // Reloads the record so changes made in the detail form show up.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    protected List<Long> getZspmIds() {
        // Gives the parent a zspm list holding only the CZLJCLF id.
        return Lists.newArrayList(ZspmConstant.ID_CZLJCLF_ZPSM);
    }

    @Override
    protected boolean checkTaxLimit() {
        return true;
    }

    @Override
    protected boolean checkExistsAccount() {
        return true;
    }

    @Override
    protected QFilter getTaxDeductionFilter() {
        return new QFilter("taxcategory.number", "=", "031");
    }


    /**
     * 城镇垃圾处理费：查询征收子目
     */
    private static Set<Long> queryZszmIds(Long orgId, Date skssqq, Date skssqz){
        // A set, so cards that share a collect item add its id only once. Unlike beforeF7Select,
        // the cards are limited to the given date range. No cards gives an empty set.
        Set<Long> zszmIds = new HashSet<>(16);
        //从档案中做页约束
        DynamicObjectCollection cards = OtherIncomeService.getCardRows(orgId, Collections.singletonList(ZspmEnum.CZLJCLF.getId()), skssqq, skssqz);
        if(EmptyCheckUtils.isNotEmpty(cards)){
            for (DynamicObject card : cards) {
                Long zszmId = card.getLong("collectitem.id");
                zszmIds.add(zszmId);
            }
        }
        return  zszmIds;
    }
}
