/*
 * Builds the dynamic rows and cell summaries for one tax type's draft from the engine model's org,
 * period and tax type. doExecute loads the org's fetch rules, trims them for tax number 023 with
 * filterCardRange, and groups them by collectionitem and zszm with groupRuleList. Each group's
 * fetches run through the parent's futures, and the details are split by dimension. Each dimension
 * key then becomes one row map, plus a summary entry. The columns written depend on which of the
 * three code lists holds the tax number, and getFetchFieldKey picks the column that receives the
 * fetched amount.
 */
package kd.taxc.totf.business.sjjt.draft.fetchdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.dto.DraftDynamicRowDto;
import kd.taxc.totf.common.dto.DraftFetchResultDto;
import kd.taxc.totf.common.dto.TotfDraftEngineModel;
import kd.taxc.totf.common.dto.TotfRuleFetchDetailDto;
import kd.taxc.totf.common.enums.TaxTypeEnum;

/**
 * 其他税费 - 集团代管 动态行取数规则引擎
 */

public class JtdgRuleEngine extends AbstractRuleEngine {
    private static Log logger = LogFactory.getLog(JtdgRuleEngine.class);
    /**
     * Row number shared by getCellSummaryDtoMap, addToSummaryList and the returned
     * DynamicRowModel, so all three refer to the same dynamic row.
     */
    private String dynamicRowNo = "qtsfjtdg_dth#1";
    /**
     * Prefix put before every column key, so a key reads like "qtsfjtdg_dth#qtsfjtdg_dth_ysx".
     */
    private String QTSFJTDG_DTH = "qtsfjtdg_dth#";
    /**
     * Tax numbers whose fetched amount goes into the ysx column, with fixed jcx and yssdl values
     * beside it.
     */
    public static final List<String> TAXCATEGORY_TYJTDG = Arrays.asList("023", "034", "036");

    /**
     * Tax numbers whose fetched amount goes into the yjfjs column, with fixed jcx, kcs and zsbl
     * columns.
     */
    public static final List<String> TAXCATEGORY_FSSRJTDG = Arrays.asList("024", "025", "30716");

    // 026文化事业建设费
    public static final List<String> TAXCATEGORY_WHSYJTDG = Collections.singletonList("026");

    /**
     * 执行
     */
    @Override
    protected DraftFetchResultDto execute() throws Exception {
        // Every exception is logged and turned into null, so a caller gets null both for bad
        // parameters and for a failed fetch.
        try {
            return doExecute();
        } catch (Exception e) {
            logger.error("JtdgRuleEngine execute error!", e);
            return null;
        }
    }

