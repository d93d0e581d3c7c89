/*
 * Drives the edit form of a provision draft by filling the tax organization, tax category, tax
 * period, accrual plan, accounting organization and bill number, and keeping them consistent as
 * the user edits. A change of organization, category or period start re-runs the same chain: the
 * plan is looked up for the org, category and period in the model, the accounting organization is
 * derived from that plan, and the bill number is reused from a matching draft or generated. The
 * plan's cycle, read through getTaxLimits, decides how the period dates are computed.
 * setStartAndEndDate leaves a deadline code in the page cache, and setRequestModel later packs it
 * with the field ids into the declare request.
 */
package kd.taxc.totf.business.declare.extensionpoint;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.impl.DefaultUnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

/**
 * Overrides the default unified declare-report edit service's F7, property-change, hyperlink-load
 * and save hooks, and adds helpers that share state only through the view's model and page cache.
 */
public class TotfJtdgEditServiceImpl extends DefaultUnifiedDeclareReportEditService {

    /**
     * Keys of form fields, of the totf_jtdg_list draft entity and of the extend-parameter maps;
     * TAXCATEGORY_NUMBER is used only as a map key.
     */
    public static final String ID = "id";
    public static final String ORG = "org";
    public static final String NUMBER = "number";
    public static final String BILLNO = "billno";
    public static final String TAXTYPE = "taxtype";
    public static final String DRAFTPURPOSE = "draftpurpose";
    public static final String ACCOUNTORG = "accountorg";
    public static final String FISACCOUNTING = "fisaccounting";
    public static final String TAXCATEGORY = "taxcategory";
    public static final String TAXCATEGORY_NUMBER = "taxcategoryNumber";
    public static final String TAXATIONSYS = "taxationsys";
    public static final String ACCRUALPLAN = "accrualplan";
    public static final String ISDIMPROVISION = "isdimprovision";
    public static final String PROVISIONDIMENSION = "provisiondimension";
    public static final String TEMPLATETYPE = "templatetype";
    public static final String TOTF_JTDG_LIST = "totf_jtdg_list";

