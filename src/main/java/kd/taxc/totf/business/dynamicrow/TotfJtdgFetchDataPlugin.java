/*
 * Builds the dynamic rows of a tax draft form for one organisation, period and tax category, and
 * returns them as DynamicRowModel lists. globalDynrowQuery first runs a rule-fetch strategy for
 * the category codes in TAXCATEGORY_DIM, gathers the rows and cell summaries it returns, and
 * stores the summaries through callRuleFetchAddDataService. When that yields no usable rows, it
 * builds default rows from DraftService lookups chosen by category code: "025" inline, the rest
 * through buildOtherTaxCategoryRow. Category "30716" is answered with a fixed single row instead.
 * Every row key and row number carries the QTSFJTDG_DTH prefix.
 */
package kd.taxc.totf.business.dynamicrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.business.sjjt.draft.strategy.StrategyEnum;
import kd.taxc.totf.business.sjjt.draft.strategy.TotfStrategy;
import kd.taxc.totf.common.dto.DraftDynamicRowDto;
import kd.taxc.totf.common.dto.DraftFetchResultDto;
import kd.taxc.totf.common.dto.TotfDraftEngineModel;
import kd.taxc.totf.common.enums.TaxTypeEnum;

@GlobalDynamicRowPluginFlag
public class TotfJtdgFetchDataPlugin extends AbstractDynamicListBasePlugin {
    private Log logger = LogFactory.getLog(TotfJtdgFetchDataPlugin.class);
    /**
     * One service instance per plugin object, used both for reading stored main data on
     * "regetdata" and for saving and merging fetch results.
     */
    RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
    
    /**
     * Prefix for every cell key and for the dynamic row number, so the row number built below is
     * "qtsfjtdg_dth#1".
     */
    public static final String QTSFJTDG_DTH = "qtsfjtdg_dth#";
    public static final String TAXTYPE = "taxtype";
    public static final String TAXCATEGORYNUMBER = "taxcategoryNumber";
    /**
     * Codes in this list get one default row per detail map from DraftService.getDetailforTyjtdg.
     * "036" is not in TAXCATEGORY_DIM, so it never goes through rule fetch and always falls to
     * these default rows.
     */
    public static final List<String> TAXCATEGORY_TYJTDG = Arrays.asList(
            "023", "034", "036"
    );
    /**
     * Codes here get a single default row filled from a per-code DraftService lookup. "025" is
     * handled in globalDynrowQuery before this list is consulted.
     */
    public static final List<String> TAXCATEGORY_FSSRJTDG = Arrays.asList(
            "024", "025", "30716"
    );
    public static final List<String> TAXCATEGORY_WHSYJTDG = Collections.singletonList("026");
    /**
     * "027" is also missing from TAXCATEGORY_DIM, so its rows always come from the default path.
     */
    public static final List<String> TAXCATEGORY_CBJJT = Collections.singletonList("027");
    /**
     * 通过规则取数生成动态行的税种编码
     */
    public static final List<String> TAXCATEGORY_DIM = Arrays.asList(
            "023", "034", "024", "025", "30716",
            "026"
    );
    
    /**
     * Returns an empty list when the org id is blank or either date is null, because every branch
     * below sits inside that check.
     */
    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        String orgid = bussinessParamsVo.getOrgId();
        // The org id must be numeric. Long.parseLong runs before the blank check below and throws
        // NumberFormatException otherwise.
        Long orgId = Long.parseLong(orgid);
        Date skssqq = bussinessParamsVo.getStartDate();
        Date skssqz = bussinessParamsVo.getEndDate();
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        String taxcategory = (String)extendParams.get(TAXTYPE);
        // A missing "taxtype" becomes 0. The id is only passed on to the "025" and "30716"
        // DraftService lookups.
        Long taxcategoryId = taxcategory != null ? Long.parseLong(taxcategory) : 0L;
        String taxcategoryNumber = (String)extendParams.get(TAXCATEGORYNUMBER);
        Long draftId = (Long)extendParams.get("sbbid");
        Long templateId = (Long)extendParams.get("templateId");
        String templateType = (String)extendParams.get("templateType");
        // Purpose defaults to "sjjt" and is copied to both the rule-fetch main DTO and the draft
        // DTO, so both work under the same purpose.
        String draftPurpose = (String)extendParams.getOrDefault("draftpurpose", "sjjt");
        // 身份信息
        Map<String, String> identityColumnMap = (Map<String, String>) extendParams.get("identityColumnMap");
        String isdimprovision = (String) extendParams.get("isdimprovision");
        String provisiondimension = (String) extendParams.get("provisiondimension");
        
