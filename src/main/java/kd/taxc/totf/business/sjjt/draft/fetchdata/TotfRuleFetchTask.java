/*
 * Fetches amounts for a set of rule settings as a thread-pool Task. getValue cuts the rule
 * collection into batches, and executor runs doExecute on each batch, logging and returning null
 * on any exception. For each rule, doExecute looks up its amount field in tctb_datasource_entry
 * and builds a select list and filter. It then asks FinanceSourceService for grouped data sets.
 * Results go into a map keyed by group key; each value holds a list of TotfRuleFetchDetailDto plus
 * dimension id, org key and dimension plan, and rules that share a key append to the same list.
 */
package kd.taxc.totf.business.sjjt.draft.fetchdata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.common.dto.DraftDynamicRowDto;
import kd.taxc.totf.common.dto.TotfDraftEngineModel;
import kd.taxc.totf.common.dto.TotfRuleFetchDetailDto;
import kd.taxc.totf.common.enums.TaxTypeEnum;
import kd.taxc.totf.common.utils.CommonUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description totf凭证数据拉取task
 */
public class TotfRuleFetchTask extends Task {
    private static Log logger = LogFactory.getLog(TotfRuleFetchTask.class);

    public FinanceSourceService financeSourceService;

    private DynamicObjectCollection collection;

    /**
     * Number of rules per batch; with 12 rules, getValue yields batches of 5, 5 and 2.
     */
    private int batchSize = 5;

    /**
     * 起始日期
     */
    private Date startDate;

    /**
     * 止期
     */
    private Date endDate;
    /**
     * 企业主体
     */
    private Long taxorg;

    private TotfDraftEngineModel engineModel;

    /**
     * Passed unchanged into every detail dto this task creates.
     */
    private String fieldKey = "";

    public TotfRuleFetchTask(DynamicObjectCollection collection, TotfDraftEngineModel engineModel, Long taxorg, Date startDate, Date endDate,
                             String fieldKey, FinanceSourceService financeSourceService) {
        this.collection = collection;
        this.engineModel = engineModel;
        this.taxorg = taxorg;
        this.startDate = startDate;
        this.endDate = endDate;
        this.fieldKey = fieldKey;
        this.financeSourceService = financeSourceService;
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        // Guava's partition returns consecutive sublist views of collection rather than copies,
        // and the last batch may be shorter than batchSize.
        List<List<DynamicObject>> lists = Lists.partition(collection, batchSize);
        return lists;
    }

    @Override
    public Object executor(Object object) {
        try {
            // The argument is cast to a batch of rule settings, the element type of the list that
            // getValue returns.
            return doExecute((List<DynamicObject>) object);
        } catch (Exception e) {
            logger.error("ToftRuleFetchTask execute error!", e);
            // A failing batch yields null instead of a map, so none of its partial results are
            // returned.
            return null;
        }
    }

