/*
 * Creates accrual draft reports (draft purpose "sjjt") for every requested org and tax type
 * number, all inside one transaction. generateAccrual loops over each org and tax type pair and
 * calls createDeclareReport. That method resolves the tax category, finds the provision plan that
 * covers the previous month, and works out the account org and the tax period from the plan. It
 * then builds a DeclareRequestModel and sends it as JSON to
 * DeclareBizOperationServiceHelper.createReport. A false result only skips its pair, while a
 * thrown error rolls back the whole batch.
 */
package kd.taxc.totf.business.sjjt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.taxc.bdtaxr.extpoint.DeclareBizOperationServiceHelper;
import kd.sdk.taxc.totf.extpoint.AccrualGenerateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.TotfJtdgReportServiceImpl;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.taxcategory.TaxCategoryDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.declare.extensionpoint.TotfJtdgEditServiceImpl;
import kd.taxc.totf.common.enums.TaxTypeEnum;

public class AccrualGenerateServiceImpl implements AccrualGenerateService {

    /**
     * Keys written into the request's extend and business maps and read from plan and org records.
     */
    public static final String ORG = "org";
    public static final String BILLNO = "billno";
    public static final String TAXTYPE = "taxtype";
    public static final String DRAFTPURPOSE = "draftpurpose";
    public static final String ACCOUNTORG = "accountorg";
    public static final String FISACCOUNTING = "fisaccounting";
    public static final String TAXCATEGORY = "taxcategory";
    public static final String TAXCATEGORY_NUMBER = "taxcategoryNumber";
    public static final String ACCRUALPLAN = "accrualplan";
    public static final String ISDIMPROVISION = "isdimprovision";
    public static final String PROVISIONDIMENSION = "provisiondimension";
    public static final String TEMPLATETYPE = "templatetype";
    public static final String DRAFTTYPE = "drafttype";
    public static final String DEADLINE = "deadline";

    /**
     * Entity names queried by createDeclareReport.
     */
    public static final String BOS_ORG = "bos_org";
    public static final String ITP_PROVISION_PLAN = "itp_proviston_plan";
    /**
     * These shared instances supply the model id, bill number, template type and unique key for
     * every request.
     */
    private final TotfJtdgReportServiceImpl totfJtdgReportService = new TotfJtdgReportServiceImpl();
    private final TotfJtdgEditServiceImpl totfJtdgEditService = new TotfJtdgEditServiceImpl();
    private static final Log LOGGER = LogFactory.getLog(AccrualGenerateServiceImpl.class);

    /**
     * Expects "orgIds" (List<Long>), "accrualDate" (Date) and "taxTypeNumbers" (List<String>),
     * read with unchecked casts, so a value of another type throws before any transaction opens.
     */
    @Override
    public Map<String, Object> generateAccrual(Map<String, Object> map) {
        Map<String, Object> resultMap = new HashMap<>();

        List<Long> orgIds = (List<Long>) map.get("orgIds");
        Date accrualDate = (Date) map.get("accrualDate");
        List<String> taxTypeNumbers = (List<String>) map.get("taxTypeNumbers");

        // Missing input returns a map without the successOrgIds key, whereas a failed run still
        // returns the key with an empty list.
        if (EmptyCheckUtils.isEmpty(orgIds) || accrualDate == null || EmptyCheckUtils.isEmpty(taxTypeNumbers)) {
            return resultMap;
        }

        // An org is added once for each of its tax types that succeeds, so with two successful tax
        // types it appears twice. Pairs returning false add nothing.
        List<Long> successOrgIds = new ArrayList<>();

        // Every report created in this call shares this one transaction, so a single thrown error
        // undoes the whole batch.
        try (TXHandle handle = TX.required()) {
            for (Long orgId : orgIds) {
                for (String taxTypeNumber : taxTypeNumbers) {
                    try {
                        // A false result (unknown tax type, no plan, create call failed) is only
                        // logged inside the method, and the loop moves on to the next pair.
                        boolean success = createDeclareReport(orgId, taxTypeNumber, accrualDate);
                        if (success) {
                            successOrgIds.add(orgId);
                        }
                    } catch (Throwable throwable) {
                        // Rollback is marked before rethrowing, so reports created earlier in this
                        // batch are not committed and none of their orgs is reported. The outer
                        // catch then ends the loop, and the remaining pairs are not processed.
                        successOrgIds.clear();
                        handle.markRollback();
                        throw new RuntimeException(throwable);
                    }
                }
            }
        } catch (Throwable throwable) {
            // 异常时不抛出，仍返回 resultMap
            LOGGER.error("生成计提底稿失败", throwable);
        }

        // Reached on both normal and failed runs. After a failure, the list is empty.
        resultMap.put("successOrgIds", successOrgIds);
        return resultMap;
    }


