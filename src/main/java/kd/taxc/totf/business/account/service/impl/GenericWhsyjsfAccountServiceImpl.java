/*
 * Builds one cultural-undertaking-fee summary for the root org and period by running every rule
 * for every org in orgList as pooled RuleSettingTasks. Rules are not filtered by org here, so each
 * org runs the whole list. The returned details are stamped with the zszm id from the engine model
 * and summed to compute the summary's tax. The summary and the details are appended to the
 * caller's lists.
 */
package kd.taxc.totf.business.account.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

public class GenericWhsyjsfAccountServiceImpl implements AccountService {

    @Override
    public void calculateTaxAccount(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, List<DynamicObject> rules, List<DynamicObject> summaryList, List<DynamicObject> accountDetailList, EngineModel engineModel, String declaration) throws Exception {
        // One reserved id serves as the summary id and as the link passed to each task.
        long id = DBUtils.getLongId("totf_whsyjsf_account");
        Long taxofficeId = AccountServiceHelper.getTaxofficeId(rootOrgId);
        Map<String, Object> objectMap = engineModel.getCustom();
        // The zszm id falls back to 0 when the engine model's custom map lacks it.
        Long zszmId = (Long) objectMap.getOrDefault("zszm", 0l);
        DynamicObject summary = AccountServiceHelper.getWhsyjsfSummaryObject(id, rootOrgId, taxofficeId, startDate, endDate, zszmId, engineModel);
        List<Future<Object>> futures = new ArrayList<>();
        for (Long orgid : orgList) {
            // All orgs' tasks are submitted before any result is collected. For example, 2 orgs
            // and 4 rules submit 8 tasks.
            futures.addAll(calSummaryAccountByOrg(engineModel, rules, id, orgid));
        }
        List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);
        for (DynamicObject summaryAccounting : summaryAccountingList) {
            // Each returned detail gets the same zszm id as the summary.
            summaryAccounting.set("zszm", zszmId);
        }
        // The summary's taxable base is the grouped sum of the returned details.
        BigDecimal totalTaxableitem = WhsyjsfAccountHelper.calcSumAmountByGroup(summaryAccountingList);
        // 计算税额
        WhsyjsfAccountHelper.calculateAmounts(summary, totalTaxableitem);
        summaryList.add(summary);
        accountDetailList.addAll(summaryAccountingList);
    }

    /**
     * Each rule becomes a task that writes totf_whsyjsf_detail details under the WHSYJSF base tax
     * id, tied to the summary through id.
     */
    private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, List<DynamicObject> rules, long id, Long orgid) {
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : rules) {
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule,
                    rule.getDynamicObjectCollection("entryentity"), String.valueOf(id), "totf_whsyjsf_detail", DeclareTaxType.WHSYJSF.getBaseTaxId());
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }
}