    /**
     * Runs the chain in the order dates, plan, accounting org, number, so the first period comes
     * from whatever plan is already in the model, or from "month" when there is none.
     */
    public void initPeriod(String orgId, Map<String, Object> customParams) {
        // A blank orgId gives 0, which is still written to ORG and used in the plan and number
        // lookups.
        Long orgid = StringUtil.isNotBlank(orgId) ? Long.parseLong(orgId) : 0L;
        getView().getModel().setValue(ORG, orgid);
        getView().getModel().setValue(TAXCATEGORY, BaseTaxCategory.GHJF); // 默认税种
        setStartAndEndDate(new Date());
        setSharePlan(orgid);
        setAccountOrg();
        // 初始化返回单据编号
        setBillNumber(orgid);
        // 默认有查账征收 1
        getView().getModel().setValue(TAXATIONSYS, RuleFetchConstant.DEFALUT_TAXSYSTEM);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event, String name) {
        super.beforeF7Select(event, name);
        // Limits the accounting-organization F7 to organizations that getOrgTakeRelation links to
        // the tax organization over the current skssqq to skssqz period.
        if (ACCOUNTORG.equals(name)) {
            DynamicObject org = (DynamicObject) getView().getModel().getValue(ORG);
            // With no tax organization chosen, no filter is added.
            if (org == null) {
                return;
            }
            Long taxOrg = org.getLong(ID);
            Date startDate = (Date) getView().getModel().getValue("skssqq");
            Date endDate = (Date) getView().getModel().getValue("skssqz");
            List<Long> orgRelations = TaxOrgTakeRelationServiceHelper
                    .getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);
            List<QFilter> customQFilters = event.getCustomQFilters();
            customQFilters.add(new QFilter("id", "in", orgRelations));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e, String name) {
        super.beforePropertyChanged(e, name);
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // The plan is looked up with the period still in the model, and the period is then
        // recomputed from that plan's cycle before the accounting org and number follow.
        if (ORG.equals(name)) {
            DynamicObject taxorg = (DynamicObject) newValue;
            if (taxorg != null) {
                Long orgId = taxorg.getLong(ID);
                setTaxcategory(orgId);
                setSharePlan(orgId);
                setStartAndEndDate(new Date());
                setAccountOrg();
                // 返回单据编号
                setBillNumber(orgId);
            }
        } else if (TAXCATEGORY.equals(name)) {
            // With no organization, 0 is used for the plan and number lookups.
            Long orgId = Optional.ofNullable((DynamicObject) getView().getModel().getValue(ORG)).map(s -> s.getLong(ID)).orElseGet(() -> 0L);
            setSharePlan(orgId);
            setAccountOrg();
            // 刷新期间
            setStartAndEndDate(new Date());
            // 返回单据编号
            setBillNumber(orgId);
        } else if (name.equals("skssqq")) {
            // Snaps the chosen start date to the bounds of the plan cycle that contains it, unlike
            // setStartAndEndDate, which steps back one cycle; with a season cycle, any day of a
            // quarter becomes that quarter's first and last day.
            if (newValue != null) {
                Long orgId = Optional.ofNullable((DynamicObject) getView().getModel().getValue(ORG)).map(s -> s.getLong(ID)).orElseGet(() -> 0L);
                setSharePlan(orgId);
                String taxLimit = getTaxLimits()[0];
                Date startDate = (Date) getView().getModel().getValue("skssqq");
                Date skssqq = null;
                Date skssqz = null;
                switch (taxLimit) {
                    case "year":
                        skssqq = DateUtils.getFirstDateOfYear(startDate);
                        skssqz = DateUtils.getLastDateOfYear(startDate);
                        break;
                    case "halfyear":
                        skssqq = DateUtils.getFirstDateOfHalfYear(startDate);
                        skssqz = DateUtils.getLastDateOfHalfYear(startDate);
                        break;
                    case "season":
                        skssqq = DateUtils.getFirstDateOfSeason(startDate);
                        skssqz = DateUtils.getLastDateOfSeason(startDate);
                        break;
                    default:
                        skssqq = DateUtils.getFirstDateOfMonth(startDate);
                        skssqz = DateUtils.getLastDateOfMonth(startDate);
                        break;
                }
                // Rewriting skssqq inside its own change handler is wrapped in beginInit/endInit,
                // so it is made as an initialization write, and updateView is then needed to show
                // both dates.
                getView().getModel().beginInit();
                getView().getModel().setValue("skssqq", skssqq);
                getView().getModel().setValue("skssqz", skssqz);
                getView().getModel().endInit();
                getView().updateView("skssqq");
                getView().updateView("skssqz");
                setAccountOrg();
                // 返回单据编号
                setBillNumber(orgId);
            }
        } else if (name.equals(ACCRUALPLAN)) {
            if (newValue == null) {
                return;
            }
        }
    }

    /**
     * Adds dimPropChange as the validator for TAXCATEGORY and ACCOUNTORG on each call, then
     * returns the parent's handler map.
     */
    @Override
    public Map<String, Function<PropertyChangedArgs, Boolean>> getPropertyChangeHandlers() {
        registerPropertyChangeHandler(TAXCATEGORY, this::dimPropChange);
        registerPropertyChangeHandler(ACCOUNTORG, this::dimPropChange);
        return super.getPropertyChangeHandlers();
    }

    @Override
    public void doInLoadFromHyperLinkClick(String sbbid) {
        // After the parent loads the draft, the accounting-org field is re-derived so its
        // visibility matches the loaded plan.
        super.doInLoadFromHyperLinkClick(sbbid);
        setAccountOrg();
    }