    /**
     * Returns false rather than throwing when the tax category or plan is missing, when the create
     * call returns null, or when its result has no success flag.
     */
    protected boolean createDeclareReport(Long orgId, String taxTypeNumber, Date accrualDate) {
        Long accountOrgId = 0L;
        TaxResult<List<DynamicObject>> taxResult = TaxCategoryDataServiceHelper.queryTaxCategoryByNums(Collections.singletonList(taxTypeNumber));

        if (!taxResult.isSuccess() || EmptyCheckUtils.isEmpty(taxResult.getData())) {
            LOGGER.error("未找到税种编码：" + taxTypeNumber);
            return false;
        }

        // Only the first category returned for the number is used.
        DynamicObject taxCategory = taxResult.getData().get(0);
        Long taxcategoryId = taxCategory.getLong("id");

        // The plan is looked up for the whole month before accrualDate, with purpose "sjjt".
        DynamicObject sharePlanObj = getSharePlan(orgId, taxcategoryId, accrualDate);

        if (sharePlanObj == null) {
            LOGGER.error("当前组织无可用的计税方案。");
            return false;
        }

        // The provision plan id comes from the share plan's rule entry and selects the
        // itp_proviston_plan record below.
        Long accrualPlanId = sharePlanObj.getLong("ruleentity.rule");

        QFilter idQ = new QFilter("id", "=", accrualPlanId);
        DynamicObject planObj = QueryServiceHelper.queryOne(ITP_PROVISION_PLAN,
                "isdimprovision,provisiondimension,businessdimension,cycle", new QFilter[]{idQ});

        // The org's fisaccounting flag matters only in the fallback for the account org.
        DynamicObject org = QueryServiceHelper.queryOne(BOS_ORG, FISACCOUNTING,
                new QFilter[]{new QFilter("id", "=", orgId)});

        // With no plan record, accountOrgId stays 0 and the period defaults to a month.
        if (planObj != null) {
            boolean isdimprovision = planObj.getBoolean(ISDIMPROVISION);
            String provisiondimension = planObj.getString(PROVISIONDIMENSION);

            // A plan that provisions by dimensions including accountorg gets 0, meaning no single
            // account org. Otherwise the default account org is used, then the org itself if it is
            // an accounting org, and 0 as the last resort. Null is never passed on.
            if (isdimprovision && provisiondimension.contains(ACCOUNTORG)) {
                accountOrgId = 0L;
            } else {
                accountOrgId = DraftService.getDefaultAccountOrg(orgId);
                if (accountOrgId == null && org.getBoolean(FISACCOUNTING)) {
                    accountOrgId = orgId;

                }
                if (accountOrgId == null) {
                    accountOrgId = 0L;
                }
            }
        }

        // The period is built around the month before the accrual date. For an accrual date in
        // month 5, startDate falls in month 4. A "season" cycle then gives the first day of month
        // 4 to the last day of month 6, and "month" gives all of month 4.
        Date startDate = DateUtils.addMonth(accrualDate, -1);
        String taxLimit = getTaxLimits(planObj)[0];
        Date skssqq, skssqz;

        // The default branch treats "month" and any unrecognised cycle value as monthly.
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

        Long modelId = totfJtdgReportService.getModleId();
        // The bill number is derived from the period and the org, with null as the last argument.
        String billNumber = totfJtdgReportService.getBillNumber(skssqq, skssqz, String.valueOf(orgId), null);
        String templateType = totfJtdgEditService.getTemplateType();
        // The draft type is the tax category's draft type from TaxTypeEnum with "_jtdg" appended.
        // The same value goes into the unique key and the extend params.
        String draftType = TaxTypeEnum.getDraftTypeByTaxTypeId(taxcategoryId) + "_jtdg";
        String uniKey = getUniKey(orgId, skssqq, skssqz, draftType);

        Map<String, String> mainTableExtendMap = getMainTableExtendParams(
                billNumber, String.valueOf(taxcategoryId), taxTypeNumber, templateType, planObj);

        // The capacity of 1 is only a hint; the map grows to hold the main table params and the
        // six added keys.
        Map<String, Object> extendParams = new HashMap<>(1);
        extendParams.putAll(mainTableExtendMap);
        extendParams.put(DRAFTPURPOSE, getDraftpurpose());
        extendParams.put(TAXTYPE, String.valueOf(taxcategoryId));
        extendParams.put(ACCOUNTORG, String.valueOf(accountOrgId));
        extendParams.put(ACCRUALPLAN, String.valueOf(accrualPlanId));
        extendParams.put(DEADLINE, getDeadline());
        extendParams.put(DRAFTTYPE, draftType);

        // This is built by a second call, so it is a separate map and changes to it do not reach
        // extendParams.
        Map<String, String> businessMap = getMainTableExtendParams(
                billNumber, String.valueOf(taxcategoryId), taxTypeNumber, templateType, planObj);
        businessMap.put(TAXTYPE, String.valueOf(taxcategoryId)); // 确保taxtype在businessMap中正确设置
        businessMap.put(ACCOUNTORG, String.valueOf(accountOrgId));
        businessMap.put(ACCRUALPLAN, String.valueOf(accrualPlanId));

        // 创建请求对象
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setModelId(modelId);
        requestModel.setBillNo(billNumber);
        requestModel.setSkssqq(DateUtils.format(skssqq, "yyyy-MM-dd"));
        requestModel.setSkssqz(DateUtils.format(skssqz, "yyyy-MM-dd"));
        requestModel.setOrgId(orgId);
        requestModel.setTemplateType(templateType);
        requestModel.setExtendParams(extendParams);
        requestModel.setBusinessMap(businessMap);
        requestModel.setOperation("edit");
        requestModel.setCustomEvent("add");
        requestModel.setRefresh(true);
        requestModel.setTaxationsys(1L);
        requestModel.setUniKey(uniKey);
        requestModel.setOriginCustomEvent("load");
        requestModel.setAccountorg(accountOrgId);
        requestModel.setFlexbizdims(0L);

        // 调用接口创建报表
        String requestJson = SerializationUtils.toJsonString(requestModel);
        LOGGER.info("Request JSON: " + requestJson);

        Map<String, Object> createResult = DeclareBizOperationServiceHelper.createReport(requestJson);
        if (createResult == null) {
            LOGGER.error("创建失败，接口返回结果为 null");
            return false;
        }

        // A result without a "success" entry counts as failure.
        return (Boolean) createResult.getOrDefault("success", false);
    }


