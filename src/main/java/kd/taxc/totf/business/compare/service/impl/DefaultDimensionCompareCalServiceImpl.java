/*
 * Builds per-dimension comparison rows between the accrued amounts in a declaration draft and the
 * prepaid amounts in payment records. The first draft row supplies the declaration id whose
 * dynamic rows are read. groupBy files the pay records under an
 * org/taxtype/zszm/accorg/busdimension key, and each declaration row rebuilds that same key to
 * find its records. The card row's taxperiod decides whether all matched records are summed or
 * only those for the exact requested period.
 */
package kd.taxc.totf.business.compare.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.PayRecordTaxtypeEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.compare.service.CompareCalService;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

/**
 * 分维度核算方式比对明细计算
 */
public class DefaultDimensionCompareCalServiceImpl implements CompareCalService {

    /**
     * Prefix of the source declaration keys, which take the form prefix + 1-based row number + '#'
     * + field, e.g. 'qtsfjtdg_dth#2#qtsfjtdg_dth_zspm' for the second row.
     */
    private static final String QTSFJTDG_DTH = "qtsfjtdg_dth#";
    /**
     * Prefix of the output keys, which are built the same way from the row number and a
     * qtsfrta_dth field name.
     */
    public static final String QTSFRTA_DTH_1 = "qtsfrta_dth_1#";