    /**
     * 属性修改的回调方法
     *
     * @param e
     * @return
     */
    protected boolean dimPropChange(PropertyChangedArgs e) {
        // Returns false when the change set is empty, when no tax organization is set, or when no
        // accrual plan is set, and shows a notification in the last two cases; otherwise true.
        ChangeData[] changeData = e.getChangeSet();
        if (changeData == null || changeData.length == 0) {
            return false;
        }
        // 校验是否输入了必填项 申报维度（纳税主体）
        if (null == getView().getModel().getValue(ORG)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请先选择“税务组织”。", "TotfJtdgEditServiceImpl_1", "taxc-totf", new Object[0])
            );
            return false;
        }
        if (null == getView().getModel().getValue(ACCRUALPLAN)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("当前组织无可用的计税方案。", "TotfJtdgEditServiceImpl_0", "taxc-totf", new Object[0])
            );
            return false;
        }
        return true;
    }

    public Map<String, String> getMainTableExtendParams() {
        // Builds a new map on each call, so callers may add to it freely; the category id and
        // number are read through dotted reference paths on the data entity.
        HashMap<String, String> mainTableParams = new HashMap<>(4);

        mainTableParams.put(BILLNO, getView().getModel().getDataEntity().getString(NUMBER));
        // 税种
        String taxcategoryId = getView().getModel().getDataEntity().getString(TAXCATEGORY + ".id");
        String taxcategoryNumber = getView().getModel().getDataEntity().getString(TAXCATEGORY + ".number");
        // 税种模版
        String templateType = getTemplateType();
        // 计提方案
        DynamicObject planObj = (DynamicObject) getView().getModel().getValue(ACCRUALPLAN);
        // Without a plan the map carries "false" and an empty dimension.
        boolean isdimprovision = false;
        String provisiondimension = "";
        if (planObj != null) {
            isdimprovision = planObj.getBoolean(ISDIMPROVISION);
            provisiondimension = planObj.getString(PROVISIONDIMENSION);
        }

        mainTableParams.put(TAXCATEGORY, taxcategoryId);
        mainTableParams.put(TAXCATEGORY_NUMBER, taxcategoryNumber);
        mainTableParams.put(TEMPLATETYPE, templateType);
        // 计提方案是否按维度计提
        mainTableParams.put(ISDIMPROVISION, String.valueOf(isdimprovision));
        // 计提维度
        mainTableParams.put(PROVISIONDIMENSION, provisiondimension);
        return mainTableParams;
    }

    public String getTemplateType() {
        return "QTSF_JTDG";
    }

    /**
     * Returns a single-element array holding the plan's cycle, or "month" when no plan is set;
     * both date methods treat year, halfyear and season specially and any other value as a month.
     */
    public String[] getTaxLimits() {
        DynamicObject planObj = (DynamicObject) getView().getModel().getValue(ACCRUALPLAN);
        if (planObj != null) {
            String cycle = planObj.getString("cycle");
            return new String[]{cycle};
        }
        return new String[]{"month"};
    }

    private String getDraftpurpose() {
        // Falls back to "sjjt" when the form was opened without a draftpurpose parameter.
        return (String) getView().getFormShowParameter().getCustomParams().getOrDefault(DRAFTPURPOSE, "sjjt");
    }

    public DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {

        // An existing extend map is added to, not replaced; a new one is made only when the
        // request has none.
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }

        long taxcategoryId = getView().getModel().getDataEntity().getLong(TAXCATEGORY + ".id");
        long accountOrgId = getView().getModel().getDataEntity().getLong(ACCOUNTORG + ".id");
        long planId = getView().getModel().getDataEntity().getLong(ACCRUALPLAN + ".id");
        // Main-table parameters go in first, so the explicit puts that follow win on any clash.
        extendParams.putAll(getMainTableExtendParams());
        extendParams.put(DRAFTPURPOSE, getDraftpurpose());
        extendParams.put(TAXTYPE, String.valueOf(taxcategoryId));
        extendParams.put(ACCOUNTORG, String.valueOf(accountOrgId));
        extendParams.put(ACCRUALPLAN, String.valueOf(planId));
        extendParams.put("deadline", getDeadline());
        // drafttype is the draft type looked up for the category id with "_jtdg" appended.
        extendParams.put("drafttype", TaxTypeEnum.getDraftTypeByTaxTypeId(taxcategoryId) + "_jtdg");
        requestModel.setExtendParams(extendParams);

        // A second call gives a separate map, so the business map carries the main-table fields
        // and ids but not the purpose, deadline or drafttype entries.
        Map<String, String> businessMap = getMainTableExtendParams();
        businessMap.put(TAXTYPE, String.valueOf(taxcategoryId));
        businessMap.put(ACCOUNTORG, String.valueOf(accountOrgId));
        businessMap.put(ACCRUALPLAN, String.valueOf(planId));
        requestModel.setBusinessMap(businessMap);

        return requestModel;
    }

    private String getDeadline() {
        // Returns the code stored by setStartAndEndDate, or null if that method has not run for
        // this page.
        return getPageCache().get("deadline");
    }

    /**
     * When sbbid is present, copies the bill number, category, accounting org and plan of the
     * matching draft into the model; otherwise sets the number from the billno parameter or an
     * empty string.
     */
    public Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        Object sbbid = customParams.get("sbbid");
        if (sbbid != null) {
            // A sbbid that is not a number makes parseLong throw.
            long id = Long.parseLong(sbbid.toString());
            DynamicObject draft = DraftService.queryDraft(TOTF_JTDG_LIST, new QFilter[]{
                    new QFilter("id", "=", id)});
            if (draft != null) {
                getView().getModel().setValue(NUMBER, draft.getString(BILLNO));
                getView().getModel().setValue(TAXCATEGORY, draft.getString(TAXTYPE));
                getView().getModel().setValue(ACCOUNTORG, draft.getString(ACCOUNTORG));
                getView().getModel().setValue(ACCRUALPLAN, draft.getString(ACCRUALPLAN));
            }
        } else {
            String number = customParams.containsKey(BILLNO) ? (String) customParams.get(BILLNO) : "";
            getView().getModel().setValue(NUMBER, number);
        }
        return customParams;
    }

    /**
     * 单据编号：沿用已有草稿的编号，否则按编码规则生成
     */
    public void setBillNumber(long orgId) {
        // Reuses the number of a draft with the same org, period, template type and category; only
        // when none exists does it ask the code rule service for a new one.
        Date startDate = (Date) getView().getModel().getValue("skssqq");
        Date endDate = (Date) getView().getModel().getValue("skssqz");
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        DynamicObject taxcategory = (DynamicObject) getView().getModel().getValue(TAXCATEGORY);
        // Without a category, 0 is used in the filter and on the new object.
        Long taxcategoryId = (taxcategory != null) ? taxcategory.getLong("id") : 0L;
        QFilter qFilter = new QFilter(ORG, "=", orgId)
                .and(new QFilter("skssqq", "=", DateUtils.stringToDate2(skssqq)))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate2(skssqz)))
                .and(new QFilter(TEMPLATETYPE, "=", getTemplateType()))
                .and(new QFilter(TAXTYPE, "=", taxcategoryId));
        DynamicObject dynamicObject = DraftService.queryDraft(TOTF_JTDG_LIST, new QFilter[]{qFilter});
        String number;
        if (dynamicObject != null) {
            number = dynamicObject.getString(BILLNO);
        } else {
            DynamicObject org = (DynamicObject) getView().getModel().getValue(ORG);
            Date sDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
            Date eDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            // The unsaved object only gives the code rule the org, period and category it may
            // build the number from.
            DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject(TOTF_JTDG_LIST);
            newDyo.set("org", org);
            newDyo.set("skssqq", sDate);
            newDyo.set("skssqz", eDate);
            newDyo.set(TAXTYPE, taxcategoryId);
            // readNumber previews the next number; if a saved record already holds it, getNumber
            // consumes it and one more preview is read, with no further check.
            number = codeRuleService.readNumber(TOTF_JTDG_LIST, newDyo, null);
            // 编号已被占用时，消耗该编号后重新读取
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(TOTF_JTDG_LIST, ID, new QFilter[]{
                    new QFilter(BILLNO, "=", number)});
            if (obj != null) {
                codeRuleService.getNumber(TOTF_JTDG_LIST, newDyo, null);
                number = codeRuleService.readNumber(TOTF_JTDG_LIST, newDyo, null);
            }
        }
        // Written on the data entity rather than through setValue, so updateView is needed to show
        // it.
        getView().getModel().getDataEntity().set(NUMBER, number);
        getView().updateView(NUMBER);
    }

    /**
     * 设置计提方案
     */
    private void setSharePlan(Long orgId) {
        // Looks up one provision plan for the org, category and period with the draft purpose; a
        // missing category becomes 0 and a missing period falls back to the previous calendar
        // month.
        DynamicObject taxcategory = (DynamicObject) getView().getModel().getValue(TAXCATEGORY);
        Long taxcategoryId = taxcategory != null ? taxcategory.getLong(ID) : 0L;
        Date startDate = (Date) getView().getModel().getValue("skssqq");
        Date endDate = (Date) getView().getModel().getValue("skssqz");

        if (startDate == null || endDate == null) {
            startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth((new Date()), -1));
            endDate = DateUtils.getLastDateOfMonth(DateUtils.addMonth((new Date()), -1));
        }

        DynamicObject sharePlanObj = DraftService.queryOneProvisionPlan(Collections.singletonList(orgId),
                startDate, endDate, taxcategoryId, 1L, getDraftpurpose());

        if (sharePlanObj != null) {
            // The model's plan field takes the rule id from the plan's ruleentity.rule, not the id
            // of the returned object.
            Long planId = sharePlanObj.getLong("ruleentity.rule");
            getView().getModel().setValue(ACCRUALPLAN, planId);
        } else {
            // The plan is cleared when none is found, which makes dimPropChange fail and
            // beforeSave throw until a plan exists.
            getView().getModel().setValue(ACCRUALPLAN, null);
            getView().showErrorNotification(
                    ResManager.loadKDString("当前组织无可用的计税方案。", "TotfJtdgEditServiceImpl_0", "taxc-totf", new Object[0])
            );
        }
        getView().updateView(ACCRUALPLAN);
    }

    /**
     * 设置核算组织
     */
    private void setAccountOrg() {
        // When the plan provisions by dimension and its dimension string contains accountorg, the
        // field is cleared and hidden, because the org then comes from the dimension.
        DynamicObject planObj = (DynamicObject) getView().getModel().getValue(ACCRUALPLAN);
        if (planObj != null) {
            boolean isdimprovision = planObj.getBoolean(ISDIMPROVISION);
            String provisiondimension = planObj.getString(PROVISIONDIMENSION);
            // A plan flagged for dimensions but with a null dimension string would throw here.
            if (isdimprovision && provisiondimension.contains("accountorg")) {
                getView().getModel().beginInit();
                getView().getModel().setValue(ACCOUNTORG, null);
                getView().setVisible(Boolean.FALSE, new String[]{ACCOUNTORG});
                getView().updateView(ACCOUNTORG);
                getView().getModel().endInit();
                return;
            }
        }

        Optional.ofNullable((DynamicObject) getView().getModel().getValue(ORG)).ifPresent(s -> {
            // Otherwise uses the org's default accounting org; when there is none and the tax org
            // is itself flagged fisaccounting, the tax org is used, and else the field is set to
            // whatever the lookup returned, possibly null.
            Long accountOrg = DraftService.getDefaultAccountOrg(s.getLong(ID));
            getView().getModel().beginInit();
            if (accountOrg == null && s.getBoolean(FISACCOUNTING)) {
                getView().getModel().setValue(ACCOUNTORG, s.getLong(ID));
            } else {
                getView().getModel().setValue(ACCOUNTORG, accountOrg);
            }
            getView().updateView(ACCOUNTORG);
            getView().getModel().endInit();
        });
        // The field is shown again on every path that does not hide it, including when no tax
        // organization is set.
        getView().setVisible(Boolean.TRUE, new String[]{ACCOUNTORG});
    }

    /**
     * Computes the previous full period for year, halfyear and season cycles, but the current
     * month for a month cycle; with a season cycle, a date in the fifth month minus three months
     * lands in the second month, giving the first quarter.
     */
    private void setStartAndEndDate(Date startDate) {
        String taxLimit = getTaxLimits()[0];
        if (startDate == null) {
            startDate = new Date();
        }
        Date skssqq = null;
        Date skssqz = null;
        switch (taxLimit) {
            case "year":
                skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(startDate, -1));
                skssqz = DateUtils.getLastDateOfYear(skssqq);
                break;
            case "halfyear":
                skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(startDate, -6));
                skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
                break;
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(startDate, -3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                break;
            default:
                skssqq = DateUtils.getFirstDateOfMonth(startDate);
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
                break;
        }
        // 暂存截止办理期限
        getView().getPageCache().put("deadline", "month".equals(taxLimit) ? "aysb" : "ajsb");
        getView().getModel().beginInit();
        getView().getModel().setValue("skssqq", skssqq);
        getView().getModel().setValue("skssqz", skssqz);
        getView().getModel().endInit();
        getView().updateView("skssqq");
        getView().updateView("skssqz");
    }

    private void setTaxcategory(Long orgId) {
        // Always resets the category to GHJF, whatever the organization.
        getView().getModel().setValue(TAXCATEGORY, BaseTaxCategory.GHJF);
    }

    public void beforeSave(DeclareRequestModel declareRequestModel) {
        // Stops the save with a business exception when no accrual plan is set.
        DynamicObject planObj = (DynamicObject) getView().getModel().getValue(ACCRUALPLAN);
        if (planObj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("当前组织无可用的计税方案。",
                            "TotfJtdgEditServiceImpl_0", "taxc-totf", new Object[0]));
        }
    }
}