        // 表单规则取数参数
        RuleFetchMainDto ruleFetchMain = new RuleFetchMainDto();
        ruleFetchMain.setOrgId(orgId);
        ruleFetchMain.setSkssqq(skssqq);
        ruleFetchMain.setSkssqz(skssqz);
        ruleFetchMain.setPurpose(draftPurpose);
        ruleFetchMain.setTemplateId(templateId);
        ruleFetchMain.setDraftId(draftId);
        // Marks the fetch as a dynamic-row calculation. The custom event decides later whether
        // results are merged with stored data or saved fresh.
        ruleFetchMain.setDynamicRowCal(true);
        ruleFetchMain.setNewVersion(true);
        // A missing "customEvent" becomes an empty string, which sends callRuleFetchAddDataService
        // down the save path.
        ruleFetchMain.setCustomEvent(bussinessParamsVo.getExtendParams().getOrDefault("customEvent", "").toString());
        
        DraftDynamicRowDto draftDynamicRowDTO = new DraftDynamicRowDto();
        draftDynamicRowDTO.setDraftPurpose(draftPurpose);
        draftDynamicRowDTO.setOrgId(orgId);
        draftDynamicRowDTO.setStartDate(skssqq);
        draftDynamicRowDTO.setEndDate(skssqz);
        draftDynamicRowDTO.setTemplateType(templateType);
        draftDynamicRowDTO.setTemplateId(templateId);
        draftDynamicRowDTO.setTaxType(taxcategoryNumber);
        // Rows built here are tagged TEMPORARY on the DTO handed to the strategy.
        draftDynamicRowDTO.setDataStatus(DraftDynamicRowDto.TEMPORARY);

