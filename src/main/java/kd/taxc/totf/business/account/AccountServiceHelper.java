/*
 * Static helpers for the tax ledger ("taxc" / "totf") module. They query ledger, adjustment and
 * rule entities through QueryServiceHelper, build new ledger headers and detail rows for the
 * auto-fetch engine, and flatten saved ledger rows into maps keyed by property name. Detail rows
 * come from getDimensionFetchData, whose DataSet is then passed to createAccountDetail. Callers
 * group these rows per key with populateMapIfNeeded and addToMapList. The header builders share
 * setField, which needs zspm set beforehand because it derives zspmname from it and then draws a
 * bill number from the code rule. No mutable state is kept, apart from a single
 * FinanceSourceService instance shared by every caller.
 */
package kd.taxc.totf.business.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.declare.TaxAccountService;

/**
 * Stateless utility class; every member is static and each query runs against the entity named in
 * its call.
 */
public class AccountServiceHelper {
    private static final Log logger = LogFactory.getLog(AccountServiceHelper.class);

    public static final long DWFHF_ZSPM = 1494965873226779650L;
    /**
     * One shared service instance used by getDimensionFetchData for every dimension fetch; the
     * helper holds no other state.
     */
    private final static FinanceSourceService financeSourceService = new FinanceSourceService();

    /**
     * 查询应税抵扣项台账
     *
     * @param kpfnsrsbh
     * @param itemname
     * @param vouchertype
     * @param vouchernumber
     * @param orgId
     * @return
     */
    public static DynamicObjectCollection queryTaxableDeductItemAccount(String kpfnsrsbh, String itemname, String vouchertype, String vouchernumber, Long orgId) {
        // All five filters are passed together, so a row must match every value; the query returns
        // only id and the period bounds, which callers can use to check for overlapping periods.
        QFilter kpfnsrsbhFilter = new QFilter("kpfnsrsbh", QCP.equals, kpfnsrsbh);
        QFilter itemnameFilter = new QFilter("itemname", QCP.equals, itemname);
        QFilter vouchertypeFilter = new QFilter("vouchertype", QCP.equals, vouchertype);
        QFilter vouchernumberFilter = new QFilter("vouchernumber", QCP.equals, vouchernumber);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("totf_taxable_deduct_item", "id,startdate,enddate", new QFilter[]{kpfnsrsbhFilter, itemnameFilter, vouchertypeFilter, vouchernumberFilter, orgFilter});
        return objectCollection;
    }


    /**
     * 查询减收政策减免税额台账
     *
     * @param orgId
     * @param taxofficeId
     * @param zspmNumber
     * @param zszmIds
     * @return
     */
    public static DynamicObjectCollection queryJsxzsyxsfAccount(Long orgId, Long taxofficeId, String zspmNumber, List<Long> zszmIds) {
        // Org, tax office and the item number are always required. The zszm condition is attached
        // only when ids are given, so an empty list matches every zszm under the item.
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter taxofficeFilter = new QFilter("taxoffice", QCP.equals, taxofficeId);
        QFilter zspmFilter = new QFilter("zspm.number", QCP.equals, zspmNumber);
        // zszmIds must be non-null, because size() is called on it directly.
        if (zszmIds.size() > 0) {
            QFilter zszmFilter = new QFilter("zszm", QCP.in, zszmIds);
            zspmFilter.and(zszmFilter);
        }
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("totf_jsxzsyxsf_account", "id,zszm,startdate,enddate", new QFilter[]{orgFilter, taxofficeFilter, zspmFilter});
        return objectCollection;
    }

    /**
     * 查询残疾人就业保障金台账
     *
     * @param orgId
     * @param taxofficeId
     * @param zspmId
     * @return
     */
    public static DynamicObjectCollection queryEmploymentFund(Long orgId, Long taxofficeId, Long zspmId) {
        // Unlike queryJsxzsyxsfAccount, the item here is matched by its id, not by number, and no
        // zszm narrowing is applied.
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter taxofficeFilter = new QFilter("taxoffice", QCP.equals, taxofficeId);
        QFilter zspmFilter = new QFilter("zspm", QCP.equals, zspmId);
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("totf_employment_fund", "id,startdate,enddate", new QFilter[]{orgFilter, taxofficeFilter, zspmFilter});
        return objectCollection;
    }