    private DraftFetchResultDto doExecute() throws InterruptedException, ExecutionException {
        TotfDraftEngineModel engineModel = getEngineModel();

        if (engineModel == null) {
            logger.info("Params error JtdgRuleEngine execute");
            return null;
        }
        DraftDynamicRowDto draftDynamicRowDTO = engineModel.getDraftDynamicRowDTO();
        Long orgId = draftDynamicRowDTO.getOrgId();
        Date startDate = draftDynamicRowDTO.getStartDate();
        Date endDate = draftDynamicRowDTO.getEndDate();
        String taxType = draftDynamicRowDTO.getTaxType();

        // Both custom values are cast without checks; a value of another type throws
        // ClassCastException, which execute reports as null.
        String isdimprovision = (String) engineModel.getCustom().get("isdimprovision");

        Map<String, String> identityColumnMap = (Map<String, String>) engineModel.getCustom().get("identityColumnMap");

        getCellSummaryDtoMap(draftDynamicRowDTO, dynamicRowNo);

        // A tax type code unknown to TaxTypeEnum ends the fetch with null rather than an empty
        // result.
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.get(taxType);
        if (taxTypeEnum == null) {
            logger.info("taxTypeEnum:{} is null", taxType);
            return null;
        }
        //获取税费种标识
        Long zsxmId = ZspmEnum.getTaxcatetoryByZspmId(String.valueOf(taxTypeEnum.getZspmId()));
        // zsxmId and zspmId are written into every row, but for 025 and 30716 the zspm column is
        // later overwritten with the rule's own collectionitem id.
        Long zspmId = taxTypeEnum.getZspmId();

        // The list holds only the requested org, so the outer loop below runs once.
        List<Long> taxorglist = new ArrayList<>(16);
        taxorglist.add(orgId);

        // 获取取数规则
        Map<Long, List<DynamicObject>> ruleMap = getRuleMap(taxorglist, taxTypeEnum.getNumber(), taxTypeEnum.getZspmId());
        // Only tax number 023 drops the rules whose zszm is not among the card rows for this org
        // and period.
        if (TaxTypeEnum.TAXTYPE_023 == taxTypeEnum) {
            this.filterCardRange(ruleMap, Collections.singletonList(ZspmConstant.ID_GHJH_ZPSM), orgId, startDate, endDate);
        }
        List<RuleFetchCellSummaryDto> summaryList = new ArrayList<>(16);
        List<Map<String, String>> rowList = new ArrayList<>();
        // 根据采集规则获取某一行的单元格
        for (Long taxorg : taxorglist) {
            List<DynamicObject> ruleList = ruleMap.get(taxorg);
            // The period is widened to whole months, so a start in mid-month fetches from that
            // month's first day and the end runs to its month's last day.
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(startDate);
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(endDate);
            if (EmptyCheckUtils.isNotEmpty(ruleList)) {
                // For a tax number in none of the three lists the key is the empty string, and
                // rows get no type-specific columns.
                String fieldKey = getFetchFieldKey(taxTypeEnum);
                Map<String, List<DynamicObject>> ruleGroupMap = groupRuleList(ruleList);
                for (Map.Entry<String, List<DynamicObject>> entry : ruleGroupMap.entrySet()) {
                    List<DynamicObject> rules = entry.getValue();
                    if (rules == null || rules.isEmpty()) {
                        continue;
                    }
                    // The group's first rule alone supplies name, zszm, deductioncode and
                    // collectionitem for every row the group produces.
                    DynamicObject rule = rules.get(0);
                    List<Future<Object>> amountFutures = buildListFuture(engineModel, taxorg, rules, firstDateOfMonth, lastDateOfMonth, "entryentity", fieldKey);
                    Map<String, Map<String, Object>> resultMap = getFutureResultMap(amountFutures);
                    if (EmptyCheckUtils.isEmpty(resultMap)) {
                        continue;
                    }
                    // Only the first result entry's "list" is checked; an empty or missing list
                    // skips the whole group before dimension grouping.
                    Map<String, Object> detailMap = resultMap.get(resultMap.keySet().stream().findFirst().get());
                    List<TotfRuleFetchDetailDto> list = (List<TotfRuleFetchDetailDto>) detailMap.get("list");
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                 // 按维度分组
                    Map<String, List<TotfRuleFetchDetailDto>> dimensionGroup = getDimensionGroup(isdimprovision, resultMap);
                    Set<String> keySet = dimensionGroup.keySet();
                    logger.info("isdimprovision:{},taxorg:{},rulename:{},keyset:{}", isdimprovision, taxorg, rule.get("name"), keySet);
                    // One row is produced per dimension key, so a group whose details fall into
                    // three dimensions yields three rows.
                    for (String key : keySet) {
                        List<TotfRuleFetchDetailDto> detailDtos = dimensionGroup.getOrDefault(key, new ArrayList<>());
                        // Keys come from the group's own key set, so the list is present; its
                        // first detail labels the row, and a null account org or dimension is
                        // written as "0".
                        TotfRuleFetchDetailDto firstdto = detailDtos.get(0);
                        RuleFetchCellSummaryDto summaryDto = buildSummaryDto(taxorg, rule, dimensionGroup, key, fieldKey);
                        HashMap<String, String> rowMap = new HashMap<>(16);
                        // The amount is rounded half-up to two places and written in plain
                        // notation, for example 12.345 becomes "12.35".
                        rowMap.put(fieldKey, summaryDto.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString());
                        rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsxm", String.valueOf(zsxmId));
                        rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zspm", String.valueOf(zspmId));
                        rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_accountorg", firstdto.getAccountOrg() == null ? "0" : firstdto.getAccountOrg());
                        rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_ywwd", firstdto.getDemension() == null ? "0" : firstdto.getDemension());
                        BigDecimal zsbl = null;
                        // For 034 and 036 zszmId stays the empty string when the fee rate is
                        // looked up; for 023 it is the rule's zszm id, or "0" without one.
                        if (TAXCATEGORY_TYJTDG.contains(taxTypeEnum.getNumber())) {
                            String zszmId = "";
							if ("023".equals(taxTypeEnum.getNumber())){
								 DynamicObject zszmObj = rule.getDynamicObject("zszm");
								 zszmId = zszmObj == null ? "0" : zszmObj.getString("id");
								rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zszm", zszmId);
							}
                            // ysx repeats the fetched amount, with jcx fixed at zero and yssdl
                            // fixed at one.
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_ysx", summaryDto.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString());
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jcx", "0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yssdl", "1.000000");
                            
							// The rate is looked up per org, tax type name, period and zszm id.
							BigDecimal lhdwse = DraftService.getFeeRateByZszm(orgId,taxTypeEnum.getName(),startDate,endDate,zszmId);
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_lhdwse", lhdwse.toPlainString());

                            BigDecimal sskcs = new BigDecimal("0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_sskcs", sskcs.toPlainString());
                            DynamicObject deductionCode = rule.getDynamicObject("deductioncode");
                            // A rule without a deduction code writes an empty string here rather
                            // than "0".
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmxzdm", deductionCode == null ? "" : deductionCode.getString("id"));
                            BigDecimal jmse =  new BigDecimal("0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmse", jmse.toPlainString());
                            BigDecimal yjse = new BigDecimal("0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjse", yjse.toPlainString());
                        } else if (TAXCATEGORY_FSSRJTDG.contains(taxTypeEnum.getNumber())) {
                        	String zszmId = "";
							if ("30716".equals(taxTypeEnum.getNumber()) || "025".equals(taxTypeEnum.getNumber())){
								DynamicObject zszmObj = rule.getDynamicObject("zszm");
								zszmId = zszmObj == null ? "0" : zszmObj.getString("id");
								rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zspm", rule.getString("collectionitem.id"));
								rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zszm", zszmId);
							}
                            BigDecimal jcx = new BigDecimal("0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jcx", jcx.toPlainString());
                            BigDecimal kcs = new BigDecimal("0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_kcs", kcs.toPlainString());
                            // 征收比率默认填1
                            zsbl = new BigDecimal("1.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbl", zsbl.toPlainString());
                            

                            BigDecimal zsbz = null;
							BigDecimal jmfe = new BigDecimal("0.00");
							// 024 and 025 look up the rate by tax type name and write the
							// deduction code; 30716 instead uses the rule's collectionitem name
							// and writes no jmxzdm column.
							if (!"30716".equals(taxTypeEnum.getNumber())){
								DynamicObject deductionCode = rule.getDynamicObject("deductioncode");
								rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmxzdm", deductionCode == null ? "" : deductionCode.getString("id"));
								zsbz =  DraftService.getFeeRateByZszm(orgId,taxTypeEnum.getName(),startDate,endDate,zszmId);
								rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbz", zsbz.toPlainString());
							}else{
								String zspmName = rule.getString("collectionitem.name");
								zsbz = DraftService.getFeeRateByZszm(orgId,zspmName,startDate,endDate,zszmId);
								rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbz", zsbz.toPlainString());
							}
							rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmfe", jmfe.toPlainString());
                            BigDecimal yjfe = new BigDecimal("0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfe", yjfe.toPlainString());
                        } else if (TAXCATEGORY_WHSYJTDG.contains(taxTypeEnum.getNumber())) {
                            // A missing zszm is written as "0" and passed as "0" to both lookups
                            // below.
                            DynamicObject zszmObj = rule.getDynamicObject("zszm");
                            String zszmId = zszmObj == null ? "0" : zszmObj.getString("id");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zszm", zszmId);
                            BigDecimal jce;
							// Only this one zszm id takes a deduction amount, computed per
							// dimension key; every other zszm writes zero.
							if ("2235509699397388288".equals(zszmId)) { // 该征收子目需取扣除额
								jce = DraftService.getJcxAmountforWhsy(orgId, startDate, endDate, isdimprovision, key);
							} else {
								jce = new BigDecimal("0.00");
							}
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jce", jce.toPlainString());
                            // The rate is written with whatever scale the lookup returns, without
                            // rounding here.
                            BigDecimal fl =  DraftService.getFeeRateByZszm(orgId,taxTypeEnum.getName(),startDate,endDate,zszmId);
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_fl", fl.toPlainString());
                            BigDecimal jmfe = new BigDecimal("0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmfe", jmfe.toPlainString());
                            BigDecimal yjfe = new BigDecimal("0.00");
                            rowMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfe", yjfe.toPlainString());
                        }
                        // The row map and its summary DTO are linked under the shared row number
                        // before the row joins the result.
                        addToSummaryList(dynamicRowNo, identityColumnMap, summaryList, rowMap, summaryDto);
                        rowList.add(rowMap);
                    }
                }
            }
        }
        // When no rule yields details, the model still carries an empty row list, so the result is
        // non-null but has no rows.
        DynamicRowModel dynamicRowModel = new DynamicRowModel();
        dynamicRowModel.setDynRowNo(dynamicRowNo);
        dynamicRowModel.setRowList(rowList);
        return new DraftFetchResultDto(dynamicRowModel, summaryList);
    }
    /**
	 *  规则筛选  只保留征收子目在卡片范围内的规则
	 */
	private void filterCardRange(Map<Long, List<DynamicObject>> ruleMap, List<Long> zspmIds, Long orgId, Date startDate, Date endDate) {
		DynamicObjectCollection cardRows = OtherIncomeService.getCardRows(orgId,zspmIds,startDate,endDate);
		Set<Long> cardZms = cardRows.stream().map(row -> row.getLong("collectitem.id")).collect(Collectors.toSet());
		ruleMap.forEach((taxOrgId, rules)->{
			Iterator<DynamicObject> iterator = rules.iterator();
			while (iterator.hasNext()) {
				DynamicObject rule = iterator.next();
				long zszmIdLong = rule.getLong("zszm.id");
				if (!cardZms.contains(zszmIdLong)) {
					iterator.remove();
				}
			}
		});
	}
    
    
	/**
	 * Keys look like "<collectionitem id>#<zszm id>", or "<collectionitem id>#null" when the rule
	 * has no zszm property. Rules sharing both ids are fetched together. groupingBy does not
	 * specify group order, so row order need not follow rule order.
	 */
	private Map<String, List<DynamicObject>> groupRuleList(List<DynamicObject> ruleList) {
        return ruleList.stream().collect(Collectors.groupingBy(rule -> {
            // 如果规则数据中包含zszm(征收子目信息) 则按征收品目+征收子目分组
            if (rule.containsProperty("zszm")) {
                return rule.get("collectionitem.id") + "#" + rule.get("zszm.id");
            }
            return rule.get("collectionitem.id") + "#" + "null";
        }));
    }

    /**
     * Chooses the column that receives the fetched amount by the first list holding the tax
     * number, so the order of checks matters only if a number were in more than one list.
     */
    private String getFetchFieldKey(TaxTypeEnum taxTypeEnum) {
        String fieldKey = "";
        if (TAXCATEGORY_TYJTDG.contains(taxTypeEnum.getNumber())) {
            fieldKey = QTSFJTDG_DTH + "qtsfjtdg_dth_ysx";
        } else if (TAXCATEGORY_FSSRJTDG.contains(taxTypeEnum.getNumber())) {
            fieldKey = QTSFJTDG_DTH + "qtsfjtdg_dth_yjfjs";
        } else if (TAXCATEGORY_WHSYJTDG.contains(taxTypeEnum.getNumber())) {
            fieldKey = QTSFJTDG_DTH + "qtsfjtdg_dth_yzsr";
        }
        return fieldKey;
    }
}