        // On "regetdata" the previously stored cell summaries are loaded and placed on the draft
        // DTO. The strategy then receives them the same way as an ordinary fetch. If nothing is
        // stored, the DTO keeps no summary list.
        if ("regetdata".equals(ruleFetchMain.getCustomEvent())) {
            RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMain);
            if (queryAllMainDataFromDb != null) {
                // 把查出来的cellSummary list塞进去，和普通取数一致
                draftDynamicRowDTO.setFetchCellSummaryList(queryAllMainDataFromDb.getRuleFetchCellSummaryList());
            }
        }
        
        // Collects the cell summaries of every fetch result so they can be saved in one call after
        // the loop.
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>(64);
        
        List<DynamicRowModel> dynamicRowList = new ArrayList<>(20);
        if ((StringUtil.isNotBlank(orgid)) && (skssqq != null) && (skssqz != null)) {
            // Only codes in TAXCATEGORY_DIM use rule fetch. Any other code goes straight to the
            // default-row logic below.
            if (TAXCATEGORY_DIM.contains(taxcategoryNumber)) {
                try {
                    // The strategy is always looked up with the fixed key "QTSF_JTDG", not with
                    // the templateType parameter. That parameter only travels on the draft DTO.
                    TotfStrategy strategy = StrategyEnum.getByTemplateType("QTSF_JTDG").getStrategy();
                    TotfDraftEngineModel draftEngineModel = new TotfDraftEngineModel(orgid,
                            DateUtils.format(skssqq),
                            DateUtils.format(skssqz),
                            draftDynamicRowDTO);
                    // Identity columns and the provision flags reach the strategy only through the
                    // model's custom map.
                    draftEngineModel.getCustom().put("identityColumnMap", identityColumnMap);
                    draftEngineModel.getCustom().put("isdimprovision", isdimprovision);
                    draftEngineModel.getCustom().put("provisiondimension", provisiondimension);
                    List<DraftFetchResultDto> draftFetchResults = strategy.executeRuleFetch(RequestContext.getOrCreate(), draftEngineModel);
                    if (draftFetchResults != null && !draftFetchResults.isEmpty()) {
                        for (DraftFetchResultDto draftFetchResult : draftFetchResults) {
                            dynamicRowList.add(draftFetchResult.getDynamicRowModel());
                            ruleFetchCellSummaryList.addAll(draftFetchResult.getRuleFetchCellSummaryDto());
                        }
                    }
                    // Summaries are stored even when the strategy returned nothing, in which case
                    // an empty list is passed on.
                    ruleFetchMain.setRuleFetchCellSummaryList(ruleFetchCellSummaryList);
                    callRuleFetchAddDataService(ruleFetchMain);
                } catch (Exception e) {
                    // Any failure is logged and swallowed. dynamicRowList keeps whatever was added
                    // before the error, and when it is still empty the default-row branch below
                    // runs.
                    logger.error("TotfDynrowQueryException:%s", e);
                }
            }
            
            // For "30716" the method returns one row holding only the project (zsxm) and item
            // (zspm) keys. It ignores any rows the rule fetch produced, although their summaries
            // have already been stored above.
            if ("30716".equals(taxcategoryNumber)) {
                List<DynamicRowModel> list = new ArrayList<>(16);
                DynamicRowModel tyModel = new DynamicRowModel();
                List<Map<String, String>> rowList = new ArrayList<>(16);
                
                TaxTypeEnum taxTypeEnum = TaxTypeEnum.get(taxcategoryNumber);
                HashMap<String, String> stbcbcfRow = new HashMap<>(16);
                
                tyModel.setDynRowNo(QTSFJTDG_DTH + "1");
                // zsxm
                stbcbcfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsxm", String.valueOf(ZspmEnum.getTaxcatetoryByZspmId(String.valueOf(taxTypeEnum.getZspmId()))));
                stbcbcfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zspm", String.valueOf(taxTypeEnum.getZspmId()));
                rowList.add(stbcbcfRow);
                
                tyModel.setRowList(rowList);
                
                list.add(tyModel);
                return list;
            }
            
            // 规则取数没有得到行数据时，按税种构造默认行
            if (dynamicRowList.isEmpty() || dynamicRowList.get(0).getRowList().isEmpty()) {
                List<DynamicRowModel> list = new ArrayList<>(16);

                HashMap<String, String> resultMap = new HashMap<>(16);
                TaxTypeEnum taxTypeEnum = TaxTypeEnum.get(taxcategoryNumber);
                DynamicRowModel tyModel = new DynamicRowModel();
                List<Map<String, String>> rowList = new ArrayList<>(16);
                // The default result is always a single model numbered "qtsfjtdg_dth#1". Every
                // default row goes into its row list.
                tyModel.setDynRowNo(QTSFJTDG_DTH + "1");
                if ("025".equals(taxcategoryNumber)) {
                    // For "025" each detail map from DraftService becomes its own row. The detail
                    // fields are copied under prefixed keys, and the project and item keys are
                    // repeated on every row.
                    ArrayList<Map<String, String>> map_025s = DraftService.getDetailforCzljclf(orgId, taxcategoryId, skssqq, skssqz, taxTypeEnum);
                    for (Map<String, String> map_025 : map_025s) {
                        HashMap<String, String> czljclfRow = new HashMap<>(16);
                        // zsxm
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsxm", String.valueOf(ZspmEnum.getTaxcatetoryByZspmId(String.valueOf(taxTypeEnum.getZspmId()))));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zspm", String.valueOf(taxTypeEnum.getZspmId()));
                        // map推送
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zszm", map_025.get("zszm"));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfjs", map_025.get("yjfjs"));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jcx", map_025.get("jcx"));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbz", map_025.get("zsbz"));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_kcs", map_025.get("kcs"));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbl", map_025.get("zsbl"));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmxzdm", map_025.get("jmxzdm"));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmfe", map_025.get("jmfe"));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfe", map_025.get("yjfe"));
                        
                        rowList.add(czljclfRow);
                    }
                    // When the lookup finds no details, one row with just the project and item
                    // keys is added, so the form still shows a line.
                    if (rowList.isEmpty()) {
                        HashMap<String, String> czljclfRow = new HashMap<>(16);
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsxm", String.valueOf(ZspmEnum.getTaxcatetoryByZspmId(String.valueOf(taxTypeEnum.getZspmId()))));
                        czljclfRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zspm", String.valueOf(taxTypeEnum.getZspmId()));
                        rowList.add(czljclfRow);
                    }
                    tyModel.setRowList(rowList);
                }else{
                    // The other categories fill rowList in place. resultMap is only used, and only
                    // appended, for categories outside TAXCATEGORY_TYJTDG.
                    buildOtherTaxCategoryRow(orgId, skssqq, skssqz, taxcategoryId, taxcategoryNumber, resultMap, taxTypeEnum, rowList);
                    tyModel.setRowList(rowList);
                }

                list.add(tyModel);
                
                return list;
            }
        }
        // Reached when rule fetch produced a non-empty first row list, or when the org and date
        // check failed, in which case the list is empty.
        return dynamicRowList;
    }

    /**
     * Appends default rows for one category to the caller's rowList. TAXCATEGORY_TYJTDG codes get
     * one row per detail map, and an empty detail list adds nothing. Every other code adds
     * resultMap exactly once, holding the project and item keys plus fields from a per-code
     * lookup. A code found in none of the lists gets only those two keys.
     */
    public void buildOtherTaxCategoryRow(Long orgId, Date skssqq, Date skssqz, Long taxcategoryId, String taxcategoryNumber, HashMap<String, String> resultMap, TaxTypeEnum taxTypeEnum, List<Map<String, String>> rowList) {
        if (TAXCATEGORY_TYJTDG.contains(taxcategoryNumber)) {
            // Unlike the "025" path in the caller, this branch adds no fallback row when the
            // lookup returns an empty list.
            List<Map<String, String>> detailforTyjtdgs = DraftService.getDetailforTyjtdg(orgId, skssqq, skssqz, taxTypeEnum);
            for (Map<String, String> tyjtdgMap : detailforTyjtdgs) {
                HashMap<String, String> singleRow = new HashMap<>(16);
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsxm", String.valueOf(ZspmEnum.getTaxcatetoryByZspmId(String.valueOf(taxTypeEnum.getZspmId()))));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zspm", String.valueOf(taxTypeEnum.getZspmId()));

                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zszm", tyjtdgMap.get("zszm"));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_ysx", tyjtdgMap.get("ysx"));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jcx", tyjtdgMap.get("jcx"));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yssdl", tyjtdgMap.get("yssdl"));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_lhdwse", tyjtdgMap.get("lhdwse"));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_sskcs", tyjtdgMap.get("sskcs"));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmxzdm", tyjtdgMap.get("jmxzdm"));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmse", tyjtdgMap.get("jmse"));
                singleRow.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjse", tyjtdgMap.get("yjse"));

                rowList.add(singleRow);
            }
        }else {

            // The project and item keys are written first, so the branches below only add the
            // category-specific fields.
            resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsxm", String.valueOf(ZspmEnum.getTaxcatetoryByZspmId(String.valueOf(taxTypeEnum.getZspmId()))));
            resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zspm", String.valueOf(taxTypeEnum.getZspmId()));

            if (TAXCATEGORY_FSSRJTDG.contains(taxcategoryNumber)) {
                // "024" and "30716" share the same set of target fields but read them from
                // different DraftService lookups. Only the "30716" lookup also takes the tax
                // category id.
                if ("024".equals(taxcategoryNumber)) {
                    Map<String, String> map_024 = DraftService.getDetailforSljj(orgId, skssqq, skssqz, taxTypeEnum);
                    // map 推送
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfjs", map_024.get("yjfjs"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jcx", map_024.get("jcx"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbz", map_024.get("zsbz"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_kcs", map_024.get("kcs"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbl", map_024.get("zsbl"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmxzdm", map_024.get("jmxzdm"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmfe", map_024.get("jmfe"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfe", map_024.get("yjfe"));
                    
                }else if ("30716".equals(taxcategoryNumber)) {
                    Map<String, String> map_30716 = DraftService.getDetailforStbcbcf(orgId, taxcategoryId, skssqq, skssqz, taxTypeEnum);
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfjs", map_30716.get("yjfjs"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jcx", map_30716.get("jcx"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbz", map_30716.get("zsbz"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_kcs", map_30716.get("kcs"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_zsbl", map_30716.get("zsbl"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmxzdm", map_30716.get("jmxzdm"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmfe", map_30716.get("jmfe"));
                    resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfe", map_30716.get("yjfe"));
                }
            } else if (TAXCATEGORY_WHSYJTDG.contains(taxcategoryNumber)) {
                // "026" uses its own field set: yzsr, jce, fl, jmfe and yjfe.
                Map<String, String> map_whsy = DraftService.getDetailforWhsy(orgId, skssqq, skssqz, taxTypeEnum);

                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yzsr", map_whsy.get("yzsr"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jce", map_whsy.get("jce"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_fl", map_whsy.get("fl"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmfe", map_whsy.get("jmfe"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfe", map_whsy.get("yjfe"));

            } else if (TAXCATEGORY_CBJJT.contains(taxcategoryNumber)) {
                // This lookup takes no TaxTypeEnum. Only the org and period select its data.
                Map<String, String> map_cjr = DraftService.getDetailforCjrjybzj(orgId, skssqq, skssqz);

                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_snzzzggzze", map_cjr.get("snzzzggzze"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_snzzzgrs", map_cjr.get("snzzzgrs"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yapcjrjybl", map_cjr.get("yapcjrjybl"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_snsjjyrs", map_cjr.get("snsjjyrs"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_jmfe", map_cjr.get("jmfe"));
                resultMap.put(QTSFJTDG_DTH + "qtsfjtdg_dth_yjfe", map_cjr.get("yjfe"));
            }
            // The same map object is added as the single row, so later writes to resultMap by the
            // caller would show in the returned row.
            rowList.add(resultMap);
        }
    }


    /**
     * This plugin supplies rows only through globalDynrowQuery. The list query returns null rather
     * than an empty list.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return null;
    }

    /**
     * Persists rule-fetch results and returns addCellData's result. It returns 0 if any step
     * throws, because the exception is logged and not rethrown. The caller in this class ignores
     * the return value.
     */
    protected long callRuleFetchAddDataService(RuleFetchMainDto ruleFetchMainDto) {
        long startTime = System.currentTimeMillis();
        // Starts as the incoming DTO and is replaced only on "regetdata" by the merge of new and
        // stored data. addCellData therefore receives merged data in that case and the input
        // otherwise.
        RuleFetchMainDto finalRuleFetchMainDto = ruleFetchMainDto;
        long result = 0;
        try {
            // The begin entry is logged right after startTime is taken, so its elapsed time is
            // close to zero. The end entry carries the real duration.
            logger.info("totf callRuleFetchAddDataService > begin[time = {}ms,org = {}]", System.currentTimeMillis()-startTime, ruleFetchMainDto.getOrgId());
            if ("regetdata".equals(ruleFetchMainDto.getCustomEvent())) {
                logger.info("totf callRuleFetchAddDataService > regetdata begin");
                // On "regetdata" the stored data is read again here and merged with the new
                // summaries. saveFetchResult is not called on this path.
                RuleFetchMainDto queryAllMainDataFromDb = ruleFetchService.queryAllMainDataFromDb(ruleFetchMainDto);
                finalRuleFetchMainDto = ruleFetchService.mergeData(ruleFetchMainDto, queryAllMainDataFromDb);
            } else {
                // For any other event the fetch result is saved first, with the flag set to true,
                // before the cell data is added.
                ruleFetchService.saveFetchResult(ruleFetchMainDto,true);
            }
            result = ruleFetchService.addCellData(finalRuleFetchMainDto);

            logger.info("totf callRuleFetchAddDataService > end [time = {}ms,org = {}]",  System.currentTimeMillis()-startTime, ruleFetchMainDto.getOrgId());
        } catch (Exception e) {
            logger.error("totf callRuleFetchAddDataService="+e.getMessage(),e);
        }
        return result;
    }

}
