/*
 * Regenerates the automatically fetched ledger records of totf_otherincome_account for one
 * organisation and period. execute runs everything in one transaction: deleteExistData first
 * removes earlier autofetch ledgers with their detail and adjustment rows, unless a linked
 * declaration blocks it. fetchRuleids then loads the matching rules. An AccountService chosen by
 * dimension type fills two lists, which are saved. Failures are reported by putting
 * excutesuccess=false and an excutemsg text into the model's custom map and rolling back.
 * getAccountingList fans rule tasks out to a thread pool, and getSummaryObject with setField
 * builds new ledger objects.
 */
package kd.taxc.totf.business.engine.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.account.service.AccountServiceFactory;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;
import kd.taxc.totf.business.engine.task.RuleSettingTask;
import kd.taxc.totf.common.enums.AccountGenerateEnum;

/**
 * 工会经费台账取数引擎：未配置取数规则或未生成台账时直接返回失败
 */
public class GhjfAutoCollectEngine {


    private static Log logger = LogFactory.getLog(GhjfAutoCollectEngine.class);

    private static final String TOTF_RULE_GHJF = "totf_rule_ghjf";
    private static final String TOTF_OTHERINCOME_ACCOUNT = "totf_otherincome_account";
    private static final String TOTF_GHJF_DETAIL = "totf_ghjf_detail";
    private static final String TOTF_GHJF_ADJUST = "totf_ghjf_adjust";
    /**
     * Maps a zspm id to the tax category id passed to ProvisionDimensionHelper. An id not in this
     * map yields null as the category.
     */
    private static final  Map<Long,Long> ZSPM_TAXCATEGORY_MAP= new HashMap<Long,Long>(){{
        put(ZspmConstant.ID_GHJH_ZPSM, BaseTaxCategory.GHJF);
        put(ZspmConstant.ID_GHCBJ_ZPSM, BaseTaxCategory.GHCBJ);
    }};

    /**
     * Returns true only when ledger rows were saved. On a handled failure it returns false with
     * excutesuccess and excutemsg set in the custom map. Any thrown Throwable is rethrown wrapped
     * in RuntimeException after rollback.
     */
    public boolean execute(EngineModel engineModel) {
        // 纳税组织
        Long rootOrgId = Long.valueOf(engineModel.getOrgId());

        // 申报期间
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());

        // Only the root organisation is computed; it is the sole element of the list handed to the
        // rule and account services.
        List<Long> orgList = Collections.singletonList(rootOrgId);

