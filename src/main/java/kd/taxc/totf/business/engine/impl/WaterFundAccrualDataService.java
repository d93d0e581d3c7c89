/*
 * Computes a water conservancy construction fund accrual total for one organization and period
 * without saving a ledger, inside a required transaction that is rolled back on any failure.
 * calAmount first reads the organization's "prepay" parameter; when it is true, it finds completed
 * VAT prepay declaration bills for the period, loads the matching project-account rows for this
 * fund, and sums their prepay base within the period. It then adds the rule-based part from
 * ruleCalculate. That part loads the enabled accrual rules for the organization, runs one
 * RuleSettingTask per rule on the shared thread pool, waits for the resulting detail objects, and
 * totals them with WaterFundHelper.
 */
package kd.taxc.totf.business.engine.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

/**
 * @description: 水利建设基金台账引擎
 */
public class WaterFundAccrualDataService {

    private static final String TOTF_RULE_WATERFUND = "totf_rule_waterfund";
    private static final String TOTF_WATERFUND_JTDETAIL = "totf_waterfund_jtdetail";
    private static final String TOTF_WATERJT_ADJUST = "totf_waterjt_adjust";
    private static final String TOTF_SHARINGPLAN = "totf_sharingplan";
    private static final String TOTF_EDIT_SHARINGPLAN = "totf_edit_sharingplan";
    private static final String TAXTYPE_SLJSJJ = "sljsjj";
    private static Log logger = LogFactory.getLog(WaterFundAutoCollectEngine.class);

    /**
     * Returns the rule-based amount plus the prepay base sum for orgId between skssqq and skssqz.
     * The id is handed to every RuleSettingTask as a string, and the dates reach the EngineModel
     * in DateUtils.format form.
     */
    public static BigDecimal doCalcDetails(Long orgId, Date skssqq, Date skssqz, long id) {
        // 构建EngineModel对象
        EngineModel engineModel = new EngineModel(String.valueOf(orgId),
                DateUtils.format(skssqq),
                DateUtils.format(skssqz));
        // A one-element list; ruleCalculate reads its first element, so it must never be empty.
        List<Long> orgList = Collections.singletonList(orgId);
        try (TXHandle h = TX.required()) {
            try {
                BigDecimal totalAmount = calAmount(orgId, orgList, skssqq, skssqz, engineModel, id);
                return totalAmount;
            } catch (Throwable t) {
                // The rollback mark is set before rethrowing, so closing the handle undoes the
                // work, and callers receive any failure as an unchecked RuntimeException.
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * (获取基金台账明细)
     **/
    private static BigDecimal calAmount(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate,
                                        EngineModel engineModel, long id) throws Exception {
        logger.info("开始执行水利建设基金台账引擎");
        long start = System.currentTimeMillis();
        // The cast and unboxing require the parameter to come back as a non-null Boolean.
        boolean isprepay = (Boolean) SystemParamUtil.getAppParameter("totf", "prepay", rootOrgId);
        String declaration = "1";
        BigDecimal prepaytotalAmount = BigDecimal.ZERO;
        if (isprepay) {
            List<String> monthBetween = DateUtils.getMonthBetween(startDate, endDate, "yyyy-MM-dd");
            List<Date> monthList = monthBetween.stream().map((m) -> DateUtils.stringToDate(m)).collect(Collectors.toList());
            QFilter filter = new QFilter("org", "=", rootOrgId).and(new QFilter("billstatus", "=", "C"));
            // Matches bills whose period is exactly the requested range; the loop below adds one
            // alternative per month in the range, running from that month's date to
            // getLastDateOfMonth2 of it, so monthly bills inside a multi-month range also match.
            QFilter timefilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
            monthList.forEach((s) -> {
                // The result of or is not kept, so these branches only take effect if or extends
                // timefilter in place.
                timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=",
                        DateUtils.getLastDateOfMonth2(s))));
            });
            DynamicObjectCollection prepayDeclareQuery =
                    QueryServiceHelper.query("tcvat_prepay_declare_bill"
                            , "sbbid,declareserialno", new QFilter[]{filter, timefilter});
            // Without any completed prepay bill, the prepay part stays ZERO and only the
            // rule-based amount is returned.
            if (null != prepayDeclareQuery && prepayDeclareQuery.size() > 0) {
                List<String> declareserialnoList = prepayDeclareQuery.stream().map((p) -> p.getString("declareserialno")).collect(Collectors.toList());
                // The tax type is compared with the text returned by loadKDString, so stored entry
                // tax types must equal that resource text.
                QFilter accountFilter = new QFilter("orgid", "=", rootOrgId)
                        .and(new QFilter("declareserialno", "in", declareserialnoList))
                        .and(new QFilter("entryentity.taxtype", "=", ResManager.loadKDString("水利建设基金", "WaterFundAccrualDataService_0", "taxc-totf", new Object[0])));
                DynamicObjectCollection prepayAccount
                        = QueryServiceHelper.query("tcvat_project_account",
                        "orgid,startdate,enddate,taxoffice,prepaytype,declareserialno,entryentity.taxtype,entryentity.prepayrate,entryentity.prepaybase"
                        , new QFilter[]{accountFilter});
                if (null != prepayAccount && prepayAccount.size() > 0) {
                    prepaytotalAmount = PrepayAccountCalculate(rootOrgId, startDate, endDate,
                            prepayAccount, id);
                }
            }
        }
        // The rule-based part is computed whether or not prepay is enabled.
        BigDecimal totalAmount = ruleCalculate(orgList, engineModel, id);
        logger.info("结束执行水利建设基金计提引擎，耗时：" + (System.currentTimeMillis() - start));
        return totalAmount.add(prepaytotalAmount);
    }

