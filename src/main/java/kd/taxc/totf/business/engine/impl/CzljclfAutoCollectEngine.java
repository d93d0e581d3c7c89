/*
 * Rebuilds fee ledger summaries for one organization and period inside a single transaction.
 * execute first deletes any summary for the same organization, period and collection sub-item,
 * along with its linked detail and adjustment rows. ruleCalculate then loads the organization's
 * enabled declaration-purpose fetch rules and builds one new summary per requested entry. It runs
 * one RuleSettingTask per rule on the shared thread pool and totals the returned detail rows into
 * their summary. A false result or an exception rolls everything back, and failures are reported
 * through the excutesuccess and excutemsg entries of the model's custom map.
 */
package kd.taxc.totf.business.engine.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.declare.TaxAccountService;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

/**
 * @Description: 城镇垃圾处理费
 */
public class CzljclfAutoCollectEngine {
    private static Log logger = LogFactory.getLog(CzljclfAutoCollectEngine.class);

    /**
     * Rule entity queried by fetchRuleids; each loaded rule carries the entryentity rows its task
     * works from.
     */
    private static final String TOTF_RULE_CZLJCLF = "totf_rule_czljclf";

    /**
     * Summary entity; its generated id doubles as the serial number stored on detail rows
     * (taxaccountserialno) and adjustment rows (serialno), which is how deleteExistData finds
     * them.
     */
    private static final String TOTF_JSXZSYXSF_ACCOUNT = "totf_jsxzsyxsf_account";
    private static final String TOTF_CZLJCLF_DETAIL = "totf_czljclf_detail";
    private static final String TOTF_CZLJCLF_ADJUST = "totf_czljclf_adjust";

    /**
     * Returns true only when ruleCalculate succeeds; deletes and saves share the transaction
     * opened here, so a false result or any throwable also undoes the deletes, and throwables
     * reach the caller wrapped in RuntimeException.
     */
    public static boolean execute(EngineModel engineModel) {

        Long rootOrgId = Long.valueOf(engineModel.getOrgId());
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        // The engine runs for the root organization alone; the list form only feeds the
        // per-organization task loop.
        List<Long> orgList = Collections.singletonList(rootOrgId);
        boolean ret;
        //创建并开启事务
        try (TXHandle handle = TX.required()) {
            try {


                // When the custom map holds an entitys collection, each entry names its own period
                // and sub-item, so old data is cleared entry by entry; otherwise the model's dates
                // and its single zszm value are used.
                Object entitys = engineModel.getCustom().get("entitys");
                if (entitys != null) {
                    DynamicObjectCollection entityColl = (DynamicObjectCollection) entitys;
                    for (DynamicObject entity : entityColl) {
                        Date startdate = entity.getDate("startdate");
                        Date enddate = entity.getDate("enddate");
                        deleteExistData(rootOrgId, startdate, enddate, entity.get("zszm.id"));
                    }
                } else {
                    Object zszm = engineModel.getCustom().get("zszm");
                    // 基于征期、组织、征收子目，清理已存在的数据
                    deleteExistData(rootOrgId, startDate, endDate, zszm);
                }

                // The deletes above run first and in the same transaction, so new summaries never
                // sit beside stale ones for the same period and sub-item.
                boolean result = runEngine(rootOrgId, orgList, startDate, endDate, engineModel);

                if(!result){
                    // 把事务设为回滚
                    handle.markRollback();
                }

                ret = result;
            } catch (Throwable t) {
                handle.markRollback();
                logger.error(t);
                throw new RuntimeException(t);
            }
        }
        return ret;
    }

    /**
     * Delegates directly to ruleCalculate with the same arguments.
     */
    private static boolean runEngine(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel)
            throws Exception {
        return ruleCalculate(rootOrgId, orgList, startDate, endDate, engineModel
            );
    }

