/*
 * Computes the cultural undertaking fee accrual total for one org and period without saving
 * anything. doCalcDetails wraps the org and dates in an EngineModel, and calAmount runs one
 * RuleSettingTask per matching rule on the thread pool. WhsyjsfAccountHelper then sums the objects
 * the tasks return. A rule qualifies if it is enabled, its purpose contains "sjjt", and it is
 * either private to the org or shared through a sharing plan confirmed by an edit-sharing-plan
 * record of type "whsyjsf".
 */
package kd.taxc.totf.business.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

public class WhsyjsfAccrualDataService {

    private static Log logger = LogFactory.getLog(WhsyjsfAccrualDataService.class);

    /**
     * Detail entity name handed to each task as its target.
     */
    private static final String TOTF_WHSYJSF_JT_DETAIL = "totf_whsyjsf_jt_detail";
    private static final String TOTF_WHSYJT_ADJUST = "totf_whsyjt_adjust";
    private static final String TOTF_SHARINGPLAN = "totf_sharingplan";
    private static final String TOTF_EDIT_SHARINGPLAN = "totf_edit_sharingplan";
    private static final String TOTF_RULE_WHSYJSF = "totf_rule_whsyjsf";


    /**
     *  计提保存数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param id
     */
    public static BigDecimal doCalcDetails(Long orgId, Date skssqq, Date skssqz, long id) {
        // Dates are formatted back to strings because EngineModel takes string dates.
        EngineModel engineModel = new EngineModel(String.valueOf(orgId), DateUtils.format(skssqq), DateUtils.format(skssqz));
        //启事物
        try (TXHandle h = TX.required()) {
            try {
                //明细取值、聚合至主表
                BigDecimal totalAmount = calAmount(orgId,engineModel, id);
                // 合计值
                return totalAmount;
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * 独立计算台账
     * @param rootOrgId
     * @param engineModel
     * @throws Exception
     */
    private static BigDecimal calAmount(Long rootOrgId,EngineModel engineModel, long id) throws Exception {
        logger.info("开始执行文化事业建设费计提取数");
        long start = System.currentTimeMillis();
        DynamicObject[] rules = fetchRuleids(rootOrgId);
        //如果规则等于0，结束计算规则
        if (rules.length == 0) {
            return BigDecimal.ZERO;
        }
        List<Future<Object>> futures = new ArrayList<>();
        //计算当前组织台账
        futures.addAll(calSummaryAccountByOrg(engineModel, id,rootOrgId));
        List<DynamicObject> detailList = EngineTask.getFutureList(futures);
        BigDecimal totalAmount = WhsyjsfAccountHelper.calcSumAmountByGroup(detailList);
        // Elapsed time is logged in milliseconds.
        logger.info("结束执行文化事业建设费计提取数，耗时：" + (System.currentTimeMillis() - start));
        return totalAmount;
    }

    /**
     * 规则引擎计算
     * @param engineModel
     * @param id
     * @param orgid
     * @return
     */
    private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long id, Long orgid) {
        // Loads the rules itself, so it works the same when called without calAmount's prior
        // check.
        DynamicObject[] rules = fetchRuleids(orgid);
        //调用传入组织的规则，计算台账
        //依次调用规则，多线程执行
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : rules) {
            // The caller's id is passed to each task as a string, together with the detail entity
            // and the WHSYJSF base tax id.
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule, rule.getDynamicObjectCollection("entryentity"), String.valueOf(id), TOTF_WHSYJSF_JT_DETAIL, DeclareTaxType.WHSYJSF.getBaseTaxId());
            //多线程计算
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }

    /**
     * 获取产生台账数据的规则
     * @param orgid
     * @return
     */
    private static DynamicObject[] fetchRuleids(Long orgid) {

        // Finds sharing plans that include the org and have rule entries of type "whsyjsfyzsr";
        // each result row is one plan and rule pair, so a plan id can repeat.
        QFilter planOrgFilter = new QFilter("orgentity.orgid", "=", orgid);
        QFilter planRuleTypeFilter = new QFilter("ruleentity.type", "=", "whsyjsfyzsr");
        DynamicObjectCollection planRuleCollection = QueryServiceHelper.query(TOTF_SHARINGPLAN, "id, ruleentity.ruleid as ruleid", new QFilter[]{planOrgFilter.and(planRuleTypeFilter)});
        List<Long> planIdList = planRuleCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        QFilter planIdFilter = new QFilter("planentity.id", "in", planIdList);
        QFilter shareTypeFilter = new QFilter("sharetype", "=", "whsyjsf");
        // Keeps only plans that an edit-sharing-plan record of share type "whsyjsf" points to,
        // collected as plan ids.
        DynamicObjectCollection sharingPlanCollection = QueryServiceHelper.query(TOTF_EDIT_SHARINGPLAN, "id, planentity.id as planid", new QFilter[]{planIdFilter.and(shareTypeFilter)});
        List<Long> sharingPlanIdList = sharingPlanCollection.stream().map(e -> e.getLong("planid")).collect(Collectors.toList());

        // Takes rules from confirmed plans only; if plan 1 holds rules 11 and 12, plan 2 holds
        // rule 21, and only plan 1 is confirmed, the result is [11, 12].
        List<Long> sharingPlanRuleIdList = planRuleCollection.stream().filter(s -> sharingPlanIdList.contains(s.getLong("id"))).map(s -> s.getLong("ruleid")).collect(Collectors.toList());

        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter ruleIdFilter = new QFilter("id", "in", sharingPlanRuleIdList);
        QFilter rulePurposeFilter = new QFilter("rulepurpose", "like", "%sjjt%");
        // Reads as enabled AND purpose AND (shared id OR (own org AND private)).
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));

        DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_RULE_WHSYJSF, "id,name", new QFilter[]{qFilter});
        // Loads full rules by the queried ids so their "entryentity" rows reach the tasks.
        return BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(TOTF_RULE_WHSYJSF));
    }
}