    /**
     * Returns ZERO at once when the first organization has no matching rules. Otherwise it queues
     * tasks for every organization and blocks on EngineTask.getFutureList for their detail objects
     * before summing them by group.
     */
    private static BigDecimal ruleCalculate(List<Long> orgList, EngineModel engineModel, long id) throws Exception {
        // 根据组织获取节点设置的水利建设基金规则
        DynamicObject[] rules = fetchRuleids(orgList.get(0));
        if (rules.length == 0) {
            return BigDecimal.ZERO;
        }
        List<Future<Object>> futures = new ArrayList<>();
        // 根据组织选择多线程执行计算
        for (Long orgid : orgList) {
            // Each organization's rules are fetched again here, so the early check above covers
            // only the first organization.
            futures.addAll(calSummaryAccountByOrg(engineModel, id, orgid));
        }
        List<DynamicObject> detailList = EngineTask.getFutureList(futures);
        BigDecimal totalAmount = WaterFundHelper.calcSumAmountByGroup(detailList);
        return totalAmount;
    }

    /**
     * Creates one RuleSettingTask per rule for orgid, carrying the rule's entry rows, the target
     * detail entity name and the fund's base tax id. It returns the futures without waiting on
     * them.
     */
    private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long id, Long orgid) {
        DynamicObject[] rules = fetchRuleids(orgid);
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : rules) {
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule,
                    rule.getDynamicObjectCollection("entryentity"),
                    String.valueOf(id),
                    TOTF_WATERFUND_JTDETAIL,
                    DeclareTaxType.SLJSJJ.getBaseTaxId());
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }

    /**
     * Selects enabled rules whose purpose contains "sjjt", and of those keeps rules referenced by
     * a sharing plan that lists this organization, plus private rules owned by it. It then loads
     * them in full so their entryentity rows are available.
     */
    private static DynamicObject[] fetchRuleids(Long orgid) {
        // 过滤分摊方案设置方案
        List<QFilter> orgQfilters = Lists.newArrayList(new QFilter("orgentity.org", "=", orgid));
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("totf_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", orgQfilters.toArray(new QFilter[]{}));
        List<Long> sharingPlanRuleIdList = sharingRules.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter ruleIdFilter = new QFilter("id", "in", sharingPlanRuleIdList);
        QFilter rulePurposeFilter = new QFilter("rulepurpose", "like", "%sjjt%");
        // Grouping is enable AND purpose AND (shared-plan id OR (own org AND private)); a rule
        // that is only in a sharing plan still needs enable "1" and the purpose match.
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));
        // 查询水利建设基金规则条件
        DynamicObjectCollection ruleCollection = QueryServiceHelper.query(
                TOTF_RULE_WATERFUND, "id,name", new QFilter[]{qFilter});
        // 查询规则具体条件设置信息
        return BusinessDataServiceHelper.load(
                ruleCollection.stream().map(e -> e.getLong("id")).toArray(),
                EntityMetadataCache.getDataEntityType(TOTF_RULE_WATERFUND));
    }


    /**
     * Returns the prepay base total that setPrepayDetailList computes for the given account rows.
     */
    public static BigDecimal PrepayAccountCalculate(Long rootOrgId, Date startDate, Date endDate,
                                                    DynamicObjectCollection accountList, long id) {
        List<DynamicObject> prepayDetailList = new ArrayList<>(1);
        BigDecimal taxableitem = setPrepayDetailList(rootOrgId, startDate, endDate, prepayDetailList, accountList, id);
        return taxableitem;
    }


    /**
     * Sums entryentity.prepaybase over rows whose own startdate and enddate lie inside
     * startDate..endDate, both ends inclusive. For a range of Jan 1–Mar 31, a Feb 1–Feb 28 row
     * counts, while a Dec 1–Jan 31 row does not because it starts before the range.
     */
    public static BigDecimal setPrepayDetailList(Long rootOrgId, Date startDate, Date endDate,
                                                 List<DynamicObject> summaryAccountingList, DynamicObjectCollection accountList, long id) {
        // 过滤范围区间之中的数据
        Optional<BigDecimal> reduce = accountList.stream().filter(s ->
                startDate.compareTo(s.getDate("startdate")) <= 0 && endDate.compareTo(s.getDate("enddate")) >= 0)
                .map(e -> e.getBigDecimal("entryentity.prepaybase")).reduce(BigDecimal::add);
        // An empty match yields an empty Optional, and the method then returns ZERO instead of
        // failing.
        if (reduce.isPresent()) {
            return reduce.get();
        }
        return BigDecimal.ZERO;
    }
}
