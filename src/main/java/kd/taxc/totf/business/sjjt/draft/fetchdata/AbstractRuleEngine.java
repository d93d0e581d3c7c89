/*
 * Supplies shared helpers for draft rule-fetch engines that run as an EngineTask over a
 * TotfDraftEngineModel. Rules are loaded per tax org, and their entry rows are merged into one
 * TotfRuleFetchTask that is submitted to the shared thread pool. The futures' results are
 * flattened and merged into a map keyed by string, where each value holds fetched details under
 * "list". Those details are grouped by account org and dimension, or by tax org, and totalled into
 * summary and card DTOs. Each summary is given a dynamic unique value and added to a summary list,
 * and an adjustment stored on an earlier summary can be added to its amount.
 */
package kd.taxc.totf.business.sjjt.draft.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.totf.business.sjjt.draft.service.TotfRuleConfigBussiness;
import kd.taxc.totf.common.dto.DraftDynamicRowDto;
import kd.taxc.totf.common.dto.DraftFetchResultDto;
import kd.taxc.totf.common.dto.TotfDraftEngineModel;
import kd.taxc.totf.common.dto.TotfRuleFetchDetailDto;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractRuleEngine extends EngineTask<TotfDraftEngineModel, DraftFetchResultDto> {
    private static Log logger = LogFactory.getLog(AbstractRuleEngine.class);

    
    /**
     * Maps each tax org to its rules. Type "026" uses the dedicated rule lookup without zspmId,
     * and any other type uses the sharing-and-org lookup. If an org appears twice in the list, the
     * last lookup's rules are kept.
     */
    protected Map<Long, List<DynamicObject>> getRuleMap(List<Long> taxOrgList, String taxType, Long zspmId) {
        List<DynamicObject> rules;
        HashMap<Long, List<DynamicObject>> map = new HashMap<>(0);
        for (Long suborg : taxOrgList) {
            if ("026".equals(taxType)) {
                rules = TotfRuleConfigBussiness.getWhsyjsfRules(suborg);
            } else {
                rules = TotfRuleConfigBussiness.getSharingAndOrgRules(suborg, taxType, zspmId);
            }
            map.put(suborg, rules);
        }
        return map;
    }

    /**
     * Blocks on each future in list order and skips null futures and empty results. A List result
     * is flattened into the output, and any other result is added as one item. An exception thrown
     * inside a task reaches the caller as ExecutionException.
     */
    protected List<Object> getFutureResult(List<Future<Object>> futures) throws InterruptedException, ExecutionException {
        List<Object> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            if (future != null) {
                Object object = future.get();
                if (ObjectUtils.isNotEmpty(object)) {
                    //结果为列表时逐项展开
                    if (object instanceof List) {
                        list.addAll((List) object);
                    } else {
                        list.add(object);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Merges the entryKey collection from every non-null rule, so that one fetch task covers all
     * rules for the org. A rule without that collection is skipped, and a rule that throws while
     * being read is logged and skipped.
     */
    protected List<Future<Object>> buildListFuture(TotfDraftEngineModel engineModel, Long taxorg, List<DynamicObject> ruleList, Date firstDateOfMonth, Date lastDateOfMonth, String entryKey, String fieldKey) {
        DynamicObjectCollection mergedEntries = new DynamicObjectCollection();
        ruleList.stream().filter(Objects::nonNull).forEach(rule -> {
            try {
                DynamicObjectCollection ruleEntries = rule.getDynamicObjectCollection(entryKey);
                if (ruleEntries != null) {
                    mergedEntries.addAll(ruleEntries);
                }
            } catch (Exception ex) {
                logger.error("Failed to merge entryentity from rule: {}", rule, ex);
            }
        });
        TotfRuleFetchTask fetchTask = new TotfRuleFetchTask(mergedEntries, engineModel, taxorg, firstDateOfMonth, lastDateOfMonth, fieldKey, new FinanceSourceService());
        return ThreadPoolsService.getInstance().submitReturnFuture(fetchTask);
    }


    /**
     * Waits for all futures, then merges their results. Each result item must be a Map for the
     * cast in mergeToMap to succeed.
     */
    protected Map<String, Map<String, Object>> getFutureResultMap(List<Future<Object>> futures) throws InterruptedException, ExecutionException {
        List<Object> futureResults = getFutureResult(futures);
        Map<String, Map<String, Object>> resultMap = mergeToMap(futureResults);
        return resultMap;
    }

    /**
     * The first map seen for a key is stored as is, and later maps for the same key append their
     * "list" details to it, so the first map's list is changed in place and must be mutable.
     * Example: key A with 2 details, then key A again with 3 details, yields one entry for A with
     * 5 details.
     */
    protected Map<String, Map<String, Object>> mergeToMap(List<Object> futureResults) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (Object o : futureResults) {
            Map<? extends String, ? extends Map<String, Object>> map = (Map) o;
            for (Map.Entry<? extends String, ? extends Map<String, Object>> entry : map.entrySet()) {
                if (result.containsKey(entry.getKey())) {
                    List<TotfRuleFetchDetailDto> list1 = (List<TotfRuleFetchDetailDto>) result.get(entry.getKey()).get("list");

                    List<TotfRuleFetchDetailDto> list2 = (List<TotfRuleFetchDetailDto>) entry.getValue().get("list");
                    //同一key的明细追加合并
                    list1.addAll(list2);
                } else {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Turns a percentage string into a fraction: "13%" becomes 13 / 100 = 0.13 at the given scale,
     * rounded half-up. Empty input or text that does not parse yields zero.
     */
    protected BigDecimal convertRateToBigdecimal(String taxrate, int scale) {
        BigDecimal rate = BigDecimal.ZERO;
        if (!EmptyCheckUtils.isEmpty(taxrate)) {
            try {
                rate = new BigDecimal(taxrate.replace("%", "")).divide(new BigDecimal(100), scale, BigDecimal.ROUND_HALF_UP);
            } catch (Exception e) {

            }
        }
        return rate;
    }

    /**
     * Parses a rate that is already a plain number, trimming spaces and rounding half-up to the
     * scale: " 0.125 " at scale 2 becomes 0.13. Empty input or text that does not parse yields
     * zero.
     */
    protected BigDecimal convertRateToBigdecimalNoPresent(String taxrate, int scale) {
        BigDecimal rate = BigDecimal.ZERO;
        if (!EmptyCheckUtils.isEmpty(taxrate)) {
            try {
                rate = new BigDecimal(taxrate.trim()).setScale(scale, BigDecimal.ROUND_HALF_UP);
            } catch (Exception e) {

            }
        }
        return rate;
    }

    /**
     * Scans the maps in the order given and returns the first detail of the first non-empty "list"
     * under the key. If none has one, it returns a new empty DTO rather than null.
     */
    private TotfRuleFetchDetailDto findFirstDetailInResults(String key, Map<String, Map<String, Object>>... resultMaps) {
        TotfRuleFetchDetailDto detailDto = new TotfRuleFetchDetailDto();
        for (Map<String, Map<String, Object>> map : resultMaps) {
            Map<String, Object> detailMap = map.get(key);
            List<TotfRuleFetchDetailDto> list = detailMap == null ? null : (List<TotfRuleFetchDetailDto>) detailMap.get("list");
            if (list != null && list.size() > 0) {
                detailDto = list.get(0);
                break;
            }
        }
        return detailDto;
    }

    /**
     * Gathers the keys of all maps and looks up details for one of them. Because the keys sit in a
     * HashSet, the chosen key depends on hashing, not on map order. With no keys at all,
     * findFirst().get() throws NoSuchElementException.
     */
    public TotfRuleFetchDetailDto findAny(Map<String, Map<String, Object>>... originalMap) {
        HashSet<String> keyset = new HashSet<>();
        for (Map<String, Map<String, Object>> map : originalMap) {
            keyset.addAll(map.keySet());
            keyset.addAll(map.keySet());

        }
        logger.info("keyset:{}", keyset.toString());
        TotfRuleFetchDetailDto any = findFirstDetailInResults(keyset.stream().findFirst().get(), originalMap);
        return any;
    }

    /**
     * Same rule for grouped details: the first non-empty list in map order wins, and if there is
     * none, a new empty DTO is returned.
     */
    protected TotfRuleFetchDetailDto findFirstDetail(String key, Map<String, List<TotfRuleFetchDetailDto>>... dimensionGroups) {
        TotfRuleFetchDetailDto detailDto = new TotfRuleFetchDetailDto();
        for (Map<String, List<TotfRuleFetchDetailDto>> map : dimensionGroups) {
            List<TotfRuleFetchDetailDto> list = map.get(key);
            if (list != null && list.size() > 0) {
                detailDto = list.get(0);
                break;
            }
        }
        return detailDto;
    }

    /**
     * 填充摘要卡片
     */
    protected RuleFetchCellSummaryDto buildSummaryDto(Long taxorg, DynamicObject rule, Map<String, List<TotfRuleFetchDetailDto>> dimensionGroup, String key, String reportItemKey) {
        // A missing key gives an empty list, so every total is zero. Each detail must have a
        // non-null fetch amount, because add is applied to it directly.
        List<TotfRuleFetchDetailDto> details = dimensionGroup.getOrDefault(key, new ArrayList<>());
        BigDecimal totalAmount = details.stream()
                .map(detail -> detail.getFetchAmount())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        RuleFetchCellSummaryDto summaryDto = new RuleFetchCellSummaryDto(
                rule.getDataEntityType().getName(),
                rule.getString("id"),
                reportItemKey,
                reportItemKey,
                totalAmount,
                totalAmount,
                BigDecimal.ZERO,
                totalAmount
        );
        RuleFetchCardDto cardDto = new RuleFetchCardDto(
                rule.getString("name"),
                rule.getString("id"),
                rule.getString("name"),
                taxorg,
                BigDecimal.ZERO,
                totalAmount,
                totalAmount,
                null
        );
        // Collecting builds a new list that holds the same detail objects, so adding to or
        // removing from the card's list leaves the group list unchanged.
        cardDto.setRuleFetchDetailList(details.stream()
                .map(detail -> detail)
                .collect(Collectors.toList()));
        summaryDto.getRuleFetchCardList().add(cardDto);
        return summaryDto;
    }

    /**
     * Each rowMap key must contain "#". The second "#"-separated segment becomes the column key,
     * e.g. "r1#col" becomes "col", and a key without "#" throws ArrayIndexOutOfBoundsException.
     * Keys with the same segment overwrite each other. The identity column for dynno is passed
     * with the report item to derive the value stored on the summary.
     */
    public void setUniqueValue(Map<String,String> rowMap,String dynno,Map<String, String> identityColumnMap,RuleFetchCellSummaryDto summaryDto){
        Map<String ,String> rowDataMap = new HashMap<>(4);
        for(Map.Entry<String,String> entry:rowMap.entrySet()){
            String[] split = entry.getKey().split("#");
            rowDataMap.put(split[1],entry.getValue());
        }
        String dynamicUniqueValue = DynamicRowService.getDynamicUniqueValue(summaryDto.getReportItem(),rowDataMap,identityColumnMap.get(dynno));
        summaryDto.setDynamicUniqueValue(dynamicUniqueValue);

    }

    /**
     * Every summary gets its unique value from the same row data and is then appended in the order
     * given.
     */
    protected void addToSummaryList(String dynamicRowNo, Map<String, String> identityColumnMap,List<RuleFetchCellSummaryDto> summaryList,HashMap<String,String> rowMap,RuleFetchCellSummaryDto... summaryDtos ){
        for (RuleFetchCellSummaryDto summaryDto : summaryDtos) {
            setUniqueValue(rowMap,dynamicRowNo,identityColumnMap,summaryDto);
            summaryList.add(summaryDto);
        }
    }

    /**
     * 获取keySet
     */
    protected HashSet<String> getKeySet(Map<String, List<TotfRuleFetchDetailDto>>... maps) {
        HashSet<String> keyset = new HashSet<>();
        for (Map<String, List<TotfRuleFetchDetailDto>> map : maps) {
            keyset.addAll(map.keySet());
        }
        return keyset;
    }


    /**
     * Only the exact string "true" selects dimension grouping, keyed as accountOrg#dimension, e.g.
     * "1001#D1". Anything else, including blank or "TRUE", groups by tax org. Every result value
     * must hold a non-null "list".
     */
    protected Map<String, List<TotfRuleFetchDetailDto>> getDimensionGroup(String isdimprovision, Map<String, Map<String, Object>> futureResultMap) {
        Map<String, List<TotfRuleFetchDetailDto>> dimensionGroup;
        if (StringUtils.isNotBlank(isdimprovision) && "true".equals(isdimprovision)) {
            //按维度计提时按核算组织和维度分组
            dimensionGroup = futureResultMap.values().stream()
                    .flatMap(value -> ((List<TotfRuleFetchDetailDto>) value.get("list")).stream())
                    .collect(Collectors.groupingBy(detail -> (detail.getAccountOrg() + "#" + detail.getDemension())));
        } else {
            // groupingBy throws on a null key, so every detail here needs a non-null tax org.
            dimensionGroup = futureResultMap.values().stream()
                    .flatMap(value -> ((List<TotfRuleFetchDetailDto>) value.get("list")).stream())
                    .collect(Collectors.groupingBy(detail -> detail.getTaxorg()));
        }
        return dimensionGroup;
    }

    protected Map<String, RuleFetchCellSummaryDto> getCellSummaryDtoMap(DraftDynamicRowDto draftDynamicRowDTO, String dynamicRowNo) {
        List<RuleFetchCellSummaryDto> fetchCellSummaryList = draftDynamicRowDTO.getFetchCellSummaryList();
        // The prefix is the text before the first "#" plus "#", e.g. "R1#2" gives "R1#". Only
        // summaries with a unique value whose report item starts with that prefix are indexed, and
        // for duplicate values the first one wins.
        String prefix = dynamicRowNo.split("#")[0]+"#";
        Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = fetchCellSummaryList.stream().filter(a->a.getDynamicUniqueValue()!=null&&a.getReportItem().startsWith(prefix))
                .collect(Collectors.toMap(a -> a.getDynamicUniqueValue(), b -> b, (m, n) -> m));
        return cellSummaryDtoMap;
    }

    /**
     * Adds the adjustment stored on the earlier summary with the same unique value to this
     * summary's last amount. With no match, the adjustment is zero. Example: a last amount of 100
     * and a stored adjustment of 5 give 105.
     */
    protected static BigDecimal addAdjustAmount(Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap, RuleFetchCellSummaryDto summaryDto) {
        RuleFetchCellSummaryDto existingSummaryDto = cellSummaryDtoMap.get(summaryDto.getDynamicUniqueValue());
        BigDecimal adjustAmount = existingSummaryDto == null ? BigDecimal.ZERO : existingSummaryDto.getAdjustAmount();
        BigDecimal amount = BigDecimalUtil.addObject(summaryDto.getLastAmount(),adjustAmount);
        return amount;
    }
}