    /**
     * 按维度比对简表申报明细数据和申报缴款数据
     * @param orgId 组织id
     * @param baseTaxId 税种id
     * @param startdate 开始时间
     * @param enddate   结束时间
     * @return 比对明细
     */
    @Override
    public List<Map<String, Object>> calcCompareDetails(String orgId, Long baseTaxId, Date startdate, Date enddate) {
        // Stays empty when orgId is blank, when either date is null, when the draft query finds
        // nothing, or when the declaration data query fails or returns no data.
        List<Map<String, Object>> maps = new ArrayList<>(16);

        if(StringUtil.isNotBlank(orgId) && startdate != null && enddate != null) {
            HashMap<String, Object> resultMap = new HashMap<>(16);

            String taxperiod = "";
            // Long.parseLong throws NumberFormatException for a non-numeric orgId; taxperiod comes
            // from the card row for this org, product and period, and stays "" when no card row is
            // found.
            Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(Long.valueOf(Long.parseLong(orgId)), TaxTypeEnum.getZspmIdByTaxTypeId(baseTaxId), startdate, enddate);
            if (cardRowOpt.isPresent()) {
                DynamicObject dynamicObject = cardRowOpt.get();
                taxperiod = dynamicObject.getString("taxperiod");
            }

            // 1、查询简表
            DynamicObjectCollection sjjtCols = DraftService.querySjjtDetailForDimCompare(Long.parseLong(orgId), baseTaxId, startdate, enddate);
            // 2、查询缴款记录明细,按照维度汇总
            DynamicObjectCollection payRecordDetails = DraftService.queryPayRecordDetailForCompare(Long.parseLong(orgId), baseTaxId, startdate, enddate);
            // groupBy streams the collection directly, so the pay record query must return a
            // non-null collection here.
            Map<String, List<DynamicObject>> groupedRecordDetails = groupBy(payRecordDetails);

            // 3、遍历简表，解析申报明细数据
            if (sjjtCols != null && !sjjtCols.isEmpty()) {
                // Only the first draft row's id is used to load the declaration data; the other
                // draft rows are not read.
                Long sbbid = sjjtCols.get(0).getLong("id");
                TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSD001.getModelId(), sbbid);
                if (taxResult.isSuccess()) {
                    if (taxResult.getData() != null) {
                        DeclareResponseModel declareResponseModel = (DeclareResponseModel) taxResult.getData();
                        List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
                        for (DynamicRowModel dynamicRowModel : dynRowList) {
                            List<Map<String, String>> rowList = dynamicRowModel.getRowList();
                            // 按行取数
                            if (rowList != null) {
                                // index is i + 1 because the declaration keys number rows from 1,
                                // so row i = 0 reads keys containing '#1#'.
                                for (int i = 0; i < rowList.size(); i++) {
                                    Map<String, String> rowMap = rowList.get(i);
                                    int index = i + 1;
                                    String zsxm = rowMap.get(QTSFJTDG_DTH + index + "#qtsfjtdg_dth_zsxm");
                                    String zspm = rowMap.get(QTSFJTDG_DTH + index + "#qtsfjtdg_dth_zspm");
                                    String zszm = rowMap.get(QTSFJTDG_DTH + index + "#qtsfjtdg_dth_zszm");
                                    String accountorg = rowMap.get(QTSFJTDG_DTH + index + "#qtsfjtdg_dth_accountorg");
                                    String busdimension = rowMap.get(QTSFJTDG_DTH + index + "#qtsfjtdg_dth_ywwd");
                                    // Must follow groupBy's field order: the records' taxtype, and a null part as "".
                                    String itemKey = orgId + "_" + PayRecordTaxtypeEnum.getTaxtypeByBaseTaxId(baseTaxId) + "_" + Optional.ofNullable(zszm).orElse("") + "_" + Optional.ofNullable(accountorg).orElse("") + "_" + Optional.ofNullable(busdimension).orElse("");

                                    // Left as "" when no pay record carries this row's key, so the
                                    // row shows an empty declared amount rather than zero.
                                    String jtseSum = "";
                                    // Key example: orgId '100', taxtype 'T', zszm null, accountorg
                                    // '7' and busdimension 'B' give '100_T__7_B', which matches
                                    // groupBy's key for a record whose zszm is also null.
                                    if (groupedRecordDetails.containsKey(itemKey)) {
                                        List<DynamicObject> itemRecords = groupedRecordDetails.get(itemKey);
                                        // Sums yjjemx over every record under the key, whatever
                                        // its tax period; this total is kept as is only when
                                        // taxperiod is 'count'.
                                        BigDecimal sbse = itemRecords == null ? BigDecimal.ZERO : itemRecords.stream().map(c -> c.getBigDecimal("entryentity.yjjemx")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                        // Any other taxperiod, including "" when no card row was
                                        // found, keeps only records whose skssqq and skssqz equal
                                        // startdate and enddate exactly. For example, yjjemx of 10
                                        // for the requested period and 5 for an earlier one give
                                        // "10" here but "15" under "count".
                                        if ("count".equals(taxperiod)) {
                                            // 不按月预缴申报
                                            jtseSum = sbse.toPlainString();
                                        } else {
                                            // 过滤所属时间段
                                            sbse = itemRecords == null ? BigDecimal.ZERO : itemRecords.stream().filter(s -> startdate.equals(s.getDate("skssqq")) && enddate.equals(s.getDate("skssqz"))).map(c -> c.getBigDecimal("entryentity.yjjemx")).reduce(BigDecimal.ZERO, BigDecimal::add);
                                            jtseSum = sbse.toPlainString();
                                        }
                                    }
                                    // Item, product and subitem codes and the accounting org are
                                    // copied unchanged from the declaration row, so a field
                                    // missing there is stored as null.
                                    resultMap.put(QTSFRTA_DTH_1 + index + "#qtsfrta_dth_zsxm", zsxm);
                                    resultMap.put(QTSFRTA_DTH_1 + index + "#qtsfrta_dth_zspm", zspm);
                                    resultMap.put(QTSFRTA_DTH_1 + index + "#qtsfrta_dth_zszm", zszm);
                                    resultMap.put(QTSFRTA_DTH_1 + index + "#qtsfrta_dth_accountorg", accountorg);
                                    // 简表集团核算数据
                                    resultMap.put(QTSFRTA_DTH_1 + index + "#qtsfrta_dth_jtse", rowMap.get(QTSFJTDG_DTH + index + "#qtsfjtdg_dth_jtynfe"));
                                    // 申报数据
                                    resultMap.put(QTSFRTA_DTH_1 + index + "#qtsfrta_dth_sbse", jtseSum);

                                    maps.add(resultMap);
                                }
                            }
                        }
                    }
                }
            }
        }

        return maps;
    }

    /**
     * Groups pay record rows by org_taxtype_zszm_accorg_busdimension, with each null part replaced
     * by "". Rows that share all five values land in one list, kept in collection order.
     */
    public static Map<String, List<DynamicObject>> groupBy(DynamicObjectCollection collection) {
        return collection.stream()
                .collect(Collectors.groupingBy(obj -> {
                    String org = obj.getString("org");
                    String taxtype = obj.getString("taxtype");
                    String zszm = obj.getString("entryentity.zszm");
                    String accorg = obj.getString("entryentity.accorg");
                    String busdimension = obj.getString("entryentity.busdimension");

                    String keyOrg = Optional.ofNullable(org).orElse("");
                    String keyTaxtype = Optional.ofNullable(taxtype).orElse("");
                    String keyZszm = Optional.ofNullable(zszm).orElse("");
                    String keyAccorg = Optional.ofNullable(accorg).orElse("");
                    String keyBusdimension = Optional.ofNullable(busdimension).orElse("");

                    return keyOrg + "_" + keyTaxtype + "_" + keyZszm + "_" + keyAccorg + "_" + keyBusdimension;
                }));
    }
}
