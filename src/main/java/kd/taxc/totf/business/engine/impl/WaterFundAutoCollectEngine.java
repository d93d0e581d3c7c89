/*
 * Regenerates the water conservancy construction fund accrual ledger for one organization and
 * period in a single required transaction. execute resolves whether the organization declares as a
 * group and, if so, widens the organization list to the group members. It then deletes the earlier
 * generated ledger, detail and adjustment rows for the root organization and period, and calls
 * runEngine. When the "prepay" parameter is on, runEngine groups the matching VAT prepay project
 * accounts and passes them to WaterFundAutoCollectEngineService. ruleCalculate then fills detail
 * and summary lists through the AccountService chosen by dimension type and saves both.
 */
package kd.taxc.totf.business.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.account.service.AccountServiceFactory;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;
import kd.taxc.totf.business.service.WaterFundAutoCollectEngineService;
import kd.taxc.totf.common.constant.AccountConstant;
import kd.taxc.totf.common.enums.AccountGenerateEnum;

/**
 * @description: 计提统计管理表引擎
 */
public class WaterFundAutoCollectEngine {

    private static final String TAXTYPE_SLJSJJ = "sljsjj";
    private static Log logger = LogFactory.getLog(WaterFundAutoCollectEngine.class);

    /**
     * Returns false when no rules match the organizations and true otherwise. A false result does
     * not roll back, so the deletions made first stay committed.
     */
    public static boolean execute(EngineModel engineModel) {
        // 根据计算出来的总金额生成计提台账
        Long rootOrgId = Long.valueOf(engineModel.getOrgId());
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        String declaration = OrgUtils.getOrgGroupDeclaration(rootOrgId,
                TAXTYPE_SLJSJJ,
                startDate,
                endDate);
        // 如果合并纳税修改为集团本部组织
        List<Long> orgList = Collections.singletonList(rootOrgId);
        // Only a declaration value of "2" widens the list to the group's organizations; every
        // other value keeps the root organization alone.
        if ("2".equals(declaration)) {
            orgList = OrgUtils.getOrgGroupDetails(rootOrgId, TAXTYPE_SLJSJJ, startDate, endDate);
        }
        try (TXHandle h = TX.required()) {
            try {
                // 先删除历史数据
                deleteExistData(rootOrgId, startDate, endDate);
                return runEngine(rootOrgId, orgList, startDate, endDate, engineModel, declaration);
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * (获取基金台账明细)
     **/
    private static boolean runEngine(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel, String declaration) throws Exception {
        logger.info("开始执行水利建设基金台账增值税预缴引擎");
        long start = System.currentTimeMillis();
        // The cast and unboxing require the parameter to be a non-null Boolean.
        boolean isprepay = (Boolean) SystemParamUtil.getAppParameter("totf", "prepay", rootOrgId);
        if (isprepay) {
            List<String> monthBetween = DateUtils.getMonthBetween(startDate, endDate, "yyyy-MM-dd");
            List<Date> monthList = monthBetween.stream().map((m) -> DateUtils.stringToDate(m)).collect(Collectors.toList());
            QFilter filter = new QFilter("org", "=", rootOrgId).and(new QFilter("billstatus", "=", "C"));
            // Matches completed bills covering the whole range or, through the per-month branches
            // added below, a single month inside it; the or results are not kept, so this relies
            // on or extending timefilter in place.
            QFilter timefilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
            monthList.forEach((s) -> {
                timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=",
                        DateUtils.getLastDateOfMonth2(s))));
            });
            DynamicObjectCollection prepayDeclareQuery =
                    QueryServiceHelper.query("tcvat_prepay_declare_bill"
                            , "sbbid,declareserialno", new QFilter[]{filter, timefilter});
            if (null != prepayDeclareQuery && prepayDeclareQuery.size() > 0) {
                List<String> declareserialnoList = prepayDeclareQuery.stream().map((p) -> p.getString("declareserialno")).collect(Collectors.toList());
                QFilter accountFilter = new QFilter("orgid", "=", rootOrgId)
                        .and(new QFilter("declareserialno", "in", declareserialnoList))
                        .and(new QFilter("entryentity.taxtype", "=", ResManager.loadKDString("水利建设基金", "WaterFundAutoCollectEngine_0", "taxc-totf", new Object[0])));
                DynamicObjectCollection prepayAccount
                        = QueryServiceHelper.query("tcvat_project_account",
                        "orgid,taxoffice,prepaytype,startdate,enddate," +
                                "declareserialno,entryentity.taxtype,entryentity.prepayrate,entryentity.prepaybase"
                        , new QFilter[]{accountFilter});
                if (null != prepayAccount && prepayAccount.size() > 0) {
                    // The grouping key is orgid, taxoffice and prepaytype joined as plain strings,
                    // so each group holds the account rows sharing all three values.
                    Map<String, List<DynamicObject>> accountGroupByMap = prepayAccount.stream()
                            .collect(Collectors.groupingBy((p) -> p.getString("orgid") + p.getString("taxoffice") + p.getString("prepaytype")));
                    WaterFundAutoCollectEngineService.PrepayAccountCalculate(rootOrgId, startDate, endDate, engineModel, declaration,
                            accountGroupByMap);
                }
            }
        }
        logger.info("结束执行水利建设基金台账增值税预缴引擎，耗时：" + (System.currentTimeMillis() - start));
        // Rule-based calculation runs after the prepay step whatever its outcome, and its result
        // alone becomes the engine's return value.
        return ruleCalculate(rootOrgId, orgList, startDate, endDate, engineModel, declaration);
    }

