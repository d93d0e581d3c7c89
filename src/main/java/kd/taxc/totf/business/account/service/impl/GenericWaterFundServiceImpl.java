/*
 * Builds a single water-conservancy-fund summary for the root org and period from the rules of
 * every org in orgList. Each org runs its own private rules plus the rules shared to it through
 * totf_shareplan, as pooled RuleSettingTasks. The summary's deduction code is copied from one
 * suitable rule. The collected details are summed to compute the tax, and the summary and its
 * details are appended to the output lists.
 */
package kd.taxc.totf.business.account.service.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;
import kd.taxc.totf.business.service.WaterFundAutoCollectEngineService;

public class GenericWaterFundServiceImpl implements AccountService {

    @Override
    public void calculateTaxAccount(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, List<DynamicObject> rules, List<DynamicObject> summaryList, List<DynamicObject> accountDetailList, EngineModel engineModel, String declaration) throws Exception {
        // One reserved id serves as the summary id and as the link each task stamps on its
        // details.
        long id = DBUtils.getLongId("totf_water_fund");
        Long taxofficeId = AccountServiceHelper.getTaxofficeId(rootOrgId);
        // The declaration is forwarded to the summary builder; this is the only place it is used
        // in this method.
        DynamicObject summary = WaterFundAutoCollectEngineService.getSummaryObject(id, rootOrgId, taxofficeId, startDate, endDate, engineModel, declaration, null);
        List<Future<Object>> futures = new ArrayList<>();
        Date now = new Date();
        DynamicObject firstRule = null;
        List<QFilter> orgQfilters = Lists.newArrayList(new QFilter[]{new QFilter("orgentity.org", "in", orgList)});
        // Share plans are read in one query for all orgs, giving one row per rule and org pair,
        // and then filtered per org in the loop.
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("totf_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid,orgentity.org as org", orgQfilters.toArray(new QFilter[0]));
        for (Long orgid : orgList) {
            // 需要考虑到共享取数规则
            List<DynamicObject> ruleArr = rules.stream().filter(s -> s.getLong("org.id") == orgid && "private".equals(s.getString("ruletype"))).collect(Collectors.toList());
            // Ids of the rules shared to this org; a null query result is treated as no shared
            // rules.
            List<Long> sharingRuleIds = sharingRules != null ? sharingRules.stream().filter(s -> s.getLong("org") == orgid).map(s -> s.getLong("ruleid")).collect(Collectors.toList()) : new ArrayList<>();
            List<DynamicObject> sharingRuleArr = rules.stream().filter(s -> sharingRuleIds.contains(s.getLong("id"))).collect(Collectors.toList());
            ruleArr.addAll(sharingRuleArr);

            // Tasks for this org are submitted before the deduction rule is chosen; all results
            // are gathered only after the loop.
            futures.addAll(calSummaryAccountByOrg(engineModel, id, orgid, ruleArr));
            List<DynamicObject> rulelist = ruleArr.stream()
                    .filter(a -> a.getBoolean("suitable") && a.get("deductioncode") != null)
                    .sorted(Comparator.comparing(a -> a.getDate("modifytime") == null ? now:a.getDate("modifytime")))
                    .collect(Collectors.toList());
            // 按规则修改时间升序，取第一条；修改时间为空时按当前时间排序
            if (firstRule == null && rulelist.size() > 0) {
                // firstRule is set once, from the first org in orgList order that has a suitable
                // rule with a deduction code, and later orgs never replace it. For example, if org
                // A's rule was modified in March and org B's in January, A's rule is still used
                // when A comes first.
                firstRule = rulelist.get(0);
            }
        }
        // Without any suitable rule, taxdeduction keeps whatever getSummaryObject set.
        if (firstRule != null) {
            summary.set("taxdeduction",firstRule.get("deductioncode"));
        }
        // Results from the tasks of every org are gathered into one detail list before summing.
        List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);
        BigDecimal totalTaxableitem = WaterFundHelper.calcSumAmountByGroup(summaryAccountingList);

        // 计算税额
        WaterFundHelper.calculateAmounts(summary, totalTaxableitem);
        summaryList.add(summary);
        accountDetailList.addAll(summaryAccountingList);
    }

    /**
     * Each rule becomes a task that writes totf_waterfund_detail details under the water fund base
     * tax id.
     */
    private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long id, Long orgid, List<DynamicObject> ruleArr) {
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : ruleArr) {
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule,
                    rule.getDynamicObjectCollection("entryentity"), String.valueOf(id), "totf_waterfund_detail", DeclareTaxType.SLJSJJ.getBaseTaxId());
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }
}
