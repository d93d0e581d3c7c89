/*
 * Regenerates the auto-collected cultural undertaking fee ledger for one org, period and zszm.
 * execute deletes the earlier auto-fetched ledger, detail and adjustment rows. ruleCalculate then
 * loads rules, picks an AccountService by the dimension type ProvisionDimensionHelper reports for
 * the period, and lets it fill summary and detail lists. It saves the details first and the
 * summaries after them. All of this runs in one required transaction, so a failure also undoes the
 * deletion.
 */
package kd.taxc.totf.business.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.account.service.AccountServiceFactory;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;
import kd.taxc.totf.common.constant.AccountConstant;
import kd.taxc.totf.common.enums.AccountGenerateEnum;

public class WhsyjsfAutoCollectEngine {
    private static Log logger = LogFactory.getLog(WhsyjsfAutoCollectEngine.class);

    public static boolean execute(EngineModel engineModel) {
        Long rootOrgId = Long.valueOf(engineModel.getOrgId());
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        Map<String, Object> objectMap = engineModel.getCustom();
        // getOrDefault gives 0 only when the "zszm" key is absent; a value stored under it must be
        // a Long.
        Long zszmId = (Long) objectMap.getOrDefault("zszm", 0L);
        // Only the root org is calculated; the list exists because the account service takes a
        // list of orgs.
        List<Long> orgList = Collections.singletonList(rootOrgId);
        //顺序  删除、计算
        try (TXHandle h = TX.required()) {
            try {
                //删除本期的数据
                deleteExistData(rootOrgId, startDate, endDate, zszmId);
                //执行计算
                return runEngine(rootOrgId, orgList, startDate, endDate, engineModel);
            } catch (Throwable t) {
                // Marks the transaction, which may be the caller's, for rollback and rethrows, so
                // deleted rows are restored on failure.
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * 尝试：直接处理规则
     *
     * @param rootOrgId
     * @param engineModel
     * @return
     * @throws Exception
     */
    private static boolean runEngine(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel) throws Exception {
        return ruleCalculate(rootOrgId, orgList, startDate, endDate, engineModel);
    }

    /**
     * 台账计算
     *
     * @param rootOrgId
     * @param engineModel
     * @return
     * @throws Exception
     */
    private static boolean ruleCalculate(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate,
                                         EngineModel engineModel) throws Exception {
        logger.info("开始执行文化事业建设费台账引擎");
        long start = System.currentTimeMillis();
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> accountDetailList = new ArrayList<>();
        Map<String, Object> objectMap = engineModel.getCustom();
        // Returns false before anything is saved, but the earlier rows for the period are already
        // deleted.
        DynamicObject[] rules = AccountServiceHelper.fetchWhsyjsfRuleids(rootOrgId, objectMap.getOrDefault("zszm", 0L));
        // 如果台账规则等于0，直接返回
        if (rules.length == 0) {
            return false;
        }
        // The dimension type for the org and period decides which AccountService implementation
        // builds the ledger.
        AccountGenerateEnum generateEnum = ProvisionDimensionHelper.getDimensionType(String.valueOf(rootOrgId), BaseTaxCategory.WHSYJSF, DateUtils.stringToDate2(engineModel.getStartDate()), DateUtils.stringToDate2(engineModel.getEndDate()));
        AccountService whsyjsfService = AccountServiceFactory.getService(generateEnum);
        // If the factory has no service for the type, the lists stay empty and the method still
        // returns true.
        if (whsyjsfService != null) {
            // The service fills summaryList and accountDetailList in place; those lists are what
            // gets saved below.
            whsyjsfService.calculateTaxAccount(rootOrgId, orgList, startDate, endDate, Arrays.asList(rules), summaryList, accountDetailList, engineModel, null);
        }
        // 保存明细数据
        SaveServiceHelper.save(accountDetailList.toArray(new DynamicObject[0]));
        //保存台账数据
        SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
        logger.info("结束执行文化事业建设费台账引擎，耗时：" + (System.currentTimeMillis() - start));
        return true;
    }


    /**
     * 删除历史台账
     *
     * @param orgId
     * @param startDate
     * @param endDate
     */
    public static void deleteExistData(Long orgId, Date startDate, Date endDate, Long zszmId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate)
                .and(new QFilter("skssqz", "=", endDate));
        // 自动采集台账数据
        QFilter datasourceFilter = new QFilter("datasource", "=", "autofetch");
        QFilter zszmFilter = new QFilter("zszm", "=", zszmId);
        //删除台账
        DeleteServiceHelper.delete(AccountConstant.TOTF_WHSYJSF_ACCOUNT, new QFilter[]{orgFilter, dateFilter, datasourceFilter, zszmFilter});
        //删除子账和调整子账
        DeleteServiceHelper.delete(AccountConstant.TOTF_WHSYJSF_DETAIL, new QFilter[]{orgFilter, skssqqzFilter, zszmFilter});
        DeleteServiceHelper.delete(AccountConstant.TOTF_WHSYDETAIL_ADJUST, new QFilter[]{orgFilter, skssqqzFilter, zszmFilter});
    }
}