    /**
     * With a null plan, isdimprovision is written as "false" and provisiondimension as an empty
     * string, so every key is present either way.
     */
    public Map<String, String> getMainTableExtendParams(String billNo, String taxcategoryId,
                                                        String taxcategoryNumber,
                                                        String templateType,
                                                        DynamicObject planObj) {

        HashMap<String, String> mainTableParams = new HashMap<>(4);
        boolean isdimprovision = false;
        String provisiondimension = "";
        if (planObj != null) {
            isdimprovision = planObj.getBoolean(ISDIMPROVISION);
            provisiondimension = planObj.getString(PROVISIONDIMENSION);
        }
        mainTableParams.put(BILLNO, billNo);
        mainTableParams.put(TAXCATEGORY, taxcategoryId);
        mainTableParams.put(TAXCATEGORY_NUMBER, taxcategoryNumber);
        mainTableParams.put(TEMPLATETYPE, templateType);
        mainTableParams.put(ISDIMPROVISION, String.valueOf(isdimprovision));
        mainTableParams.put(PROVISIONDIMENSION, provisiondimension);
        return mainTableParams;
    }

    /**
     * The key combines the org and both period ends formatted as yyyy-MM-dd, passes them through
     * the report service's key builder, and appends "_" plus the draft type.
     */
    private String getUniKey(Long orgId, Date skssqq, Date skssqz, String draftType) {
        Map<String, String> mainTableMap = new HashMap<>();
        mainTableMap.put(ORG, String.valueOf(orgId));
        mainTableMap.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
        mainTableMap.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));

        return totfJtdgReportService.getUniKey(mainTableMap) + "_" + draftType;
    }

    /**
     * The same "sjjt" code is both written as the draft purpose and used to filter plans in
     * getSharePlan, so the two stay in step.
     */
    private String getDraftpurpose() {
        return "sjjt";
    }

    private String getDeadline() {
        return "aysb";
    }

    /**
     * Returns a one-element array holding the plan's cycle, or "month" when there is no plan.
     */
    private String[] getTaxLimits(DynamicObject planObj) {
        if (planObj != null) {
            String cycle = planObj.getString("cycle");
            return new String[]{cycle};
        }
        // 默认值为月报
        return new String[]{"month"};
    }

    /**
     * 获取计提方案对象
     */
    protected DynamicObject getSharePlan(Long orgId, Long taxcategoryId, Date accrualDate) {
        // Always spans the full previous month, whatever cycle the plan turns out to have, so a
        // plan valid in that month is found even when the report period is longer.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(accrualDate, -1));
        Date endDate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(accrualDate, -1));
        return DraftService.queryOneProvisionPlan(Collections.singletonList(orgId), startDate, endDate, taxcategoryId, 1L, getDraftpurpose());
    }

}
