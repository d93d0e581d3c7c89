/*
 * Rebuilds one organisation's soil and water ledger for a tax period and collection item, and
 * returns the period total. execute first deletes the period's existing detail, adjustment and
 * edit rows. runEngine then loads the matching enabled rules and submits one RuleSettingTask per
 * rule to the shared thread pool. It saves the objects the tasks return and sums them with
 * WaterFundHelper into an "amount" entry, next to an "isrule" flag. Both steps run in one new
 * transaction, so a failure in the rule loading, the calculation or the save also undoes the
 * deletion.
 */
package kd.taxc.totf.business.engine.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RequestResult;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;

public class WaterSoilCompensationEngine {
    /**
     * Rule entity; fetchRuleids queries it first for ids and then loads full rules from it.
     */
    private static final String TOTF_RULE_STBCBCF = "totf_rule_stbcbcf";
    /**
     * Detail entity that each task is told to fill and that deleteExistData clears by serial
     * number.
     */
    private static final String TOTF_STBCBCF_DETAIL = "totf_stbcbcf_detail";
    private static final String TOTF_DETAIL_ADJUST = "totf_adjust_detail";
    private static final String TOTF_DETAIL_EDIT = "totf_detail_edit";
    private static final String TAXTYPE_STBCBCF = "stbcbcf";

    /**
     * The custom values "zspm" and "zszm" are cast to Long and "itemnumber" to String, so the
     * caller must put those types in the EngineModel's custom map; zszm may be absent.
     */
    public static RequestResult execute(EngineModel engineModel) {
        Long rootOrgId = Long.valueOf(engineModel.getOrgId());
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        Long zspm = (Long) engineModel.getCustom().get("zspm");
        Long zszm = (Long) engineModel.getCustom().get("zszm");
        String itemnumber = (String) engineModel.getCustom().get("itemnumber");
        //顺序  删除、计算
        try (TXHandle h = TX.requiresNew()) {
            try {
                //删除本期的数据
                deleteExistData(rootOrgId, startDate, endDate,zspm,zszm,itemnumber);
                return runEngine(rootOrgId, zspm,zszm,engineModel);
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    private static RequestResult runEngine(Long rootOrgId, Long zspm,Long zszm, EngineModel engineModel) throws Exception {
        //用来存储返回结果
        Map<String, Object> resultMap = new HashMap<>(8);
        DynamicObject[] rules = fetchRuleids(rootOrgId, zspm,zszm);
        // Must be built the same way as in deleteExistData, since rows are deleted by this serial
        // number; for org 100, zspm 7 and zszm 3 it is "10073", and with no zszm it is "1007".
        String serialno = String.valueOf(rootOrgId) + zspm;
        if (zszm!=null) serialno = serialno + zszm;
        //如果台账规则等于0，直接返回
        if (rules.length == 0) {
            resultMap.put("amount", BigDecimal.ZERO);
            resultMap.put("isrule", Boolean.FALSE);
            return RequestResult.success(resultMap);
        }

        //计算当前组织台账
        List<Future<Object>> futures = new ArrayList<>(calSummaryAccountByOrg(engineModel, serialno, rootOrgId, rules));
        //获取结果。保存
        List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);
        // All task results are saved in one call inside the transaction opened by execute, before
        // the total is computed from the same list.
        SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));

        resultMap.put("amount", WaterFundHelper.calcSumAmountByGroup(summaryAccountingList));
        //有台账规则
        resultMap.put("isrule", Boolean.TRUE);
        return RequestResult.success(resultMap);
    }

    /**
     * Builds one task per rule, in the order of the rules. Each task gets the rule's "entryentity"
     * rows, the serial number as its id, the detail entity name and the STBCBCF base tax id. Every
     * future the pool returns for a task is kept.
     */
    private static Collection<? extends Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, String id, Long orgid, DynamicObject[] rules) {
        //调用传入组织的规则，计算台账
        //依次调用规则，多线程执行
        List<Future<Object>> futures = new ArrayList<>();
        for (DynamicObject rule : rules) {
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule, rule.getDynamicObjectCollection("entryentity"), id, TOTF_STBCBCF_DETAIL,DeclareTaxType.STBCBCF.getBaseTaxId());
            //多线程计算
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }
        return futures;
    }

    /**
     * Selects enabled rules whose purpose contains "nssb" and that are either shared to the org
     * through totf_shareplan or private rules owned by the org. They must also match the
     * collection item zspm and the zszm, which is 0 when no zszm is given.
     */
    private static DynamicObject[] fetchRuleids(Long orgid, Long zspm,Long zszm) {
        //当前组织下启用的私有台账规则或规则共享
        List<QFilter> orgQfilters = Lists.newArrayList(new QFilter("orgentity.org", "=", orgid));
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("totf_shareplan",
                "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", orgQfilters.toArray(new QFilter[]{}));
        // Ids of every rule listed in a share plan whose org entries include this org.
        List<Long> sharingPlanRuleIdList = sharingRules.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());

        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter collectionitemFilter = new QFilter("collectionitem", "=", zspm);
        if (zszm!=null) collectionitemFilter.and(new QFilter("zszm", "=", zszm));
        else collectionitemFilter.and(new QFilter("zszm", "=", 0L));
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "private");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter ruleIdFilter = new QFilter("id", "in", sharingPlanRuleIdList);

        QFilter rulePurposeFilter = new QFilter("rulepurpose", "like", "%nssb%");

        // Reads as enabled AND purpose AND (shared id OR (own org AND private)); the collection
        // item condition is passed as a second filter and applies on top.
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));

        DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_RULE_STBCBCF, "id,name", new QFilter[]{qFilter, collectionitemFilter});
        // Only ids come from the query; the full rules are loaded here so their "entryentity" rows
        // are available to the tasks.
        return BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(TOTF_RULE_STBCBCF));
    }

    /**
     * Clears detail rows by org, exact period and serial number. It clears adjustment and edit
     * rows by org, exact period and item number. The item number matches either as given or with a
     * trailing underscore; for "A1" both "A1" and "A1_" rows go.
     */
    public static void deleteExistData(Long orgId, Date startDate, Date endDate, Long zspm, Long zszm, String itemnumber) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Both period bounds must match exactly, so rows of other or overlapping periods are kept.
        QFilter skssqqzFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        QFilter itemnumberFilter = new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber","=",itemnumber + "_"));
        String serialno = String.valueOf(orgId) + zspm;
        if (zszm!=null) serialno = serialno + zszm;
        QFilter taxaccountserialnoFilter = new QFilter("taxaccountserialno", "=", serialno);
        DeleteServiceHelper.delete(TOTF_STBCBCF_DETAIL, new QFilter[]{orgFilter, skssqqzFilter, taxaccountserialnoFilter});
        DeleteServiceHelper.delete(TOTF_DETAIL_ADJUST, new QFilter[]{orgFilter, skssqqzFilter, itemnumberFilter});
        DeleteServiceHelper.delete(TOTF_DETAIL_EDIT, new QFilter[]{orgFilter, skssqqzFilter, itemnumberFilter});
    }
}
