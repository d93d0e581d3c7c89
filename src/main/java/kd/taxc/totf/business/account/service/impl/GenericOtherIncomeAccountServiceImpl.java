/*
 * Computes other-income account results for each existing summary card of the root org and period.
 * Rules are grouped by their zszm id, and each card is matched to the rules of its own zszm; cards
 * with no matching rules are skipped. For a matched card, the shared engineModel's dates are set
 * to the card's period, and one RuleSettingTask per org and rule goes to the thread pool. The
 * collected details are summed to compute the card's tax, and the card and its details are
 * appended to the output lists.
 */
package kd.taxc.totf.business.account.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.declare.TaxAccountService;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

public class GenericOtherIncomeAccountServiceImpl implements AccountService {
    private static Log logger = LogFactory.getLog(GenericOtherIncomeAccountServiceImpl.class);

    @Override
    public void calculateTaxAccount(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, List<DynamicObject> rules, List<DynamicObject> summaryList, List<DynamicObject> accountDetailList, EngineModel engineModel, String declaration) throws Exception {
        //接收到规则列表按征收子目对规则进行分组
        Map<Long, List<DynamicObject>> ruleGroup = rules.stream().collect(Collectors.groupingBy(o -> o.getLong("zszm.id")));
        Long taxofficeId = AccountServiceHelper.getTaxofficeId(rootOrgId);
        //获取所有卡片信息
        List<DynamicObject> summarys = AccountServiceHelper.getGhjfSummaryObjects(rootOrgId, taxofficeId, startDate, endDate, engineModel);
        for(DynamicObject summary : summarys) {
            Long zszmid = summary.getLong("zszm");
            // A card whose zszm has no rule is left out of summaryList entirely.
            if (!ruleGroup.containsKey(zszmid)) {
                continue;
            }
            List<DynamicObject> zmRules = ruleGroup.getOrDefault(zszmid, new ArrayList<>(0));
            // The card id is passed to every task as a string, so the details it returns belong to
            // this card.
            long id = summary.getLong("id");

            //引用卡片信息所对应的减免性质代码
            DynamicObject deduction = AccountServiceHelper.getDeductionObject(zmRules);
            // The deduction code is chosen from this zszm's rules only.
            summary.set("taxdeduction", deduction);
            //统计该征收子目下所有规则的取数
            engineModel.setStartDate(DateUtils.format(summary.getDate("startdate")));
            engineModel.setEndDate(DateUtils.format(summary.getDate("enddate")));
            List<DynamicObject> summaryAccountingList = getAccountingList(orgList, engineModel, zmRules, id);
            // The card's taxable base is the grouped sum of all returned details.
            BigDecimal totalTaxableitem = TaxAccountService.calcSumAmountByGroup(summaryAccountingList);
            //计算税额
            TaxAccountService.calculateAmountsForGhjf(summary, totalTaxableitem);
            //回填核算明细
            accountDetailList.addAll(summaryAccountingList);
            summaryList.add(summary);
        }
    }

    /**
     * All org-by-rule tasks are submitted before any result is collected, so they can run
     * concurrently. For example, 3 orgs and 2 rules submit 6 tasks.
     */
    private List<DynamicObject> getAccountingList(List<Long> orgList, EngineModel engineModel,
                                                  List<DynamicObject> zmRules, long id) throws Exception {
        List<Future<Object>> futures = new ArrayList<>();
        for (Long orgid : orgList) {
            futures.addAll(calSummaryAccountByOrg(engineModel, id, orgid, zmRules));
        }
        List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);
        return summaryAccountingList;
    }

    /**
     * Each rule becomes a task that writes totf_ghjf_detail details under the QTSR category; the
     * pool returns a list of futures, which are all kept.
     */
    private List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long id, Long orgid, List<DynamicObject> zmRules) {
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : zmRules) {
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule,
                    rule.getDynamicObjectCollection("entryentity"), String.valueOf(id), "totf_ghjf_detail", BaseTaxCategory.QTSR);
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }
}