        // The deletion and the later saves share this transaction, so a rollback also restores
        // ledgers deleted before a failed regeneration.
        try (TXHandle h = TX.required()) {
            try {
                List<String> delFailNo;
                Object entityObject = engineModel.getCustom().get("entity");
                // When a single entity is supplied, its own startdate and enddate choose the rows
                // to delete, while the calculation below still uses the model's start and end
                // dates.
                if (entityObject != null) {
                    DynamicObject entity = (DynamicObject) entityObject;
                    Date startdate = entity.getDate("startdate");
                    Date enddate = entity.getDate("enddate");
                    delFailNo = deleteExistData(rootOrgId, startdate, enddate, entity.get("zspm.id"),entity.get("zszm.id"));
                } else {
                    Object zspm = engineModel.getCustom().get("zspm");
                    Object zszm = engineModel.getCustom().get("zszm");
                    delFailNo = deleteExistData(rootOrgId, startDate, endDate, zspm,zszm);
                }

                // deleteExistData deletes nothing if any bill is blocked, so returning here leaves
                // the old data intact. Only the first blocked bill number is shown in the message.
                if (!delFailNo.isEmpty()) {
                    engineModel.getCustom().put("excutesuccess", false);

                    String msg = String.format(
                            ResManager.loadKDString("单据编号：%1$s台账生成申报表已提交审核，不允许重新取数。",
                                    "GhjfAutoCollectEngine_1", "taxc-totf",
                                    new Object[0]),
                            delFailNo.get(0));
                    engineModel.getCustom().put("excutemsg", msg);
                    return false;
                }

                boolean result = runEngine(rootOrgId, orgList, startDate, endDate, engineModel);
                if (!result) {
                    // A false result means nothing was saved, so the rollback undoes the deletion
                    // done above in this transaction.
                    h.markRollback();
                }
                return result;

            } catch (Throwable e) {
                // Marks rollback before rethrowing so no partial delete or save is committed.
                h.markRollback();
                logger.error(e);
                throw new RuntimeException(e);
            }
        }
    }

    private boolean runEngine(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel) throws Exception {
        return ruleCalculate(rootOrgId, orgList, startDate, endDate, engineModel);
    }


    /**
     * 按取数规则计算并保存台账
     */
    private boolean ruleCalculate(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, EngineModel engineModel) throws Exception {
        logger.info("开始执行工会经费台账引擎");
        long start = System.currentTimeMillis();
        // 汇总表集合
        List<DynamicObject> summaryList = new ArrayList<>(16);
        // 台账集合
        List<DynamicObject> summaryAccountingListSum = new ArrayList<>();
        // 获取工会经费规则
        DynamicObject[] rules = fetchRuleids(orgList.get(0), engineModel);

        // No enabled rule matched the organisation and item, so the run fails before any
        // calculation.
        if (rules.length == 0) {
            engineModel.getCustom().put("excutesuccess", false);
            String msg = ResManager.loadKDString("取数失败，请在”基础设置“中配置对应取数规则。", "CzljclfAutoCollectEngine_1", "taxc-totf",
                    new Object[0]);
            engineModel.getCustom().put("excutemsg", msg);
            return false;
        }
        // The item id picks the tax category, and together with organisation and period that
        // category selects the ledger generation dimension.
        long zspmId = getZspmIdForEntity(engineModel);
        AccountGenerateEnum generateEnum= ProvisionDimensionHelper.getDimensionType(String.valueOf(rootOrgId)
                ,ZSPM_TAXCATEGORY_MAP.get(zspmId), DateUtils.stringToDate2(engineModel.getStartDate())
                ,DateUtils.stringToDate2(engineModel.getEndDate()));
        AccountService otherIncomeService= AccountServiceFactory.getService(generateEnum);
        // With no service for the dimension, both lists stay empty and the method reaches the
        // failure branch below.
        if(otherIncomeService!=null) {
            otherIncomeService.calculateTaxAccount(rootOrgId, orgList, startDate, endDate, Arrays.asList(rules), summaryList, summaryAccountingListSum, engineModel,null);
        }
        // Success depends only on the ledger list being non-empty; the summary list is saved with
        // it even when it holds no rows.
        if (!summaryAccountingListSum.isEmpty()) {
            SaveServiceHelper.save(summaryAccountingListSum.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
            logger.info("结束执行工会经费台账引擎，耗时："
                    + (System.currentTimeMillis() - start));
            return true;
        }

        // Reached when rules exist but the service produced no ledger rows.
        engineModel.getCustom().put("excutesuccess", false);
        String msg = ResManager.loadKDString("取数失败，税种卡片配置的子目与取数规则的子目不一致。", "CzljclfAutoCollectEngine_2", "taxc-totf",
                new Object[0]);
        engineModel.getCustom().put("excutemsg", msg);
        return false;
    }

    /**
     * Checks entitys first, then entity, then the plain zspm value. For example, entitys holding
     * items with zspm ids 11 and 12 returns 11. An empty collection returns 0. The plain zspm
     * value must be a numeric String or the cast or parse fails.
     */
    private Long getZspmIdForEntity(EngineModel engineModel) {

        Object entitys = engineModel.getCustom().get("entitys");

        if (entitys != null) {
            DynamicObjectCollection entityColl = (DynamicObjectCollection) entitys;
            List<Long> zspmIds = entityColl.stream().map(entry -> (entry.getLong("zspm.id"))).collect(Collectors.toList());
            return zspmIds.isEmpty() ? 0L : zspmIds.get(0);
        } else {
            DynamicObject entity = (DynamicObject) engineModel.getCustom().get("entity");
            if (entity != null) {
                return entity.getLong("zspm.id");
            } else {
                String zspm = (String) engineModel.getCustom().get("zspm");
                return Long.valueOf(zspm);
            }
        }
    }


     //生成台账
    public List<DynamicObject> getAccountingList(List<Long> orgList, EngineModel engineModel, List<DynamicObject> zmRules,
                                                 long id) throws Exception {
        // Submits one RuleSettingTask per organisation and rule, then blocks in
        // EngineTask.getFutureList to gather results. For example, two organisations and three
        // rules give six submissions.
        List<Future<Object>> futures = new ArrayList<>();
        // 根据获取的所有税务机构信息循环计算金额
        for (Long orgid : orgList) {
            // 循环传入规则，匹配相应计算金额
            // 计算各直属部门金额
            futures.addAll(calSummaryAccountByOrg(engineModel, id, orgid, zmRules));
        }
        List<DynamicObject> summaryAccountingList = EngineTask.getFutureList(futures);
        return summaryAccountingList;
    }

    /**
     * Each task gets the rule, its entryentity rows, the id as a string, the detail entity name
     * and the QTSR category. The futures are returned unwaited, so the caller decides when to
     * collect.
     */
    private List<Future<Object>> calSummaryAccountByOrg(EngineModel engineModel, long id, Long orgid,
                                                        List<DynamicObject> zmRules) {

        List<Future<Object>> futures = new ArrayList<>();
        // 循环传入规则，匹配相应计算金额
        for (DynamicObject rule : zmRules) {


            // 生成计算任务
            RuleSettingTask ruleSettingTask = new RuleSettingTask(orgid, engineModel, rule, rule.getDynamicObjectCollection("entryentity"),
                    String.valueOf(id), TOTF_GHJF_DETAIL, BaseTaxCategory.QTSR);
            // 获取执行结果
            futures.addAll(ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask));
        }

        return futures;
    }

    /**
     * 删除已生成数据
     */
    public List<String> deleteExistData(Long orgId, Date startDate, Date endDate, Object zspm,Object zszm) {
        // An empty result means either nothing matched or every match was deleted. A non-empty one
        // lists bill numbers that stopped the deletion.
        List<String> delSerialnos = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter dateFilter = new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, endDate));
        QFilter sFilter = new QFilter("sourcedata", QCP.equals, "autofetch");
        // Null becomes 0, a Long is kept, and anything else is parsed from its text. For example,
        // the String "123" gives 123L, and non-numeric text throws NumberFormatException.
        QFilter zspmFilter = new QFilter("zspm", QCP.equals, zspm == null ? 0L : (zspm instanceof Long ? (Long) zspm : Long.parseLong(zspm.toString())));
        QFilter zszmFilter = new QFilter("zszm", QCP.equals, zszm == null ? 0L : (zszm instanceof Long ? (Long) zszm : Long.parseLong(zszm.toString())));
        // billstatus is read through sbbid, so it is the linked declaration's status, not the
        // ledger's own.
        DynamicObjectCollection collection = QueryServiceHelper.query(TOTF_OTHERINCOME_ACCOUNT, "id,billno,sbbid.billstatus as billstatus",
                new QFilter[]{orgFilter, dateFilter, zspmFilter,zszmFilter, sFilter});
        if (!collection.isEmpty()) {
            for (DynamicObject account : collection) {
                // 申报表状态为C或B时不允许删除

                    if ("C".equals(account.getString("billstatus")) || "B".equals(account.getString("billstatus"))) {
                        delSerialnos.add(account.getString("billno"));
                    }

            }
            // All or nothing: if even one ledger is blocked, none of the matched ledgers are
            // deleted.
            if (delSerialnos.isEmpty()) {
                List<Long> accountIds = collection.stream().map(entry -> entry.getLong("id")).collect(Collectors.toList());
                QFilter idQfilter = new QFilter("id", QCP.in, accountIds);
                DeleteServiceHelper.delete(TOTF_OTHERINCOME_ACCOUNT, new QFilter[]{idQfilter});
                //删除台账对应的明细及调整数据
                List<String> accountIdsStrList = accountIds.stream().map(id -> id.toString()).collect(Collectors.toList());
                QFilter accountSerialnoFilter = new QFilter("taxaccountserialno", QCP.in, accountIdsStrList);
                DeleteServiceHelper.delete(TOTF_GHJF_DETAIL, new QFilter[]{accountSerialnoFilter});
                QFilter serialnoFilter = new QFilter("serialno", QCP.in, accountIdsStrList);
                DeleteServiceHelper.delete(TOTF_GHJF_ADJUST, new QFilter[]{serialnoFilter});
            }
        }
        return delSerialnos;
    }

    /**
     * 根据组织和共享方案获取规则
     */
    private DynamicObject[] fetchRuleids(Long orgid, EngineModel engineModel) {
        // 根据组织在共享方案中获取共享的规则id
        List<QFilter> orgQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.equals, orgid));
        // Collects rules shared to this organisation through any share plan whose org entry
        // matches.
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("totf_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", orgQfilters.toArray(new QFilter[0]));
        List<Long> sharingPlanRuleIdList = sharingRules.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());

        // 根据条件获取基础设置页面的规则id
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter ruletypeFilter = new QFilter("ruletype", QCP.equals, "private");// 此条件用于过滤出非共享的规则
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter ruleIdFilter = new QFilter("id", QCP.in, sharingPlanRuleIdList);
        QFilter rulePurposeFilter = new QFilter("rulepurpose", QCP.like, "%nssb%");
        // A rule qualifies if it is enabled, its purpose contains nssb, and it is either shared to
        // the organisation or private and owned by it.
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and((ruleIdFilter.or(orgFilter.and(ruletypeFilter))));

        // With entitys, rules for any listed item match and zszm is not filtered. With a single
        // entity, both item and zszm must match, with a null zszm compared as 0. With neither, no
        // item filter is added.
        Object entitys = engineModel.getCustom().get("entitys");
        if (entitys != null) {
            DynamicObjectCollection entityColl = (DynamicObjectCollection) entitys;
            List<Object> zspms = entityColl.stream().map(entry -> (entry.get("zspm.id"))).collect(Collectors.toList());
            QFilter zspmFilter = new QFilter("collectionitem", QCP.in, zspms);
            qFilter = qFilter.and(zspmFilter);
        } else if (engineModel.getCustom().get("entity") != null) {
            DynamicObject entity = (DynamicObject) engineModel.getCustom().get("entity");
            QFilter zspmFilter = new QFilter("collectionitem", QCP.equals, entity.get("zspm.id"));
            QFilter zszmFilter= new QFilter("zszm", QCP.equals, entity.get("zszm.id") == null ? 0L : entity.get("zszm.id"));
            qFilter = qFilter.and(zspmFilter).and(zszmFilter);
        }

        DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TOTF_RULE_GHJF, "id,name", new QFilter[]{qFilter});
        // The query only finds ids. Full objects are loaded so callers can read nested collections
        // such as entryentity.
        return BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(TOTF_RULE_GHJF));
    }


    /**
     * Builds one new unsaved ledger per row of entitys, each with that row's own dates. Otherwise
     * it builds a single ledger from entity or from plain custom values, using the given dates.
     */
    private List<DynamicObject> getSummaryObject(Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel) {
        List<DynamicObject> summarys = new ArrayList<>(16);
        DynamicObjectCollection entitys = (DynamicObjectCollection) engineModel.getCustom().get("entitys");
        if (entitys != null) {
            for (DynamicObject entity : entitys) {
                DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TOTF_OTHERINCOME_ACCOUNT);
                // 所属期间
                summary.set("payperiod", entity.get("payperiod"));
                // 征收品目
                summary.set("zspm", entity.get("zspm.id"));
                summary.set("zszm", entity.get("zszm.id"));
                setField(rootOrgId, entity.getDate("startdate"), entity.getDate("enddate"), summary);
                summarys.add(summary);
            }
        } else {
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TOTF_OTHERINCOME_ACCOUNT);
            if (engineModel.getCustom().get("entity") != null) {
                DynamicObject entity = (DynamicObject) engineModel.getCustom().get("entity");
                // 所属期间
                summary.set("payperiod", entity.get("payperiod"));
                // 征收品目
                summary.set("zspm", entity.get("zspm.id"));
                summary.set("zszm", entity.get("zszm.id"));
            } else {
                // 所属期间
                summary.set("payperiod", engineModel.getCustom().get("payperiod"));
                // 征收品目
                summary.set("zspm", engineModel.getCustom().get("zspm"));
                summary.set("zszm", engineModel.getCustom().get("zszm"));
            }
            setField(rootOrgId, startDate, endDate, summary);
            summarys.add(summary);
        }
        return summarys;
    }

    private void setField(Long rootOrgId, Date startDate, Date endDate, DynamicObject summary) {
        // The id is drawn up front, so it is known before the object is saved.
        long id = DBUtils.getLongId(TOTF_OTHERINCOME_ACCOUNT);
        ZspmEnum zspm = ZspmEnum.valueOfZspmId(summary.getLong("zspm"));
        // For example, an item resolving to ZspmEnum.GHJH stores "ghjf", GHCBJ stores "ghcbj", and
        // any other item stores an empty string.
        summary.set("zspmname", zspm == ZspmEnum.GHJH ? "ghjf" : zspm == ZspmEnum.GHCBJ ? "ghcbj" : "");
        summary.set("zsxm", ResManager.loadKDString("其他收入", "GhjfAutoCollectEngine_0", "taxc-totf", new Object[0]));
        summary.set("id", id);
        // 纳税组织
        summary.set("org", rootOrgId);
        // 计税起始时间
        summary.set("startdate", startDate);
        // 计税结束时间
        summary.set("enddate", endDate);
        // 单据状态
        summary.set("billstatus", "A");
        // deleteExistData filters on this marker, so a later run removes only generated ledgers.
        summary.set("sourcedata", "autofetch");

        // Runs after all the fields above are set, because the number is generated from this
        // object and the organisation id.
        String billno = CodeRuleServiceHelper.getNumber(TOTF_OTHERINCOME_ACCOUNT, summary, rootOrgId.toString());
        summary.set("billno", billno);
    }
}
