/*
 * Backs the entry form for an employment-fund record, computing the amount payable from staff
 * count, disabled-staff count, fee ratio and average salary, and choosing the deduction that
 * applies. On a new record it checks the preset organisation, fills the tax office and the current
 * month as the period, and loads the ratio from DraftService for that period. Changes to the
 * headcounts or ratio reassign taxdeduction and recompute bqynse, and those setValue calls raise
 * further change events that update deductionamount. The deduction lookup is restricted to the
 * item matching the same headcount tests. The form turns view-only when the linked declaration is
 * not in status "A", and a save passes "handadd" as its source.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.enums.TaxTypeEnum;
import kd.taxc.totf.common.utils.WhsyjsfUtils;

public class EmploymentFundFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
    /**
     * Primary keys that propertyChanged writes straight into taxdeduction; the lookup filter in
     * beforeF7Select selects items by number instead.
     */
    private static final Long JM_ID1 = 1660876890359052288L; //按残疾人就业比例的减免
    private static final Long JM_ID2 = 1660876893370563584L; //职工人数不超过30人的减免
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        BasedataEdit taxdeduction = this.getControl("taxdeduction");
        taxdeduction.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // A preset organisation that is not a tax main entity is cleared, and the method returns
        // before the period and ratio are defaulted.
        if (org !=null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
            this.getModel().setValue("org",null);
            return;
        }
        if (org!=null){
            TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(org.getLong("id")));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                this.getModel().setValue("taxoffice", result.getData().get(0));
            }
        }
        //默认申报时间
        Date declaredate = new Date();
        //默认申报时间按月
        Date date = DateUtils.getFirstDateOfMonth(declaredate);
        // The default period is the current month, starting on its first day.
        Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(date,"month");
        Date start = map.get("startdate");
        Date end = map.get("enddate");

        this.getModel().setValue("startdate",start);
        this.getModel().setValue("enddate",end);

        if(org!=null && start!=null && end!=null)
        {
            // The ratio is the fee rate of tax type 027 for the org over that period. It is loaded
            // only when all three values are present, otherwise it stays empty.
            BigDecimal feerate=DraftService.getFeeRate(org.getLong("id"), TaxTypeEnum.TAXTYPE_027, start,end);
            this.getModel().setValue("ratio",feerate);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject sbbDyn = (DynamicObject)this.getModel().getValue("sbbid");
        // A record with no linked declaration, or one still in status "A", stays editable. Any
        // other status shows a tip and switches the form to view.
        if (sbbDyn != null && !"A".equals(sbbDyn.getString("billstatus")))
        {
            String tip = String.format(ResManager.loadKDString("关联申报表不是“暂存”状态，禁止修改。", "EmploymentFundFormPlugin_0", "taxc-totf", new Object[]{}));
            this.getView().showTipNotification(tip);
            getView().setStatus(OperationStatus.VIEW);
        }
    }
    public void beforeF7Select(BeforeF7SelectEvent evt){
        if ("taxdeduction".equals(evt.getProperty().getName())) {
            BigDecimal staffnumber=(BigDecimal)this.getModel().getValue("staffnumbernew");
            BigDecimal disablednumber=(BigDecimal)this.getModel().getValue("disablednumbernew");
            BigDecimal ratio=(BigDecimal) this.getModel().getValue("ratio");
            //当职工人数小于等于30人时，减免本期税款
            if ((staffnumber.compareTo(new BigDecimal(30)) <=0 && (staffnumber.compareTo(BigDecimal.ZERO)) >0)) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().setFilter(new QFilter("number","=","35049901"));
            }
            else if ((disablednumber.compareTo(BigDecimal.ZERO) >=0 && staffnumber.compareTo(BigDecimal.ZERO)>0)){
                //企业职工人数大于30人且残疾人员占比大于等于1%且小于就业比例时，或残疾人员占比小于1%时
                if (((staffnumber.compareTo(new BigDecimal("30")) > 0 )&& ((disablednumber.divide(staffnumber,2,4).compareTo(new BigDecimal("0.01")) >= 0 && disablednumber.divide(staffnumber, 2, 4).compareTo(ratio) < 0))) || disablednumber.divide(staffnumber, 2, 4).compareTo(new BigDecimal("0.01")) < 0) {
                    ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("number","=","35013601"));
                } else {
                    ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                    // Neither deduction item applies, so the list is filtered on a blank number
                    // instead of a real one.
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("number","=",""));
                }
            }
            else
            {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                listShowParameter.getListFilterParameter().setFilter(new QFilter("number","=",""));

            }

        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        BigDecimal staffnumber=(BigDecimal)this.getModel().getValue("staffnumbernew");
        BigDecimal disablednumber=(BigDecimal)this.getModel().getValue("disablednumbernew");
        BigDecimal ratio=this.getModel().getValue("ratio")!=null?(BigDecimal)this.getModel().getValue("ratio"):BigDecimal.ZERO;
        BigDecimal bqynse=(BigDecimal)this.getModel().getValue("bqynse");

        // Changes to staffnumbernew, disablednumbernew or ratio only reassign taxdeduction. Every
        // other field goes through the first branch.
        if(!("staffnumbernew".equals(name)||"disablednumbernew".equals(name)||"ratio".equals(name))) {
            if ("taxdeduction".equals(name) || "bqynse".equals(name)) {
                DynamicObject taxdeduction = (DynamicObject) this.getModel().getValue("taxdeduction");
                if (taxdeduction != null) {
                    if (taxdeduction.getString("number").equals("35013601")) {
                        //获取实际就业比例
                        BigDecimal sjjybl=disablednumber.divide(staffnumber,4,1);
                       if((sjjybl.compareTo(new BigDecimal("0.01")) >= 0 && sjjybl.compareTo(ratio) < 0))
                           this.getModel().setValue("deductionamount", bqynse.multiply(new BigDecimal("0.5")));
                       else if(sjjybl.compareTo(new BigDecimal("0.01")) < 0)
                           this.getModel().setValue("deductionamount", bqynse.multiply(new BigDecimal("0.1")));
                    }
                    else if (staffnumber.compareTo(new BigDecimal(30)) <= 0 && taxdeduction.getString("number").equals("35049901")) {
                        // Under 35049901 with at most 30 staff, the whole amount payable is
                        // deducted.
                        this.getModel().setValue("deductionamount", bqynse);
                    }
                } else
                    this.getModel().setValue("deductionamount", BigDecimal.ZERO);
            } else if ("startdate".equals(name) || "enddate".equals(name)) {
                //按所属期间重新获取比例
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                Date start=(Date) this.getModel().getValue("startdate");
                Date end=(Date) this.getModel().getValue("enddate");
                if(org!=null && start!=null && end!=null)
                {
                    BigDecimal feerate=DraftService.getFeeRate(org.getLong("id"), TaxTypeEnum.TAXTYPE_027, start,end);
                    // Setting ratio raises propertyChanged again, which reassigns taxdeduction and
                    // recomputes bqynse for the new period's rate.
                    this.getModel().setValue("ratio",feerate);
                }
            }
        }else
        {
            //当职工人数小于等于30人时，减免本期税款
            if((staffnumber.compareTo(new BigDecimal(30)) <=0)) {
                // Any headcount up to 30, zero included, gets JM_ID2. Setting taxdeduction raises
                // a further change that recomputes deductionamount.
                this.getModel().setValue("taxdeduction", JM_ID2);
            }
            else if(disablednumber.compareTo(BigDecimal.ZERO) >= 0)
            {
                //企业职工人数大于30人且残疾人员占比大于等于1%且小于就业比例时，或残疾人员占比小于1%时
                if(((staffnumber.compareTo(new BigDecimal("30")) > 0 )&& ((disablednumber.divide(staffnumber,2,4).compareTo(new BigDecimal("0.01")) >= 0 && disablednumber.divide(staffnumber, 4, 4).compareTo(ratio) < 0))) || disablednumber.divide(staffnumber,2,4).compareTo(new BigDecimal("0.01")) < 0)
                {
                    this.getModel().setValue("taxdeduction", JM_ID1);
                }
                else
                    this.getModel().setValue("taxdeduction", null);
            }
            else
                this.getModel().setValue("taxdeduction",null);
        }
        if("taxdeduction".equals(name) || "ratio".equals(name) || "staffnumbernew".equals(name) || "disablednumbernew".equals(name) || "averagesalary".equals(name) ){
            BigDecimal staffnumbernew=this.getModel().getValue("staffnumbernew")!=null?(BigDecimal)this.getModel().getValue("staffnumbernew"):BigDecimal.ZERO;
            BigDecimal disablednumbernew=this.getModel().getValue("disablednumbernew")!=null?(BigDecimal)this.getModel().getValue("disablednumbernew"):BigDecimal.ZERO;
            BigDecimal averagesalary=this.getModel().getValue("averagesalary")!=null?(BigDecimal)this.getModel().getValue("averagesalary"):BigDecimal.ZERO;
            // (staff × ratio − disabled), rounded to 4 places, times average salary, rounded to 2.
            // Example: 250 × 0.015 − 3 = 0.75 × 60000 = 45000.00. With 4 disabled the result is
            // −0.25 × 60000, which is floored to zero. Missing inputs count as zero.
            BigDecimal value=(staffnumbernew.multiply(ratio)).subtract(disablednumbernew).setScale(4, RoundingMode.HALF_UP).multiply(averagesalary).setScale(2,RoundingMode.HALF_UP).max(BigDecimal.ZERO);
            // Setting bqynse raises propertyChanged on bqynse, which recomputes deductionamount
            // from the new amount and the current deduction.
            this.getModel().setValue("bqynse",value);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        // Only the save operation receives the "handadd" source, as an option variable on the
        // operation.
        if("save".equals(source.getOperateKey())){
            source.getOption().setVariableValue("source","handadd");
        }
    }
}