    private static boolean ruleCalculate(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel, String declaration) throws Exception {
        logger.info("开始执行水利建设基金台账规则取数引擎");
        long start = System.currentTimeMillis();
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> accountDetailList = new ArrayList<>();
        // Rules are fetched for the whole organization list, which includes group members when the
        // declaration is "2".
        DynamicObject[] rules = AccountServiceHelper.fetchSljsjjRuleids(orgList);
        if (rules.length == 0) {
            return false;
        }
        // 维度类型
        AccountGenerateEnum generateEnum = ProvisionDimensionHelper.getDimensionType(String.valueOf(rootOrgId), BaseTaxCategory.SLJSJJ,
                DateUtils.stringToDate2(engineModel.getStartDate()), DateUtils.stringToDate2(engineModel.getEndDate()));
        AccountService waterFundService = AccountServiceFactory.getService(generateEnum);
        // If no service exists for the dimension type, the lists stay empty, nothing new is saved,
        // and the method still returns true.
        if (waterFundService != null) {
            waterFundService.calculateTaxAccount(rootOrgId, orgList, startDate, endDate,
                    Arrays.asList(rules), summaryList, accountDetailList,
                    engineModel, declaration);
        }
        // Details are saved before summaries; both lists are filled only by calculateTaxAccount.
        SaveServiceHelper.save(accountDetailList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
        logger.info("结束执行水利建设基金台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return true;
    }

    /**
     * Only rows of the given organization are removed, so group members' rows are untouched.
     * Ledger headers are matched on startdate and enddate and removed only when their sourcedata
     * is "autocollect" or "zzsprepay", which keeps rows from other sources. Detail and adjustment
     * rows are matched on skssqq and skssqz, with no source condition.
     */
    public static void deleteExistData(Long orgId, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        QFilter sourcedataFilter = new QFilter("sourcedata", "=", "autocollect")
                .or(new QFilter("sourcedata", "=", "zzsprepay"));
        DeleteServiceHelper.delete(AccountConstant.TOTF_WATER_FUND,
                new QFilter[]{orgFilter, dateFilter, sourcedataFilter});
        DeleteServiceHelper.delete(AccountConstant.TOTF_WATERFUND_DETAIL,
                new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete(AccountConstant.TOTF_DETAIL_ADJUST,
                new QFilter[]{orgFilter, skssqqzFilter});
    }
}
