/*
 * Drives a comparison-draft edit form by keeping org, tax category, frequency and the period start
 * and end consistent with the org's tax cards, and by reloading page data when they change.
 * Changing the org sets the category and frequency from the first card row, and changing the
 * category resets the frequency. Changing the frequency sets a default period, while changing a
 * period date snaps both bounds to the frequency or clears them if no card covers them. Except for
 * frequency changes, each change then calls changeFireLoad. It looks up an existing draft through
 * setDefaultQfilter, reuses that draft's bill number or generates a new one, and tells the lazily
 * created DeclarePageHelper whether to refresh.
 */
package kd.taxc.totf.formplugin.compare;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.edit.DeclarePageHelper;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

public class TotfCompareDraftEditPlugin extends AbstractFormPlugin {

    public static final String ID = "id";
    public static final String ORG = "org";
    public static final String NUMBER = "number";
    public static final String BILLNO = "billno";
    public static final String TAXCATEGORY = "taxcategory";
    public static final String FREQUENCY = "frequency";
    public static final String TAXAUTHORITY = "taxauthority";
    public static final String TAXATIONSYS = "taxationsys";
    public static final String TAXAREAGROUP = "taxareagroup";
    public static final String TOTF_COMPARE_LIST = "totf_compare_list";


    /**
     * Created on first use by getDeclarePageHelper and then reused for this plugin instance.
     */
    private DeclarePageHelper declarePageHelper = null;


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read; its new value is used for the date and
        // frequency cases.
        ChangeData change = e.getChangeSet()[0];
        switch (name){
            case "skssqq":
            case "skssqz":
                // 所属期起止改变,修改税款所属期止
                Date newValue = (Date) change.getNewValue();
                // A change to either the start or the end recomputes both bounds from the new
                // date.
                setSkssqqAndSkssqz(newValue);
                changeFireLoad();
                break;
            case "org":
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                Long orgId = org != null?org.getLong(ID):0L;
                // 切换组织，重新设置税种及申报频率
                setTaxcategoryAndFrequency(orgId);
                changeFireLoad();
                break;
            case "taxcategory":
                setFrequency();
                changeFireLoad();
                break;
            case "frequency":
                // 申报频率变化
                String frequency = (String) change.getNewValue();
                // Does not call changeFireLoad itself; the period fields it sets are what lead to
                // a reload.
                setDefaultPeriod(frequency);
                break;
            default:
                break;
        }
    }


    /**
     * Reads the org's card rows for DraftService's zspm list and uses only the first one. Its
     * collectrate id is mapped to the tax category, and its taxperiod becomes the frequency, with
     * "count" replaced by "month". With no rows, both fields keep their previous values.
     */
    private void setTaxcategoryAndFrequency(Long orgId) {

        DynamicObjectCollection rows = OtherIncomeService.getCardRows(orgId, DraftService.getZspmList());
        if(CollectionUtils.isNotEmpty(rows)){
            DynamicObject row = rows.get(0);
            if(row != null ){
                this.getView().getModel().setValue(TAXCATEGORY,TaxTypeEnum.getTaxTypeIdByZspmId(row.getLong("collectrate.id")));
                String taxperiod = row.getString("taxperiod");
                this.getView().getModel().setValue(FREQUENCY,taxperiod);
                if ("count".equals(taxperiod)) {
                    this.getView().getModel().setValue(FREQUENCY,"month");
                }
            }
        }
    }


    /**
     * 切换组织、税种、所属期，重新加载页面数据
     */
    private void changeFireLoad() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate = (Date) this.getModel().getValue("skssqz");
        // No reload happens until org and both period dates are set, which includes right after
        // setSkssqqAndSkssqz clears the period.
        if(org == null || startDate == null || endDate == null){
            return;
        }
        long orgId = org.getLong(ID);
        DynamicObject dynamicObject = DraftService.queryDraft(new QFilter[]{setDefaultQfilter()});
        // A refresh is requested only when no matching draft exists yet.
        Boolean isNeedRefresh =dynamicObject==null?Boolean.TRUE:Boolean.FALSE;
        if(dynamicObject==null){
            // A new bill number is built from the period and the org id; whether new or reused, it
            // is stored in the page cache under billno and shown in the number field.
            String newbillno=DraftService.geCompareDrateNumber(startDate, endDate, String.valueOf(orgId));
            getPageCache().put(BILLNO,newbillno);
            getModel().setValue(NUMBER,newbillno);
        }else {
            getPageCache().put(BILLNO,dynamicObject.getString(BILLNO));
            getModel().setValue(NUMBER,dynamicObject.getString(BILLNO));
        }
        this.getDeclarePageHelper().loadData(orgId, startDate, endDate,true,isNeedRefresh);


    }


    /**
     * Matches drafts on org, both period dates, template type, tax type and the helper's own main
     * query parameters. A missing org or category compares as 0, and a null date compares as null.
     * Each date is passed through DateUtils.format and then stringToDate before it is compared.
     */
    protected QFilter setDefaultQfilter() {
        QFilter declareMainQueryParams = this.getDeclarePageHelper().getDeclareMainQueryParams();
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        Long orgId = org != null ? org.getLong(ID) : 0L;
        DynamicObject taxcategory = (DynamicObject) getModel().getValue(TAXCATEGORY);
        Long taxcategoryId = taxcategory != null ? taxcategory.getLong(ID) : 0L;
        return new QFilter(ORG, "=", orgId)
                .and("skssqq", "=", this.getModel().getValue("skssqq") == null ? null : DateUtils.stringToDate(DateUtils.format((Date) this.getModel().getValue("skssqq"))))
                .and("skssqz", "=", this.getModel().getValue("skssqz") == null ? null : DateUtils.stringToDate(DateUtils.format((Date) this.getModel().getValue("skssqz"))))
                .and("templatetype", "=", this.getTemplateType())
                .and("taxtype", "=", taxcategoryId)
                .and(declareMainQueryParams);
    }


    /**
     * A null new value is ignored, so clearing a date changes nothing here. The period is derived
     * from the new date and the frequency; an empty result also leaves the fields untouched.
     */
    private void setSkssqqAndSkssqz(Date newValue) {
        if (newValue != null) {
            //组织
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            Long orgId = org != null ? org.getLong(ID) : 0L;

            //税种
            DynamicObject taxcategory = (DynamicObject) this.getModel().getValue(TAXCATEGORY);
            Long taxcategoryId = taxcategory != null ? taxcategory.getLong(ID) : 0L;

            String frequency = (String) this.getModel().getValue(FREQUENCY);
            Map<String, Date> skssqzMap = DateUtils.getPeriodByTaxLimit(newValue, frequency);
            if (EmptyCheckUtils.isNotEmpty(skssqzMap)) {
                Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(orgId, TaxTypeEnum.getZspmIdByTaxTypeId(taxcategoryId), skssqzMap.get("startDate"), skssqzMap.get("endDate"));
                if (cardRowOpt.isPresent()) {
                    // beginInit and endInit bracket the writes so they are made as initialisation,
                    // and updateView then pushes the new values to the screen.
                    this.getModel().beginInit();
                    this.getModel().setValue("skssqq", skssqzMap.get("startDate"));
                    this.getModel().setValue("skssqz", skssqzMap.get("endDate"));
                    this.getModel().endInit();
                    this.getView().updateView("skssqq");
                    this.getView().updateView("skssqz");

                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("税种卡片未启用或不在有效期内，请前往“纳税主体信息”维护卡片。", "TotfCompareDraftEditPlugin_0", "taxc-totf", new Object[0]));
                    //清空所属期
                    this.getModel().beginInit();
                    this.getModel().setValue("skssqq", null);
                    this.getModel().setValue("skssqz", null);
                    this.getModel().endInit();
                    this.getView().updateView("skssqq");
                    this.getView().updateView("skssqz");

                }
            }
        }
    }

    /**
     * Takes the frequency from the first card row for the current org and category; with no rows
     * the frequency is left unchanged.
     */
    private void setFrequency() {
        //组织
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Long orgId = org != null ? org.getLong(ID) : 0L;
        //税种
        DynamicObject taxcategory = (DynamicObject) this.getModel().getValue(TAXCATEGORY);
        Long taxcategoryId = taxcategory != null ? taxcategory.getLong(ID) : 0L;
        DynamicObjectCollection rows = OtherIncomeService.getCardRows(orgId, Collections.singletonList(TaxTypeEnum.getZspmIdByTaxTypeId(taxcategoryId)));
        if (CollectionUtils.isNotEmpty(rows)) {
            this.getModel().setValue(FREQUENCY, rows.get(0).get("taxperiod"));
        }

    }

    /**
     * A blank frequency is ignored. Otherwise the period is the "last" one for that frequency,
     * relative to today. This map uses lowercase keys "startdate" and "enddate", unlike the
     * "startDate" and "endDate" keys read from DateUtils in setSkssqqAndSkssqz.
     */
    private void setDefaultPeriod(String frequency) {
        // 申报频率变化时按频率设置默认所属期起止
        if (StringUtil.isNotBlank(frequency)) {
            //默认季度、月份
            Map<String, Date> last = OtherIncomeService.getStartOrEndByType(frequency,"last",new Date());
            Date startdate = last.get("startdate");
            Date enddate =last.get("enddate");
            this.getModel().setValue("skssqq", startdate);
            this.getModel().setValue("skssqz", enddate);

        }
    }

    public DeclarePageHelper getDeclarePageHelper() {
        if (this.declarePageHelper == null) {
            declarePageHelper = new DeclarePageHelper(this.getView());
        }
        return declarePageHelper;
    }

    /**
     * Template type used by setDefaultQfilter; overriding it changes which drafts are matched.
     */
    public String getTemplateType() {
        return "QTSFRTA";
    }

}
