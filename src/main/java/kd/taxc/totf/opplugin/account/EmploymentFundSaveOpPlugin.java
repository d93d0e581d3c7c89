/*
 * Validates and then computes save data for employment-fund account records. The validator added
 * in onAddValidators checks each record in turn: the tax organisation, the tax office, the
 * collection item, the organisation's other-tax card line, the date range against that line's
 * validity and payment period, and overlap with stored records for the same org, office and item.
 * The first failing check adds one error and moves on to the next record. The validator also
 * writes payperiod. Unless the "source" option is "handadd", beginOperationTransaction then
 * derives the average salary, payable amount, deduction type, deduction amount and the amount
 * still due.
 */
package kd.taxc.totf.opplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;

public class EmploymentFundSaveOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Deduction-type ids written to taxdeduction_id. JM_ID2 is used when staff number 30 or fewer,
     * and JM_ID1 when staff exceed 30 and the disabled share falls in the ranges checked below.
     * The later deduction-amount step compares taxdeduction_id against these ids.
     */
    private final static Long JM_ID1 = 1660876890359052288L;
    private final static Long JM_ID2 = 1660876893370563584L;

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    // 拿到税务组织
                    DynamicObject org = dynamicObject.getDynamicObject("org");
                    // The org passes only if it exists in tctb_tax_main, passes the main-data
                    // check and the current user holds the given permission on
                    // totf_employment_fund for it; any failure gives the same error.
                    boolean orgExist = QueryServiceHelper.exists("tctb_tax_main", new QFilter[]{new QFilter("number", "=", org.get("number"))});
                    Boolean permission = PermissionUtils.getPermByUserIdOrg(org.getLong("id"), RequestContext.get().getCurrUserId(), "totf", "totf_employment_fund", "47150e89000000ac");
                    if (!TaxcMainDataServiceHelper.isTaxcMainByOrgNum(org.getString("number")).isSuccess() || !permission || !orgExist) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("“税务组织”不符合要求，请检查“税务组织”是否存在、是否有权限、是否已审核、是否已启用。", "EmploymentFundSaveOpPlugin_0", "taxc-totf", new Object[0]));
                        continue;
                    }
                    // 拿到税务机关
                    DynamicObject taxoffice = dynamicObject.getDynamicObject("taxoffice");
                    // The tax office is optional; only a filled-in one must exist in
                    // bastax_taxorgan.
                    if (taxoffice != null) {
                        boolean taxofficeExist = QueryServiceHelper.exists("bastax_taxorgan", new QFilter[]{new QFilter("number", "=", taxoffice.get("number"))});
                        if (!taxofficeExist) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("税务机关不存在于税务基础服务-税务机关资料里，请检查录入的税务机关编码。", "EmploymentFundSaveOpPlugin_1", "taxc-totf", new Object[0]));
                            continue;
                        }
                    }
                    //拿到录入的时间
                    Date startdate = (Date) dynamicObject.get("startdate");
                    Date enddate = (Date) dynamicObject.get("enddate");
                    //拿到录入的征收品目
                    DynamicObject zspm = dynamicObject.getDynamicObject("zspm");
                    // A missing item becomes "0", which fails the comparison with the expected
                    // item id below.
                    String zspmId = zspm != null ? zspm.getString("id") : "0";
                    if (!String.valueOf(ZspmConstant.ID_CJRJYBZJ_ZPSM).equals(zspmId)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("“征收品目”不是“残疾人就业保障金”的“征收品目”。", "EmploymentFundSaveOpPlugin_2", "taxc-totf", new Object[0]));
                        continue;
                    }

                    //通过组织ID查询其他税费
                    TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
                    if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                        DynamicObject taxMain = result.getData().get(0);
                        DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                        //确认其他税费卡片中是否存在该征收品目
                        List<DynamicObject> zspmCollect = qtsfentity.stream().filter(s ->
                                zspmId.equals(s.getString("collectrate.id"))).collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(zspmCollect)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("“残疾人就业保障金”不存在于“其他税费”卡片，请进入该税务组织的“其他税费”卡片进行维护。", "EmploymentFundSaveOpPlugin_3", "taxc-totf", new Object[0]));
                        } else {
                            List<DynamicObject> DateCollect = new ArrayList<>();
                            //确认日期范围是否在有效期内
                            if (startdate == null || enddate == null) {
                                continue;
                            }
                            // A card line covers the entered range when it starts on or before
                            // startdate and either has no end or ends on or after enddate. For
                            // example, a line effective from January with no end covers April to
                            // June.
                            DateCollect = qtsfentity.stream().filter(s ->
                                    zspmId.equals(s.getString("collectrate.id"))).filter(s ->
                                    startdate.compareTo(s.getDate("effectivestart")) >= 0).filter(s ->
                                    s.getDate("effectiveend") == null || enddate.compareTo(s.getDate("effectiveend")) <= 0
                            ).collect(Collectors.toList());
                            if (CollectionUtils.isEmpty(DateCollect)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("“税（费）款所属期起”、“税（费）款所属期止”的范围不符合要求，此范围必需被包含在其他税费卡片该“征收品目”的有效期起止范围内。", "EmploymentFundSaveOpPlugin_4", "taxc-totf", new Object[0]));
                                continue;
                            }
                            //判断缴纳期限是否在范围内
                            String taxperiod = DateCollect.get(0).getString("taxperiod");
                            // For "count" only that period is tested; for any other period, a
                            // range that fits that period or a single month passes.
                            boolean check = "count".equals(taxperiod) ? DateUtils.validDateRange(taxperiod, startdate, enddate) :
                                    DateUtils.validDateRange(taxperiod, startdate, enddate) ||
                                            DateUtils.validDateRange("month", startdate, enddate);
                            if (!check) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("“税（费）款所属期起止”范围不符合“缴纳期限”，请检查其他税费卡片该组织“残疾人就业保障金”的“缴纳期限”。", "EmploymentFundSaveOpPlugin_5", "taxc-totf", new Object[0]));
                                continue;
                            }
                            // Set during validation, so the saved record carries the matched
                            // line's period.
                            dynamicObject.set("payperiod", DateCollect.get(0).getString("taxperiod"));
                            Long orgId= org.getLong("id");
                            // Without an office, 0 is passed to the query.
                            Long taxofficeId = taxoffice != null ? taxoffice.getLong("id") : 0L;
                            DynamicObjectCollection collection = AccountServiceHelper.queryEmploymentFund(orgId, taxofficeId, Long.parseLong(zspmId));
                            if (CollectionUtils.isEmpty(collection)) {
                                continue;
                            }
                            // Existing rows with both dates, other than the record itself, for
                            // which checkTimeRepeat returns false are reported as conflicting
                            // ranges.
                            List<DynamicObject> existCollection = collection.stream().filter(a -> a.getDate("startdate") != null && a.getDate("enddate") != null).filter(a -> {
                                return filterDate(a,dynamicObject,startdate,enddate); // 过滤掉自身
                            }).filter(a -> {
                                //是否时间有交集
                                return !DateUtils.checkTimeRepeat(a.getDate("startdate"), a.getDate("enddate"), startdate, enddate);
                            }).collect(Collectors.toList());
                            if (existCollection.size() > 0) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("“税务组织” “征收品目” “税务机关” 的组合值相同时，税（费）款所属期起止的日期不能有交集，请修改。", "EmploymentFundSaveOpPlugin_6", "taxc-totf", new Object[0]));
                                continue;
                            }
                        }
                    }


                }
            }

            // Returns true when existObject is a different record. A null or new record (id 0)
            // keeps every row, since it cannot match itself.
            private boolean filterDate(DynamicObject existObject, DynamicObject dynamicObject, Date startdate, Date enddate) {
                if (dynamicObject == null || dynamicObject.getLong("id") == 0) {
                    return true;
                }
                return dynamicObject.getLong("id") != existObject.getLong("id");
            }


        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String source = null;
        // Saves tagged "handadd" skip all calculations and keep the entered values.
        if (this.getOption() != null && this.getOption().containsVariable("source")) {
            source = this.getOption().getVariableValue("source");

        }
        if("handadd".equals(source)){
            return;
        }
        for (DynamicObject dynamicObject : dataEntities) {

            BigDecimal staffnumber = dynamicObject.getBigDecimal("staffnumbernew");  // 总人数
            BigDecimal disablednumber = dynamicObject.getBigDecimal("disablednumbernew");  // 残疾人人数
            BigDecimal salary = (BigDecimal) dynamicObject.get("salary");  // 职工工资
            BigDecimal ratio = (BigDecimal) dynamicObject.get("ratio");  // 比例
            BigDecimal averagesalary = (BigDecimal) dynamicObject.get("averagesalary");  // 平均工资

            //平均工资（职工工资/总人数）=工资/总人数
            if (staffnumber.compareTo(BigDecimal.ZERO) > 0) {
                averagesalary = salary.divide(staffnumber, 2, 4);
                dynamicObject.set("averagesalary", averagesalary);
            }

            // 本期应纳税额 = （总人数*比例-残疾人人数）*平均工资
            BigDecimal bqynse = staffnumber.multiply(ratio).subtract(disablednumber).multiply(averagesalary);
            if(bqynse.compareTo(BigDecimal.ZERO)<0){
                bqynse= BigDecimal.ZERO;
            }
            dynamicObject.set("bqynse", bqynse);

            // 减免税类型  &&  减免税基数
            if (staffnumber.compareTo(new BigDecimal(30)) <= 0) {  // 总人数 <= 30 全免 减免税基数是应纳税额
                dynamicObject.set("taxdeduction_id",JM_ID2);
            } else {
                // The share disabled/staff is rounded to 2 decimals half-up before each
                // comparison. A share below 0.01, or from 0.01 up to below ratio, gives JM_ID1. A
                // share at or above ratio gives type 0 and a zero deduction.
                if (disablednumber.compareTo(BigDecimal.ZERO) >= 0) {
                    if ((staffnumber.compareTo(new BigDecimal("30")) > 0
                            && (disablednumber.divide(staffnumber, 2, 4).compareTo(new BigDecimal("0.01")) >= 0
                            && disablednumber.divide(staffnumber, 2, 4).compareTo(ratio) < 0) ||
                            disablednumber.divide(staffnumber, 2, 4).compareTo(new BigDecimal("0.01")) < 0)) { // 减免类型为：是
                        dynamicObject.set("taxdeduction_id",JM_ID1);
                    }else{
                        dynamicObject.set("taxdeduction_id",0L); // 默认值为0，减免税类型为：否，减免税基数为：0
                        dynamicObject.set("deductionamount", BigDecimal.ZERO);
                    }
                }else{ // 总人数 > 30 &&残疾人人数 < 0  默认值为0，减免类型为：否， 减免税基数为：0
                    dynamicObject.set("taxdeduction_id",0L);
                    dynamicObject.set("deductionamount", BigDecimal.ZERO);
                }
            }
            // JM_ID1 deducts half the payable amount when the share lies in [0.01, ratio) and a
            // tenth when it is below 0.01. In the example the share is 0.01, so 2500 is deducted.
            // JM_ID2 deducts the whole amount.
            Long taxdeduction = (Long) dynamicObject.get("taxdeduction_id");  // 减免税类型
            if (taxdeduction != null) {
                if (taxdeduction.equals(JM_ID1)) {  // 部分免
                    if (disablednumber.divide(staffnumber, 2, 4).compareTo(new BigDecimal("0.01")) >= 0
                            && disablednumber.divide(staffnumber, 2, 4).compareTo(ratio) < 0) {  //  0.01 <= 残疾/总人 < 比例，减免应纳税额的一半
                        dynamicObject.set("deductionamount", bqynse.multiply(new BigDecimal("0.5")));
                    }else if (disablednumber.divide(staffnumber, 2, 4).compareTo(new BigDecimal("0.01")) < 0) {  // 残疾/总人 < 1%
                        dynamicObject.set("deductionamount", bqynse.multiply(new BigDecimal("0.1")));
                    }
                } else if (staffnumber.compareTo(new BigDecimal(30)) <= 0 && taxdeduction.equals(JM_ID2)) {
                    dynamicObject.set("deductionamount", bqynse);
                }

            }
            // 表头-本期应补（退）税额：=表头-本期应纳税额-表头-减免税额（单选）-表头-本期已缴纳税额
            dynamicObject.set("bqybtse", bqynse.subtract(dynamicObject.getBigDecimal("deductionamount")).subtract(dynamicObject.getBigDecimal("bqyjse")));
        }

    }
}