    /**
     * 具体执行逻辑
     *
     * @param ruleSettingList
     */
    private Map<String, Map<String, Object>> doExecute(List<DynamicObject> ruleSettingList) {
        Map<String, Map<String, Object>> templistMap = new HashMap<>(16);
        // This is read before the empty check, so engineModel and its row dto must be present even
        // for an empty batch.
        String draftPurpose = engineModel.getDraftDynamicRowDTO().getDraftPurpose();
        if (EmptyCheckUtils.isEmpty(ruleSettingList)) {
            return templistMap;
        }
        DraftDynamicRowDto draftDynamicRowDTO = engineModel.getDraftDynamicRowDTO();
        String taxType = draftDynamicRowDTO.getTaxType();
        Long categoryId = TaxTypeEnum.get(taxType).getTaxTypeId();
        // Collecting the amount-field ids of the whole batch allows a single query for their
        // data-source entries; the set removes duplicate ids.
        Set<Object> ids = ruleSettingList.stream().map(rule -> rule.getDynamicObject("amountfield").get("id")).collect(Collectors.toSet());
        // 查询表单数据ids
        DynamicObjectCollection datasourceentry = QueryServiceHelper.query("tctb_datasource_entry", "id,fieldsubname,fieldname,bizsubname", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Object, DynamicObject> sourceEntryMap = datasourceentry.stream().collect(Collectors.toMap(row -> row.get("id"), value -> value));
        // 金额字段，过滤条件
        for (DynamicObject ruleSetting : ruleSettingList) {
            long dataSourceId = ruleSetting.getLong("table.id");
            String conditionJson = ruleSetting.getString("conditionjson");
            String advancedConfJson = ruleSetting.containsProperty("advancedconfjson") ? ruleSetting.getString("advancedconfjson") : "";
            // A rule whose amount field has no row in sourceEntryMap gets null here, and the next
            // line then throws, which executor turns into a null result for the whole batch.
            DynamicObject amountFieldDyn = sourceEntryMap.get(ruleSetting.getDynamicObject("amountfield").get("id"));
            String amountFieldEntity = amountFieldDyn.getString("fieldsubname");
            String amountFieldNum = amountFieldDyn.getString("fieldname");
            DynamicObject table = ruleSetting.getDynamicObject("table");
            String bizname = ruleSetting.getString("bizname");
            String entryName = table.getString("name");
            String selectFieldwithid;
            // When the amount field lives on an entity other than the rule's table, id and amount
            // are qualified with that entity. For example, entity e and field amt give "e.id as
            // id,e.amt as fetchamount"; otherwise the table's own id and amount column are used.
            if (!StringUtil.equals(entryName, amountFieldEntity)) {
                selectFieldwithid = amountFieldEntity + ".id as id," + amountFieldEntity + "." + amountFieldNum + " as fetchamount";
            } else {
                selectFieldwithid = "id," + amountFieldNum + " as fetchamount";
            }
            List<QFilter> qFilters = getFilters(conditionJson, entryName);
            // Each flag is true for a matching purpose and null otherwise, never false; with
            // purpose "nssb", isSjjt is null and isNssb is true.
            Boolean isSjjt = "sjjt".equalsIgnoreCase(draftPurpose) ? true : null;
            Boolean isNssb = "nssb".equalsIgnoreCase(draftPurpose) ? true : null;
            // 已经拆分好的group
            Map<String, Object> result = financeSourceService.dimensionFetchData(taxorg, startDate, endDate, dataSourceId, selectFieldwithid, qFilters, advancedConfJson, categoryId, isSjjt, isNssb);
            // The service result carries the grouped data sets, a dimension id per group key, the
            // org key, the dimension plan and an optional per-key business dimension filter.
            Map<String, DataSet> groupedAccountDetail = (Map<String, DataSet>) result.get("group");
            Map<String, Long> entryFlexDataIdMap = (Map<String, Long>) result.get("dimension");
            String orgkey = (String) result.get("orgkey");
            Long dimensionplan = (Long) result.get("dimensionplan");
            Map<String, String> bizdimensionfilter = (Map<String, String>) result.getOrDefault("bizdimensionfilter", new HashMap<>());
            logger.info("taxorg:{},bizname:{},orgkey:{},dimensionplan:{},entryName:{},qFilters:{},advancedConfJson:{},entryFlexDataIdMap:{}", taxorg, bizname, orgkey, dimensionplan, entryName, JsonUtil.toJson(qFilters), advancedConfJson, JsonUtil.toJson(entryFlexDataIdMap));
            // A non-empty group map produces one detail dto per group for this rule. A null or
            // empty one instead produces a single dto without data under the service's default
            // key.
            if (!CollectionUtils.isEmpty(groupedAccountDetail)) {
                logger.info("taxorg:{},groupedAccountDetail is not empty,keys:{}", taxorg, JsonUtil.toJson(groupedAccountDetail.keySet()));
                for (Map.Entry<String, DataSet> entry : groupedAccountDetail.entrySet()) {
                    String key = entry.getKey();
                    // The dimension id is null when the dimension map has no entry for this group
                    // key.
                    Long dimensionId = entryFlexDataIdMap.get(key);
                    // Try-with-resources closes each group's DataSet at the end of the block, and
                    // the dto is handed a copy taken before that close.
                    try (DataSet accountDetails = entry.getValue()) {
                        // The first rule to reach a key creates its entry. Its dimensionid, orgkey
                        // and dimensionplan are kept, and later rules with the same key only add
                        // to the list.
                        Map<String, Object> map = templistMap.get(key);
                        if (map == null) {
                            map = new HashMap<>(16);
                            List<TotfRuleFetchDetailDto> list = new ArrayList<>(16);
                            map.put("list", list);
                            map.put("dimensionid", dimensionId);
                            map.put("orgkey", orgkey);
                            map.put("dimensionplan", dimensionplan);
                            templistMap.put(key, map);
                        }
                        // 构建维度过滤条件
                        Map<String, String> bizDimensionFilterMap = new HashMap<>(10);
                        // The filter map has one entry, keyed by the dimension id as text ("null"
                        // when the id is absent), whose value is the service's filter for this key
                        // or null.
                        bizDimensionFilterMap.put(String.valueOf(dimensionId), bizdimensionfilter.getOrDefault(key, null));
                        TotfRuleFetchDetailDto accountDetail = CommonUtils.createRuleFetchDetailDto(accountDetails.copy(), startDate, endDate, ruleSetting, dimensionId, orgkey, dimensionplan, fieldKey,taxorg, bizDimensionFilterMap);
                        List<TotfRuleFetchDetailDto> list = (List<TotfRuleFetchDetailDto>) map.getOrDefault("list", new ArrayList<>(16));
                        list.add(accountDetail);
                        templistMap.put(key, map);
                    }
                }
            } else {
                String key = (String) result.get("defaultkey");
                // 获取维度entryFlexDataIdMap可能存在为空数据情况
                Long dimensionId = (ObjectUtils.isEmpty(entryFlexDataIdMap) || entryFlexDataIdMap.get(key) == null) ? Long.valueOf(0) : entryFlexDataIdMap.get(key);
                Object defaultorgid = result.get("defaultorgid");
                // The account org is defaultorgid when the service returns one, otherwise taxorg.
                Object accountOrg = defaultorgid == null ? taxorg : (defaultorgid == null ? taxorg : defaultorgid);
                logger.info("taxorg:{},key:{},dimensionId:{},defaultorgid:{}", taxorg, key, dimensionId, defaultorgid);
                Map<String, Object> map = templistMap.get(key);
                if (map == null) {
                    map = new HashMap<>(16);
                    List<TotfRuleFetchDetailDto> list = new ArrayList<>(16);
                    map.put("list", list);
                    map.put("dimensionid", dimensionId);
                    map.put("orgkey", orgkey);
                    map.put("dimensionplan", dimensionplan);

                    templistMap.put(key, map);
                }
                // This dto gets no data set and an empty dimension filter map; only its account
                // org is set afterwards.
                TotfRuleFetchDetailDto accountDetail = CommonUtils.createRuleFetchDetailDto(null, startDate, endDate, ruleSetting, dimensionId, orgkey, dimensionplan, fieldKey,taxorg, new HashMap<>(0));
                accountDetail.setAccountOrg(String.valueOf(accountOrg));
                List<TotfRuleFetchDetailDto> list = (List<TotfRuleFetchDetailDto>) map.getOrDefault("list", new ArrayList<>(16));
                list.add(accountDetail);
                templistMap.put(key, map);
            }
        }
        return templistMap;
    }

    /**
     * Returns an empty list for a blank conditionJson; otherwise it returns one filter built from
     * the JSON against entryName.
     */
    private static List<QFilter> getFilters(String conditionJson, String entryName) {
        List<QFilter> qFilters = new ArrayList<>(16);
        if (StringUtil.isNotBlank(conditionJson)) {
            QFilter qFilter = FilterBuilderUtils.buildFilter(conditionJson, entryName);
            qFilters.add(qFilter);
        }
        return qFilters;
    }
}