    /**
     * Returns false in two cases, each leaving excutesuccess=false and a localized excutemsg: the
     * organization has no usable rule, or no task produced any detail row. Only summaries whose
     * sub-item has rules are processed and saved; others are dropped without a message.
     */
    private static boolean ruleCalculate(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel)
            throws Exception {
        logger.info("开始执行工会经费台账引擎");
        long start = System.currentTimeMillis();

        // summaryList holds the summaries to save; summaryAccountingListSum holds detail rows from
        // every summary so they go out in one save call.
        List<DynamicObject> summaryList = new ArrayList<>(16);
        List<DynamicObject> summaryAccountingListSum = new ArrayList<>();

        //获取规则
        DynamicObject[] rules = fetchRuleids(orgList.get(0));

        if (rules.length == 0) { // 该组织没有启用的取数规则，直接返回失败
            engineModel.getCustom().put("excutesuccess", false);
            String msg = ResManager.loadKDString("取数失败，请在”基础设置“中配置对应取数规则。","CzljclfAutoCollectEngine_1","taxc-totf",new Object[0]);
            engineModel.getCustom().put("excutemsg", msg);
            return false;
        }


        // Groups rules by sub-item id, e.g. r1 and r2 on sub-item 10 and r3 on sub-item 20 give
        // {10=[r1,r2], 20=[r3]}; a summary for sub-item 30 then finds no key below and is skipped.
        Map<Long, List<DynamicObject>> ruleGroup = Arrays.stream(rules)
                .collect(Collectors.groupingBy(o -> o.getLong("zszm.id")));
        //查询征管信息
        TaxResult<DynamicObject> result =  TaxcMainDataServiceHelper.queryTaxcMainByOrgId(rootOrgId);

        // getSummaryObject gives each summary a database id up front, so that id can be handed to
        // tasks as serial number before anything is saved.
        List<DynamicObject> summarys = getSummaryObject(rootOrgId, startDate, endDate, engineModel);
        for (DynamicObject summary : summarys) {
            Long zszmid = summary.getLong("zszm");
            if(!ruleGroup.containsKey(zszmid)) continue;
            List<DynamicObject> zmRules = ruleGroup.getOrDefault(zszmid, new ArrayList<>(0));
            // The tax office is copied only when the main-data lookup succeeded and returned a
            // record; otherwise the field stays unset.
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                summary.set("taxoffice", result.getData().getLong("taxoffice.id"));
            }
            // 查询台账抵扣信息，并设置
            DynamicObject deduction = AccountServiceHelper.getDeductionObject(zmRules);
            summary.set("taxdeduction", deduction);
            long id = summary.getLong("id");
            List<Future<Object>> futures = new ArrayList<>();
            //征期取台账的起止日期
            engineModel.setStartDate(DateUtils.format(summary.getDate("startdate")));
            engineModel.setEndDate(DateUtils.format(summary.getDate("enddate")));
            for (Long orgid : orgList) {
                futures.addAll(calSummaryAccountByOrg(engineModel, id, orgid, zmRules));
            }
            // The task results for this summary are gathered here, before its totals are computed
            // from them.
            List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);
            summaryAccountingListSum.addAll(summaryAccountingList);
            //计算台账子表 计税金额合计
            BigDecimal totalTaxableitem = TaxAccountService.calcSumAmountByGroup(summaryAccountingList);
            // The total covers only this summary's detail rows and is passed with the summary to
            // calculateAmounts.
            TaxAccountService.calculateAmounts(summary, totalTaxableitem);
            summaryList.add(summary);
        }
        // Success is judged over all summaries together: one summary with detail rows is enough to
        // save everything, even if another produced none.
        if (summaryAccountingListSum.size() > 0) { //  取数成功 才保存。
            // Detail rows are saved before summaries, both inside the transaction opened in
            // execute.
            SaveServiceHelper.save(summaryAccountingListSum.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
            logger.info("结束执行城镇垃圾处理费台账引擎，耗时：" + (System.currentTimeMillis() - start));
        }else {
            engineModel.getCustom().put("excutesuccess", false);
            String msg = ResManager.loadKDString("取数失败，税种卡片配置的子目与取数规则的子目不一致。","CzljclfAutoCollectEngine_2","taxc-totf",new Object[0]);
            engineModel.getCustom().put("excutemsg", msg);
            return false;
        }
        return true;
    }

    /**
     * 按组织取数规则
     */

    private static List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long summaryid,
                                                               Long orgid, List<DynamicObject> zmRules) {
        // One task per rule, so a sub-item with three rules yields three futures for this
        // organization; each task gets the rule's entryentity rows, the summary id as a string
        // serial number, the detail entity to fill and the QTSR category.
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : zmRules) {
            RuleSettingTask ruleSettingTask =
                    new RuleSettingTask(orgid, engineModel, rule, rule.getDynamicObjectCollection("entryentity"),
                            String.valueOf(summaryid), TOTF_CZLJCLF_DETAIL, BaseTaxCategory.QTSR);
            // Nothing waits on the futures here; ruleCalculate collects them.
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }

        return futures;
    }

    /**
     * Summaries are matched on org, startdate/enddate and sub-item, while detail and adjustment
     * rows are matched on org, skssqq/skssqz with the same dates, and the serial numbers of those
     * summaries.
     */
    public static void deleteExistData(Long orgId, Date startDate, Date endDate, Object zszm) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate)
                .and(new QFilter("skssqz", "=", endDate));
        // A null sub-item is replaced by 0 so the filter always has a value to compare against.
        QFilter zszmFilter = new QFilter("zszm", "=", zszm == null ? Long.valueOf(0L) : zszm);
        // Detail and adjustment rows carry the id of their summary as serial number, so only the
        // rows of the summaries deleted here go with them.
        List<String> serialnos = QueryServiceHelper.query(TOTF_JSXZSYXSF_ACCOUNT, "id", new QFilter[] {orgFilter, dateFilter, zszmFilter})
                .stream().map(e -> e.getString("id")).collect(Collectors.toList());

        // The serial numbers were read before this delete because afterwards the summaries they
        // come from no longer exist.
        DeleteServiceHelper.delete(TOTF_JSXZSYXSF_ACCOUNT,new QFilter[] {orgFilter, dateFilter,  zszmFilter});
        DeleteServiceHelper.delete(TOTF_CZLJCLF_DETAIL,new QFilter[] {orgFilter, skssqqzFilter, new QFilter("taxaccountserialno", "in", serialnos)});
        DeleteServiceHelper.delete(TOTF_CZLJCLF_ADJUST,new QFilter[] {orgFilter, skssqqzFilter, new QFilter("serialno", "in", serialnos)});
    }

    /**
     * 取数规则基于组织获取
     * 有两种规则。一种是组织独有的,第二种是共享来的。
     * 查询条件 规则状态 启用 判断按 rulepurpose like nssb。 规则用途包括纳税申报 过滤这种类型
     */
    private static DynamicObject[] fetchRuleids(Long orgid) {
        // Rules come from two sources: rules shared to this organization through a share plan
        // whose org entries name it, and private rules the organization owns.
        List<QFilter> orgQfilters = Lists.newArrayList(new QFilter("orgentity.org", "=", orgid));

        DynamicObjectCollection sharingRules = QueryServiceHelper.query(
                "totf_shareplan",
                "ruleentity.rule as ruleid, ruleentity.rule.group as groupid",
                orgQfilters.toArray(new QFilter[0])
        );

        List<Long> sharingPlanRuleIdList = sharingRules.stream()
                .map(e -> e.getLong("ruleid"))
                .collect(Collectors.toList());

        QFilter orgFilter = new QFilter("org", "=", orgid);   // 组织独有
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");   // 私有规则
        QFilter enableFilter = new QFilter("enable", "=", "1");  // 启用
        QFilter ruleIdFilter = new QFilter("id", "in", sharingPlanRuleIdList);  // 共享给当前组织的规则
        QFilter rulePurposeFilter = new QFilter("rulepurpose", "like", "%nssb%");  // 取数规则用途是纳税申报的 才取来用。


        // Reads as: enabled and purpose containing nssb, and either shared to the org or owned by
        // it as a private rule.
        QFilter qFilter =  enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));

        // Only ids are needed here; the complete rules, with their entryentity rows and zszm
        // reference, are loaded next.
        DynamicObjectCollection ruleCollection = QueryServiceHelper.query(
                TOTF_RULE_CZLJCLF,
                "id,name",
                new QFilter[]{qFilter}
        );

        return BusinessDataServiceHelper.load(
                ruleCollection.stream()
                        .map(e -> e.getLong("id"))
                        .toArray(),
                EntityMetadataCache.getDataEntityType(TOTF_RULE_CZLJCLF)
        );
    }


    /**
     * @Description 构建台账对象
     */
    private static List<DynamicObject> getSummaryObject(Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel){
        // Returns one summary per entry of the custom entitys collection, or exactly one built
        // from the custom payperiod, zspm and zszm values and the given dates when no collection
        // is present.
        List<DynamicObject> summarys = new ArrayList<>(16);
        DynamicObjectCollection entitys = (DynamicObjectCollection) engineModel.getCustom().get("entitys");
        if (entitys != null) {
            for (DynamicObject entity : entitys) {
                DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TOTF_JSXZSYXSF_ACCOUNT);
                summary.set("payperiod", entity.get("payperiod"));
                summary.set("zspm", entity.get("zspm.id"));
                summary.set("zszm", entity.get("zszm.id"));
                // Each entry's own dates are used, not the model's, matching how execute deleted
                // data per entry.
                setField(rootOrgId,entity.getDate("startdate"),entity.getDate("enddate"),summary);
                summarys.add(summary);
            }
        } else {
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TOTF_JSXZSYXSF_ACCOUNT);
            summary.set("payperiod", engineModel.getCustom().get("payperiod"));

            summary.set("zspm", engineModel.getCustom().get("zspm"));
            summary.set("zszm", engineModel.getCustom().get("zszm"));
            setField(rootOrgId,startDate,endDate,summary);
            summarys.add(summary);
        }
        return summarys;

    }

    /**
     * Fills the fields common to every summary: fixed fee code and localized name, a new id, owner
     * org, period, status A and source autofetch. The bill number comes last because the code rule
     * is given the already filled summary.
     */
    private static void setField(Long rootOrgId, Date startDate, Date endDate , DynamicObject summary) {
        summary.set("zsxmname", "czljclf");
        summary.set("zsxm", ResManager.loadKDString("建设行政事业性收费收入","CzljclfAutoCollectEngine_0","taxc-totf",new Object[0]));
        // The id is drawn now rather than on save so tasks can refer to this summary through its
        // serial number.
        long id = DBUtils.getLongId(TOTF_JSXZSYXSF_ACCOUNT);
        summary.set("id", id);
        summary.set("org", rootOrgId);
        summary.set("startdate", startDate);
        summary.set("enddate", endDate);
        summary.set("billstatus", "A");
        summary.set("sourcedata", "autofetch");
        String billno = CodeRuleServiceHelper.getNumber(TOTF_JSXZSYXSF_ACCOUNT, summary, rootOrgId.toString());
        summary.set("billno", billno);
    }


}