    /**
     * 获取残障人就业保障金台账明细
     */
    public static Map<String, Object> getCjrjybzjAccountDetailBySbbId(Long sbbId) {
        // Returns an empty map when no row qualifies, so callers must check for missing keys
        // instead of a null result.
        Map<String, Object> data = new HashMap<>();
        DynamicObjectCollection collection = QueryServiceHelper.query("totf_employment_fund", "sbbid,startdate,enddate,taxdeduction,taxdeduction.number as taxdeductionnumber,taxdeduction.name as taxdeductionname,taxdeduction.policyname as taxdeductionpolicyname,taxdeduction.secondcode as taxdeductionsecondcode",
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)}, "enddate desc");
        // Rows arrive in enddate descending order, so this picks the latest period whose
        // taxdeduction reference is set; rows with id 0 (no deduction) are skipped.
        Optional<DynamicObject> result = collection.stream().filter(s -> s.getLong("taxdeduction") != 0).findFirst();
        if (result.isPresent()) {
            DynamicObject dynamicObject = result.get();
            DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            for (IDataEntityProperty property : properties) {
                String key = property.getName();
                // Timestamp properties become formatted strings through DateUtils.format. Unlike
                // dealMap, a null BigDecimal is put as null here, not zero.
                if (property.getPropertyType().isAssignableFrom(Timestamp.class)) {
                    data.put(key, DateUtils.format(dynamicObject.getDate(key)));
                } else {
                    data.put(key, dynamicObject.get(key));
                }
            }
        }
        return data;
    }

    /**
     * 查询调整台账
     *
     * @param entityName
     * @param serialno
     * @param orgId
     * @param mappingid
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObjectCollection queryAdjustCollection(String entityName, String serialno,
                                                                String orgId, String mappingid,
                                                                String skssqq, String skssqz) {
        // Adjustment rows carry both the adjusted amount and the running total, so both are
        // selected for the caller.
        String selectPrope = "id,serialno,org,mappingid,skssqq,skssqz,ruleid,adjustamount,totalamount";
        List<QFilter> filters = buildQFilterList(entityName, serialno, orgId, mappingid, skssqq, skssqz);
        return QueryServiceHelper.query(entityName, selectPrope, filters.toArray(new QFilter[0]));
    }

    /**
     * Shared by queryAdjustCollection and queryAccountDetails, so both apply the same rules. Org
     * and mappingid filters are added only when their strings are non-empty; each must then parse
     * as a long, or NumberFormatException is thrown. The period filters are always added, and the
     * dates are parsed with DateUtils.stringToDate. For example, entity totf_ghjf_adjust with
     * serialno "S1" produces the filter serialno = "S1", while any other entity produces
     * taxaccountserialno = "S1".
     */
    private static List<QFilter> buildQFilterList(String entityName, String serialno,
                                                  String orgId, String mappingid,
                                                  String skssqq, String skssqz) {
        List<QFilter> filters = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
            filters.add(orgFilter);
        }

        if (EmptyCheckUtils.isNotEmpty(mappingid)) {
            QFilter mappingIdFilter = new QFilter("mappingid", QCP.equals, Long.parseLong(mappingid));
            filters.add(mappingIdFilter);
        }
        QFilter startFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(skssqq));
        filters.add(startFilter);

        QFilter endFilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(skssqz));
        filters.add(endFilter);
        // 台账调整编号字段
        QFilter serialnoFilter = new QFilter("taxaccountserialno", QCP.equals, serialno);
        // 这两类调整单的编号字段为serialno
        if ("totf_ghjf_adjust".equals(entityName) || "totf_czljclf_adjust".equals(entityName)) {
            serialnoFilter = new QFilter("serialno", QCP.equals, serialno);
        }
        filters.add(serialnoFilter);
        return filters;
    }


    /**
     * 查询台账明细
     *
     * @param entityName
     * @param serialno
     * @param orgId
     * @param mappingid
     * @param skssqq
     * @return
     */
    public static DynamicObjectCollection queryAccountDetails(String entityName, String serialno, String orgId, String mappingid, String skssqq, String skssqz) {
        // Selects the stored fetch settings (table, amount field, filter condition, type,
        // direction) with both the raw fetchamount and the converted amount, matching the fields
        // createAccountDetail writes.
        String selectProperties = "id,org,mappingtype,mappingid,taxorg,ruleid,taxaccountserialno,skssqq,skssqz,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition";
        List<QFilter> filters = buildQFilterList(entityName, serialno, orgId, mappingid, skssqq, skssqz);
        return QueryServiceHelper.query(entityName, selectProperties, filters.toArray(new QFilter[0]));
    }

    /**
     * 计算出台账下不是当前组织和映射启用状态ID的所有字段金额
     *
     * @param entityName
     * @param serialno
     * @param orgId
     * @param mappingid
     * @return
     */
    public static BigDecimal calcAccountDetailAmountsWithoutOrg(String entityName, String serialno, String orgId, String mappingid) {
        // orgId and mappingid must both be numeric strings, because they are parsed
        // unconditionally. A row is counted when its taxorg differs or its mappingid differs, so
        // only rows matching both current values are excluded.
        List<QFilter> filters = new ArrayList<>();
        // 被调整组织不是当前组织或被调整启用状态ID不是当前启用状态ID
        QFilter orgFilter = new QFilter("taxorg", QCP.not_equals, Long.parseLong(orgId)).or(new QFilter("mappingid", QCP.not_equals, Long.parseLong(mappingid)));
        filters.add(orgFilter);
        QFilter serialnoFilter = new QFilter("taxaccountserialno", QCP.equals, serialno);
        filters.add(serialnoFilter);
        // The summing, including any grouping by taxorg, mappingid and ruleid, is done by
        // TaxAccountService.calcSumAmountByGroup; this method only selects the rows.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "taxorg,mappingid,ruleid,amount", filters.toArray(new QFilter[0]));
        return TaxAccountService.calcSumAmountByGroup(dynamicObjects);
    }

    /**
     * 计算出台账下不是当前组织和映射启用状态ID的所有调整金额
     *
     * @param entityName
     * @param serialno
     * @param orgId
     * @param mappingid
     * @return
     */
    public static BigDecimal calcAdjustAmountWithoutOrg(String entityName, String serialno, String orgId, String mappingid) {
        // Same exclusion logic as calcAccountDetailAmountsWithoutOrg, but adjustment rows hold the
        // organisation in org, not taxorg, and the number in serialno.
        List<QFilter> filters = new ArrayList<>();
        // 被调整组织不是当前组织或被调整启用状态ID不是当前启用状态ID
        QFilter orgFilter = new QFilter("org", QCP.not_equals, Long.parseLong(orgId)).or(new QFilter("mappingid", QCP.not_equals, Long.parseLong(mappingid)));
        filters.add(orgFilter);
        QFilter serialnoFilter = new QFilter("serialno", QCP.equals, serialno);
        filters.add(serialnoFilter);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "adjustamount", filters.toArray(new QFilter[0]));
        // Sums the adjustamount column of the selected rows through BigDecimalUtil.
        return BigDecimalUtil.sumDynamicObjectAmount(dynamicObjects, "adjustamount");
    }

    /**
     * 获取水利基金规则：共享方案中的规则及本组织的私有规则
     *
     * @param orgList 组织列表
     * @return
     */
    public static DynamicObject[] fetchSljsjjRuleids(List<Long> orgList) {
        // First step: collect every rule listed in any share plan that contains one of the given
        // organisations.
        List<QFilter> orgQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.in, orgList));

        DynamicObjectCollection sharingRules = QueryServiceHelper.query("totf_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid", orgQfilters.toArray(new QFilter[0]));
        List<Long> sharingPlanRuleIdList = sharingRules.stream().map(e -> e.getLong("ruleid")).collect(Collectors.toList());

        // Second step: a rule qualifies when it is enabled, its rulepurpose contains "nssb", and
        // it is either one of the shared rules or a private rule owned by one of the
        // organisations.
        QFilter orgFilter = new QFilter("org", QCP.in, orgList);
        QFilter ruletypeFilter = new QFilter("ruletype", QCP.equals, "private");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter ruleIdFilter = new QFilter("id", QCP.in, sharingPlanRuleIdList);
        QFilter rulePurposeFilter = new QFilter("rulepurpose", QCP.like, "%nssb%");

        // The OR is grouped inside the AND chain, so the enable and purpose conditions apply to
        // shared and private rules alike.
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter)));
        DynamicObjectCollection ruleCollection = QueryServiceHelper.query("totf_rule_waterfund", "id,name,ruletype", new QFilter[]{qFilter});
        // The query only finds ids; the full rule objects are then loaded with their complete
        // metadata so callers can read entry rows.
        return BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("totf_rule_waterfund"));
    }

    /**
     * 获取所有已审核的共享方案
     *
     * @return
     */
    public static DynamicObjectCollection fetchSharingPlan() {
        // Only plans with status "C" are returned; each row also carries rule and organisation
        // entry columns under the aliases given here.
        String selectFields = "id, number, name, ruleentity.rule.id as ruleid, ruleentity.rule.name as rulename, orgentity.org.id as orgid, orgentity.org.name as orgname";
        List<QFilter> filters = Lists.newArrayList(new QFilter("status", QCP.equals, "C"));
        return QueryServiceHelper.query("totf_shareplan", selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 获取包含指定组织且编号不是当前方案编号的共享方案
     *
     * @param planNumber 方案编号
     * @param orgList    组织列表
     */

    public static DynamicObjectCollection fetchSharingRuleAndOrg(String planNumber, List<Long> orgList) {
        String selectFields = "number, ruleentity.rule as ruleid, orgentity.org as orgid, orgentity.org.name as orgname";
        // When planNumber is blank no number filter is added, so every plan containing the
        // organisations is returned.
        List<QFilter> orgQfilters = Lists.newArrayList(new QFilter("orgentity.org", QCP.in, orgList));
        if (StringUtils.isNotBlank(planNumber)) {
            orgQfilters.add(new QFilter("number", QCP.not_equals, planNumber));
        }
        return QueryServiceHelper.query("totf_shareplan", selectFields, orgQfilters.toArray(new QFilter[0]));
    }

    /**
     * Resolves rules in three steps. It finds share plan rows for the org whose rule entry type is
     * "whsyjsfyzsr". It keeps only those plans that also appear in totf_edit_sharingplan with
     * sharetype "whsyjsf". Finally it loads enabled "nssb" rules that are either among those
     * shared rule ids or private to the org, always narrowed to the given zszm.
     */
    public static DynamicObject[] fetchWhsyjsfRuleids(Long orgid, Object zszm) {
        QFilter q1 = new QFilter("orgentity.orgid", QCP.equals, orgid);
        QFilter q2 = new QFilter("ruleentity.type", QCP.equals, "whsyjsfyzsr");

        DynamicObjectCollection shringPlanCollection = QueryServiceHelper.query("totf_sharingplan", "id, ruleentity.ruleid as ruleid", new QFilter[]{q1.and(q2)});
        List<Long> shringPlanIdList = shringPlanCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        QFilter q3 = new QFilter("planentity.id", QCP.in, shringPlanIdList);
        QFilter q4 = new QFilter("sharetype", QCP.equals, "whsyjsf");
        DynamicObjectCollection sharingPlanCollection = QueryServiceHelper.query("totf_edit_sharingplan", "id, planentity.id as planid", new QFilter[]{q3.and(q4)});

        List<Long> sharingPlanIdList = sharingPlanCollection.stream().map(e -> e.getLong("planid")).collect(Collectors.toList());
        // Filters the first query's rows, not the second's. A rule id survives only if its plan id
        // was confirmed by the edit-sharingplan query, so a plan without a matching edit row
        // contributes no rules.
        List<Long> sharingPlanRuleIdList = shringPlanCollection.stream().filter(s -> sharingPlanIdList.contains(s.getLong("id"))).map(s -> s.getLong("ruleid")).collect(Collectors.toList());

        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter ruletypeFilter = new QFilter("ruletype", QCP.equals, "private");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter ruleIdFilter = new QFilter("id", QCP.in, sharingPlanRuleIdList);
        QFilter rulePurposeFilter = new QFilter("rulepurpose", QCP.like, "%nssb%");
        QFilter zszmfilter = new QFilter("zszm", QCP.equals, zszm);

        // Same shape as in fetchSljsjjRuleids, with an extra zszm equality applied to both the
        // shared and the private branch.
        QFilter qFilter = enableFilter.and(rulePurposeFilter).and(ruleIdFilter.or(orgFilter.and(ruletypeFilter))).and(zszmfilter);
        DynamicObjectCollection ruleCollection = QueryServiceHelper.query("totf_rule_whsyjsf", "id,name", new QFilter[]{qFilter});
        return BusinessDataServiceHelper.load(ruleCollection.stream().map(e -> e.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("totf_rule_whsyjsf"));
    }

    /**
     * 按规则设置进行维度取数
     *
     * @param orgId                 财务核算体Id
     * @param skssqq                税款所属期起
     * @param skssqz                税款所属期止
     * @param categoryId
     * @param jt                    是否计提
     * @param js                    是否计算
     * @return
     */
    public static Map<String, Object> getDimensionFetchData(DynamicObject ruleSetting, Long orgId, Date skssqq, Date skssqz, Long categoryId, Boolean jt, Boolean js) {

        // Detail entry types are named "entryentity" plus a suffix, and every field on the row
        // carries that suffix. For example, a row of type "entryentity2" reads table2,
        // conditionjson2 and amountfield2.
        String suffix = ruleSetting.getDataEntityType().getName().replace("entryentity", "");
        long dataSourceId = ruleSetting.getLong("table" + suffix + ".id");
        String conditionJson = ruleSetting.getString("conditionjson" + suffix);
        // The advanced config field exists only on some entry types, so a missing property yields
        // an empty string instead of an error.
        String advancedConfJson = ruleSetting.containsProperty("advancedconfjson" + suffix) ? ruleSetting.getString("advancedconfjson" + suffix) : "";
        // The amount field reference must be set on the row; the sub-entity name and field name
        // are both read from it.
        String amountFieldEntity = ruleSetting.getDynamicObject("amountfield" + suffix).getString("fieldsubname");
        String amountFieldNum = ruleSetting.getDynamicObject("amountfield" + suffix).getString("fieldname");

        DynamicObject table = ruleSetting.getDynamicObject("table" + suffix);
        String entryName = table != null ? table.getString("name") : "";
        String selectFieldwithid;
        // When the amount field lives in a sub-entity other than the data source table, the id and
        // amount are selected through that sub-entity. For example, entity "entry" and field "amt"
        // give "entry.id as id,entry.amt as fetchamount"; otherwise "id,amt as fetchamount". The
        // alias fetchamount is the column createAccountDetail later sums.
        if (!StringUtil.equals(entryName, amountFieldEntity)) {
            selectFieldwithid = amountFieldEntity + ".id as id," + amountFieldEntity + "." + amountFieldNum + " as fetchamount";
        } else {
            selectFieldwithid = "id," + amountFieldNum + " as fetchamount";
        }
        List<QFilter> qFilters = new ArrayList<>();
        // A blank condition adds no filter, so the fetch covers every row of the data source for
        // the period.
        if (StringUtil.isNotBlank(conditionJson)) {
            QFilter qFilter = FilterBuilderUtils.buildFilter(conditionJson, entryName);
            qFilters.add(qFilter);
        }
        // The finance source service runs the actual query by org and period; the accrual and
        // calculation flags are passed through unchanged.
        return financeSourceService.dimensionFetchData(orgId, skssqq, skssqz, dataSourceId, selectFieldwithid, qFilters, advancedConfJson, categoryId, jt, js);
    }

    /**
     * 创建单条台账明细对象
     *
     * @param entity
     * @param amountDataSet
     * @param serialNo
     * @param engineModel
     * @param skssqq
     * @param skssqz
     * @param rule
     * @param ruleSetting
     * @param dimensionplan
     * @return
     */
    public static DynamicObject createAccountDetail(String entity, DataSet amountDataSet, String serialNo, EngineModel engineModel, Date skssqq, Date skssqz, DynamicObject rule,
                                                    DynamicObject ruleSetting, Long dimensionId, String orgkey, Long dimensionplan) {
        // 获取台账实体名称中的后缀数字
        String suffix = ruleSetting.getDataEntityType().getName().replace("entryentity", "");
        // 获取维度取数中某个维度name获取的第一个值放到台账明细的核算主体字段中，如果不存核算主体，则设置成0；
        Object accountorg = 0L;
        // 台账明细“取数金额”赋值：维度取数中取到的总金额
        BigDecimal fetchamount = BigDecimal.ZERO;
        // count exists only so that the organisation is read from the first row; later rows add to
        // the total but never change accountorg.
        int count = 0;
        // A null DataSet leaves accountorg at 0 and fetchamount at zero, and a detail row is still
        // created with these defaults.
        if (amountDataSet != null) {
            while (amountDataSet.hasNext()) {
                Row row = amountDataSet.next();
                if (count == 0) {
                    accountorg = row.get(orgkey);
                }
                // Rows whose fetchamount is null are skipped, not treated as errors. For example,
                // amounts 100, null and -30 sum to 70.
                BigDecimal amount = row.getBigDecimal("fetchamount");
                if (amount != null) {
                    fetchamount = fetchamount.add(amount);
                }
                count++;
            }
            // The DataSet is fully consumed and closed here, so the caller must not read or close
            // it again.
            amountDataSet.close();
        }

        DynamicObject detailDynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
        // org and taxorg both get the engine's org; calcAccountDetailAmountsWithoutOrg later tells
        // rows apart by taxorg.
        detailDynamicObject.set("org", engineModel.getOrgId());
        detailDynamicObject.set("taxorg", engineModel.getOrgId());
        detailDynamicObject.set("taxaccountserialno", serialNo);
        // The rule id is stored as a string, not as the numeric id.
        detailDynamicObject.set("ruleid", String.valueOf(rule.get("id")));
        detailDynamicObject.set("skssqq", skssqq);
        detailDynamicObject.set("skssqz", skssqz);

        //生成台账规则 存储明细规则中的实体信息
        detailDynamicObject.set("bizname", ruleSetting.get("bizname" + suffix));

        // 数据源
        Long tableId = ruleSetting.getLong("table" + suffix + ".id");
        // Stores the data source id, read through the same suffixed field that
        // getDimensionFetchData fetched from, so the row records where its amount came from.
        detailDynamicObject.set("table", tableId);

        // 过滤条件
        detailDynamicObject.set("filtercondition", ruleSetting.get("filtercondition" + suffix));

        // 取数字段
        Long amountfieldId = ruleSetting.getLong("amountfield" + suffix + ".id");
        // Stores the amount field reference by id, read through the same suffixed field
        // getDimensionFetchData used to build its select list.
        detailDynamicObject.set("amountfield", amountfieldId);

        //取绝对值
        boolean absolute = ruleSetting.getBoolean("absolute" + suffix);
        detailDynamicObject.set("absolute", absolute);

        //数据类型
        String dataType = ruleSetting.getString("datatype" + suffix);
        //数值正负
        String dataDirection = ruleSetting.getString("datadirection" + suffix);
        // vatrate and jsbl exist only on some entry types; when a property is missing the value is
        // null, and jsbl then skips the ratio step below.
        BigDecimal vatRate = ruleSetting.containsProperty("vatrate" + suffix) ? ruleSetting.getBigDecimal("vatrate" + suffix) : null;
        BigDecimal jsbl = ruleSetting.containsProperty("jsbl" + suffix) ? ruleSetting.getBigDecimal("jsbl" + suffix) : null;
        detailDynamicObject.set("datatype", dataType);
        detailDynamicObject.set("datadirection", dataDirection);
        //取值金额
        fetchamount = absolute ? fetchamount.abs() : fetchamount;
        detailDynamicObject.set("fetchamount", fetchamount);
        //金额
        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount",
                new Object[]{fetchamount, dataDirection, dataType, vatRate});
        // gjqs类型按计算比例折算
        if ("gjqs".equals(dataType) && jsbl != null) {
            // Applies the ratio after the remote conversion. For example, a converted amount of 70
            // with jsbl 0.5 gives 35.
            amount = amount.multiply(jsbl);
        }
        detailDynamicObject.set("amount", amount);
        // 业务维度
        detailDynamicObject.set("busdimension", dimensionId);
        // 维度方案
        detailDynamicObject.set("busdimensionmap", dimensionplan);
        // 核算主体
        detailDynamicObject.set("accountorg", accountorg);
        return detailDynamicObject;
    }


    /**
     * 从自动取数模型中获取取数配置行，优先取entitys，否则取entity
     *
     * @param engineModel 自动取数模型
     */
    private static List<DynamicObject> getGhjfItemEntitys(EngineModel engineModel) {
        // A present "entitys" collection wins even when it is empty; "entity" is used only when
        // "entitys" is absent. getGhjfSummaryObjects then takes its fallback branch on an empty
        // list.
        List<DynamicObject> itemEntitys = new ArrayList<>(16);
        DynamicObjectCollection entitys = (DynamicObjectCollection) engineModel.getCustom().get("entitys");
        if (entitys != null) {
            itemEntitys.addAll(entitys);
        } else if (engineModel.getCustom().get("entity") != null) {
            itemEntitys.add((DynamicObject) engineModel.getCustom().get("entity"));
        }
        return itemEntitys;
    }

    /**
     * Unlike getGhjfItemEntitys, an empty "entitys" collection falls through to "entity". Returns
     * null when neither yields a row.
     */
    private static DynamicObject getGhjfItemEntity(EngineModel engineModel) {
        DynamicObjectCollection entitys = (DynamicObjectCollection) engineModel.getCustom().get("entitys");
        if (entitys != null && !entitys.isEmpty()) {
            return entitys.get(0);
        } else if (engineModel.getCustom().get("entity") != null) {
            return (DynamicObject) engineModel.getCustom().get("entity");
        }
        return null;
    }


    /**
     * 根据取数配置行生成工会经费台账基础信息
     *
     * @param rootOrgId  顶级组织
     * @param taxofficeId   税务所
     * @param startDate  实际所属期起
     * @param endDate    实际所属期止
     * @param engineModel 自动取数模型
     * @return
     */
    public static List<DynamicObject> getGhjfSummaryObjects(Long rootOrgId, long taxofficeId, Date startDate, Date endDate, EngineModel engineModel) {
        logger.info("AccountServiceHelper.getGhjfSummaryObjects-根据取数配置行生成工会经费台账基础信息");
        List<DynamicObject> summarys = new ArrayList<>(16);
        // With item rows, one header is built per row from that row's own startdate and enddate,
        // and the method's date parameters are ignored. Without item rows, a single header is
        // built from the engine's custom map and the given dates.
        List<DynamicObject> itemEntitys = getGhjfItemEntitys(engineModel);
        if (!itemEntitys.isEmpty()) {
            for (DynamicObject itemEntity : itemEntitys) {
                Long zspmId = itemEntity.getLong("zspm.id");
                logger.info("AccountServiceHelper.getGhjfSummaryObjects-符合条件的征收品目ID={}", zspmId);
                DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("totf_otherincome_account");
                summary.set("rate", itemEntity.get("rate"));
                summary.set("payperiod", itemEntity.get("payperiod"));
                // zspm must be set before setField, because setField derives zspmname from it and
                // passes the whole object to the code rule.
                summary.set("zspm", zspmId);
                summary.set("zszm", itemEntity.get("zszm.id"));
                summary.set("taxoffice", taxofficeId);
                // Each header gets a freshly allocated id, so two rows sharing a zspm still become
                // separate headers.
                long id = DBUtils.getLongId("totf_otherincome_account");
                setField(id, rootOrgId, itemEntity.getDate("startdate"), itemEntity.getDate("enddate"), summary);
                summarys.add(summary);
            }
        } else {
            logger.info("AccountServiceHelper.getGhjfSummaryObjects-由引擎model生成台账信息");
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("totf_otherincome_account");
            summary.set("rate", engineModel.getCustom().get("rate"));
            summary.set("payperiod", engineModel.getCustom().get("payperiod"));
            // The fallback copies rate, payperiod, zspm and zszm straight from the custom map, so
            // those keys must hold values the entity accepts.
            summary.set("zspm", engineModel.getCustom().get("zspm"));
            summary.set("zszm", engineModel.getCustom().get("zszm"));
            summary.set("taxoffice", taxofficeId);
            long id = DBUtils.getLongId("totf_otherincome_account");
            setField(id, rootOrgId, startDate, endDate, summary);
            summarys.add(summary);
        }

        return summarys;
    }

    /**
     * 多维自动生成工会经费台账基础信息
     *
     * @param id          单据id
     * @param rootOrgId  顶级组织
     * @param taxofficeId   税务所
     * @param startDate  实际所属期起
     * @param endDate    实际所属期止
     * @param engineModel 自动取数模型
     * @return
     */
    public static DynamicObject getGhjfSummaryObject(long id, Long rootOrgId, long taxofficeId, Date startDate, Date endDate, EngineModel engineModel) {
        logger.info("AccountServiceHelper.getGhjfSummaryObject-多维自动生成工会经费台账基础信息");
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("totf_otherincome_account");
        summary.set("taxoffice", taxofficeId);
        // Here setField runs before zspm is set, so both its zspmname and the bill number are
        // computed from an unset zspm. zspmname is recomputed below only when an item row exists;
        // otherwise the value from setField remains.
        setField(id, rootOrgId, startDate, endDate, summary);
        DynamicObject itemEntity = getGhjfItemEntity(engineModel);
        if (itemEntity != null) {
            // Only the first item row is used, so with several configured rows this header takes
            // the zspm, zszm, rate and payperiod of the first one.
            ZspmEnum zspm = ZspmEnum.valueOfZspmId(itemEntity.getLong("zspm.id"));
            summary.set("zspmname", zspm == ZspmEnum.GHJH ? "ghjf" : zspm == ZspmEnum.GHCBJ ? "ghcbj" : "");
            summary.set("zspm", itemEntity.get("zspm.id"));
            summary.set("zszm", itemEntity.get("zszm.id"));
            summary.set("rate", itemEntity.get("rate"));
            summary.set("payperiod", itemEntity.get("payperiod"));
        }
        return summary;
    }

    /**
     * Fills the fields shared by all other-income headers: the localized item label, id, org,
     * period, status "A" and source "autofetch". zspmname is "ghjf" for GHJH, "ghcbj" for GHCBJ
     * and empty for any other item.
     */
    private static void setField(long id, Long rootOrgId, Date startDate, Date endDate, DynamicObject summary) {
        ZspmEnum zspm = ZspmEnum.valueOfZspmId(summary.getLong("zspm"));
        summary.set("zspmname", zspm == ZspmEnum.GHJH ? "ghjf" : zspm == ZspmEnum.GHCBJ ? "ghcbj" : "");
        summary.set("zsxm", ResManager.loadKDString("其他收入", "GhjfAutoCollectEngine_0", "taxc-totf", new Object[0]));
        summary.set("id", id);
        summary.set("org", rootOrgId);
        summary.set("startdate", startDate);
        summary.set("enddate", endDate);
        summary.set("billstatus", "A");
        summary.set("sourcedata", "autofetch");
        // Called last so that the code rule sees every field set above. rootOrgId must be
        // non-null, since toString() is called on it.
        String billno = CodeRuleServiceHelper.getNumber("totf_otherincome_account", summary, rootOrgId.toString());
        summary.set("billno", billno);
    }


    /**
     * 多维自动生成文化事业建设费台账基础信息
     *
     * @param id          单据id
     * @param rootOrgId   顶级组织
     * @param taxofficeId 税务所
     * @param startDate   开始时间
     * @param endDate     结束时间
     * @param engineModel 自动取数模型
     * @return
     */
    public static DynamicObject getWhsyjsfSummaryObject(long id, Long rootOrgId, long taxofficeId, Date startDate, Date endDate, Long zszmId, EngineModel engineModel) {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("totf_whsyjsf_account");
        // Rate and payperiod come from the "entity" row when present, otherwise from the custom
        // map. Unlike the other-income path, "entitys" is not consulted.
        if (engineModel.getCustom().get("entity") != null) {
            DynamicObject entity = (DynamicObject) engineModel.getCustom().get("entity");
            summary.set("rate", entity.get("rate"));
            summary.set("payperiod", entity.get("payperiod"));
        } else {
            summary.set("rate", engineModel.getCustom().get("rate"));
            summary.set("payperiod", engineModel.getCustom().get("payperiod"));
        }
        summary.set("id", id);
        summary.set("org", rootOrgId);
        summary.set("taxoffice", taxofficeId);
        // The item is always the fixed constant id, whatever the engine model holds; only zszm
        // varies per call.
        summary.set("zspm", ZspmConstant.ID_WHSYJSF_ZPSM);
        summary.set("zszm", zszmId);
        summary.set("startdate", startDate);
        summary.set("enddate", endDate);
        summary.set("billstatus", "A");
        // This entity records its origin in datasource, not sourcedata;
        // whsyjsfHasSummitOrAuditAccount filters on that same field and value.
        summary.set("datasource", "autofetch");
        String billno = CodeRuleServiceHelper.getNumber("totf_whsyjsf_account", summary, rootOrgId.toString());
        summary.set("billno", billno);
        return summary;
    }

    /**
     * 获取水利基金台账详情
     */
    public static List<Map<String, Object>> getSljsjjAccountDetailBySbbId(Long sbbId) {
        List<Map<String, Object>> data = new ArrayList<>(8);
        DynamicObjectCollection collection = QueryServiceHelper.query("totf_water_fund",
                "sbbid,startdate,enddate,bqybtse,accountorg,busdimension,busdimensionmap,taxdeduction,taxdeduction.number as taxdeductionnumber,taxdeduction.name as taxdeductionname,taxdeduction.policyname as taxdeductionpolicyname,taxdeduction.secondcode as taxdeductionsecondcode",
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)}, "enddate desc");

        // An empty result returns an empty list; each row is flattened by dealMap, and the enddate
        // descending order is kept.
        if (EmptyCheckUtils.isNotEmpty(collection)) {
            for (DynamicObject dynamicObject : collection) {
                Map<String, Object> temp = dealMap(dynamicObject);
                data.add(temp);
            }
        }
        return data;
    }

    /**
     * 其他收入台账数据
     *
     * @param sbbId 申报表id
     * @return
     */
    public static List<Map<String, Object>> getOtherIncomeAccountDetailBySbbId(Long sbbId) {
        List<Map<String, Object>> data = new ArrayList<>(8);
        // Also selects the item and its zszm names so the map carries readable labels next to the
        // ids.
        DynamicObjectCollection collection = QueryServiceHelper.query("totf_otherincome_account",
                "sbbid,startdate,enddate,bqybtse,zspm,zspm.name as zspmname,zszm,zszm.projectname as zszmprojectname,accountorg,busdimension,busdimensionmap,taxdeduction,taxdeduction.number as taxdeductionnumber,taxdeduction.name as taxdeductionname,taxdeduction.policyname as taxdeductionpolicyname,taxdeduction.secondcode as taxdeductionsecondcode",
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)}, "enddate desc");
        if (EmptyCheckUtils.isNotEmpty(collection)) {
            for (DynamicObject dynamicObject : collection) {
                Map<String, Object> temp = dealMap(dynamicObject);
                data.add(temp);
            }
        }
        return data;
    }

    /**
     * 文化事业建设费台账信息
     *
     * @param sbbId 申报表id
     * @return
     */
    public static List<Map<String, Object>> getWhsyjsfAccountDetailBySbbId(Long sbbId) {
        List<Map<String, Object>> data = new ArrayList<>(8);
        // Selects taxableitem and rate along with the shared dimension and deduction columns.
        DynamicObjectCollection collection = QueryServiceHelper.query("totf_whsyjsf_account",
                "sbbid,startdate,enddate,taxableitem,rate,zszm,zszm.projectname as zszmprojectname,accountorg,busdimension,busdimensionmap,taxdeduction,taxdeduction.number as taxdeductionnumber,taxdeduction.name as taxdeductionname,taxdeduction.policyname as taxdeductionpolicyname,taxdeduction.secondcode as taxdeductionsecondcode",
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)}, "enddate desc");
        if (EmptyCheckUtils.isNotEmpty(collection)) {
            for (DynamicObject dynamicObject : collection) {
                Map<String, Object> temp = dealMap(dynamicObject);
                data.add(temp);
            }
        }
        return data;
    }

    /**
     * 获取应税扣除项台账信息
     */
    public static List<Map<String, Object>> getDeductAccountDetailBySbbId(Long sbbId) {
        List<Map<String, Object>> data = new ArrayList<>(8);
        // Selects no deduction-policy columns, only the amount and dimension fields.
        DynamicObjectCollection collection = QueryServiceHelper.query("totf_taxable_deduct_item",
                "sbbid,startdate,enddate,amount,accountorg,busdimension,busdimensionmap",
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)}, "enddate desc");
        if (EmptyCheckUtils.isNotEmpty(collection)) {
            for (DynamicObject dynamicObject : collection) {
                Map<String, Object> temp = dealMap(dynamicObject);
                data.add(temp);
            }
        }
        return data;
    }

    /**
     * Map keys are the selected property names, including aliases such as taxdeductionnumber.
     * Timestamp values become formatted strings, and a null BigDecimal becomes BigDecimal.ZERO so
     * callers can do arithmetic without null checks. All other values are put as returned.
     */
    public static Map<String, Object> dealMap(DynamicObject dynamicObject) {
        Map<String, Object> temp = new HashMap<>(16);
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        for (IDataEntityProperty property : properties) {
            String key = property.getName();
            if (property.getPropertyType().isAssignableFrom(Timestamp.class)) {
                temp.put(key, DateUtils.format(dynamicObject.getDate(key)));
            } else if (property.getPropertyType().isAssignableFrom(BigDecimal.class)) {
                temp.put(key, dynamicObject.getBigDecimal(key) != null ? dynamicObject.getBigDecimal(key) : BigDecimal.ZERO);
            } else {
                temp.put(key, dynamicObject.get(key));
            }
        }
        return temp;
    }

    /**
     * 根据组织id获取主管税务机关id
     *
     * @param orgId 组织id
     * @return
     */
    public static Long getTaxofficeId(Long orgId) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // Returns 0 when the lookup fails or returns no data, so callers must treat 0 as "no tax
        // office".
        long taxofficeId = 0L;
        if ((result.isSuccess()) && (EmptyCheckUtils.isNotEmpty(result.getData()))) {
            taxofficeId = result.getData().getLong("taxoffice.id");
        }
        return taxofficeId;
    }

    /**
     * 获取适用规则中按修改时间排序的第一个减免性质
     *
     * @param rules
     * @return
     */
    public static DynamicObject getDeductionObject(List<DynamicObject> rules) {
        // Rules are kept only if suitable and carrying a deduction code, then sorted ascending by
        // modifytime. A null modifytime counts as the current time, so such rules sort after every
        // earlier-dated rule. The deduction of the earliest-modified rule is returned, or null if
        // none qualifies.
        Date now = new Date();
        List<DynamicObject> rulelist = rules.stream()
                .filter(a -> a.getBoolean("suitable") && a.get("deductioncode") != null)
                .sorted(Comparator.comparing(a -> a.getDate("modifytime") == null ? now : a.getDate("modifytime")))
                .collect(Collectors.toList());
        if (rulelist.size() > 0) {
            return rulelist.get(0).getDynamicObject("deductioncode");
        }
        return null;
    }

    /**
     * 判断本期是否存在已提交或已审核的水利建设基金台账
     *
     * @param orgid
     * @param startdate
     * @param enddate
     * @return
     */
    public static Boolean sljsjjHasSummitOrAuditAccount(Long orgid, Date startdate, Date enddate) {
        QFilter q1 = new QFilter("org", QCP.equals, orgid);
        // Both dates pass through DateUtils.getDayFirst before comparison; a null date is compared
        // as null.
        QFilter q2 = new QFilter("startdate", QCP.equals, startdate != null ? DateUtils.getDayFirst(startdate) : startdate);
        QFilter q3 = new QFilter("enddate", QCP.equals, enddate != null ? DateUtils.getDayFirst(enddate) : enddate);
        // Only rows from the "autocollect" or "zzsprepay" sources count, and their linked return
        // must be in status B or C; exists avoids loading any rows.
        QFilter q4 = new QFilter("sourcedata", QCP.equals, "autocollect").or(new QFilter("sourcedata", QCP.equals, "zzsprepay"));
        QFilter q5 = new QFilter("sbbid.billstatus", QCP.equals, "B").or(new QFilter("sbbid.billstatus", QCP.equals, "C"));
        return QueryServiceHelper.exists("totf_water_fund", new QFilter[]{q1, q2, q3, q4, q5});
    }

    /**
     * Same check as sljsjjHasSummitOrAuditAccount, but on the culture-fee ledger, where the source
     * is the datasource value "autofetch".
     */
    public static Boolean whsyjsfHasSummitOrAuditAccount(Long orgid, Date startdate, Date enddate) {
        QFilter q1 = new QFilter("org", QCP.equals, orgid);
        QFilter q2 = new QFilter("startdate", QCP.equals, startdate != null ? DateUtils.getDayFirst(startdate) : startdate);
        QFilter q3 = new QFilter("enddate", QCP.equals, enddate != null ? DateUtils.getDayFirst(enddate) : enddate);
        QFilter q4 = new QFilter("datasource", QCP.equals, "autofetch");
        QFilter q5 = new QFilter("sbbid.billstatus", QCP.equals, "B").or(new QFilter("sbbid.billstatus", QCP.equals, "C"));
        return QueryServiceHelper.exists("totf_whsyjsf_account", new QFilter[]{q1, q2, q3, q4, q5});
    }
    /**
     * Returns the group map cached under key, creating it only on first use. Later calls with the
     * same key return the existing map, and their id, dimension and plan arguments are ignored.
     */
    public static Map<String, Object> populateMapIfNeeded(Map<String, Map<String, Object>> templistMap, String key, long id, Long dimensionId, String orgkey, Long dimensionplan) {
        Map<String, Object> map = templistMap.get(key);
        if (map == null) {
            List<DynamicObject> list = new ArrayList<>(16);
            map = createAndPopulateMap(id, list, dimensionId, orgkey, dimensionplan);
            templistMap.put(key, map);
        }
        return map;
    }

    /**
     * Group maps always hold the keys serialno, list, dimensionid, orgkey and dimensionplan;
     * addToMapList appends to the "list" entry.
     */
    public static Map<String, Object> createAndPopulateMap(Long serialNo, List<DynamicObject> list, Long dimensionId, String orgkey, Long dimensionplan) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("serialno", serialNo);
        map.put("list", list);
        map.put("dimensionid", dimensionId);
        map.put("orgkey", orgkey);
        map.put("dimensionplan", dimensionplan);
        return map;
    }

    public static void addToMapList(Map<String, Object> map, DynamicObject accountDetail) {
        // The unchecked cast assumes the "list" entry was stored as a List<DynamicObject>, as
        // createAndPopulateMap does.
        List<DynamicObject> list = (List<DynamicObject>) map.get("list");
        // Re-creates the list if a map was built without one, so appending never fails on a
        // missing entry.
        if (list == null) {
            list = new ArrayList<>(16);
            map.put("list", list);
        }
        list.add(accountDetail);
    }
}
