/*
 * Produces a single comparison row for one org and period: the total accrued jtynsesum across all
 * draft rows beside the total prepaid yjjemx across the pay records. It first resolves the
 * accounting org, then reads taxperiod from the card row to decide whether pay records are
 * filtered to the exact period. For the LJCLF tax it also fills the subitem from the pay records.
 */
package kd.taxc.totf.business.compare.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;
import kd.taxc.totf.business.compare.service.CompareCalService;
import kd.taxc.totf.business.sjjt.DraftService;
import kd.taxc.totf.common.enums.TaxTypeEnum;

/**
 * 默认普通核算方式比对明细计算类
 */
public class DefaultGenericCompareCalServiceImpl implements CompareCalService {
    /**
     * Prefix of every output key; unlike the dimension calculator, no row number follows it.
     */
    public static final String QTSFRTA_DTH_1 = "qtsfrta_dth_1#";


    /**
     * 汇总比对简表核算数据和申报缴款数据
     * @param orgId 组织id
     * @param baseTaxId 税种id
     * @param startdate 开始时间
     * @param enddate   结束时间
     * @return 比对明细
     */
    @Override
    public List<Map<String, Object>> calcCompareDetails(String orgId, Long baseTaxId, Date startdate, Date enddate) {
        // Holds at most one map, and is empty when orgId is blank or either date is null.
        List<Map<String, Object>> maps = new ArrayList<>(16);

        if(StringUtil.isNotBlank(orgId) && startdate != null && enddate != null) {
            HashMap<String, Object> resultMap = new HashMap<>(16);

            // 未设置核算组织时，取按职能过滤后的第一个组织
            Long accountOrg = DraftService.getDefaultAccountOrg(Long.parseLong(orgId));
            // The fallback is the first org returned by filtering orgId with duty "10", or 0 when
            // the filter returns nothing.
            if(accountOrg == null){
                List<Long> result = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(Long.parseLong(orgId)), "10");
                accountOrg = EmptyCheckUtils.isNotEmpty(result)?result.get(0):Long.valueOf(0L);
            }

            String taxperiod = "";
            Optional<DynamicObject> cardRowOpt = OtherIncomeService.getCardRow(Long.valueOf(Long.parseLong(orgId)), TaxTypeEnum.getZspmIdByTaxTypeId(baseTaxId), startdate, enddate);
            if (cardRowOpt.isPresent()) {
                DynamicObject dynamicObject = cardRowOpt.get();
                taxperiod = dynamicObject.getString("taxperiod");
            }

            // 1、查询简表
            DynamicObjectCollection sjjtDetails = DraftService.querySjjtDetailForCompare(Long.parseLong(orgId), baseTaxId, startdate, enddate);

            // 2、查询缴款记录明细
            DynamicObjectCollection payRecordDetails = DraftService.queryPayRecordDetailForCompare(Long.parseLong(orgId), baseTaxId, startdate, enddate);

            // A null draft or pay record collection counts as a zero total.
            BigDecimal jtse = sjjtDetails == null ? BigDecimal.ZERO : sjjtDetails.stream().map(c -> c.getBigDecimal("jtynsesum")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sbse = payRecordDetails == null ? BigDecimal.ZERO : payRecordDetails.stream().map(c -> c.getBigDecimal("entryentity.yjjemx")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The unfiltered total stands only when taxperiod is 'count'. Otherwise, including
            // when no card row set taxperiod, only records whose skssqq and skssqz equal the
            // requested dates are summed; e.g. 8 for this period plus 2 for another give 8.
            if (!"count".equals(taxperiod)) {
                // 按月预缴申报
                sbse = payRecordDetails == null ? BigDecimal.ZERO : payRecordDetails.stream().filter(s -> startdate.equals(s.getDate("skssqq")) && enddate.equals(s.getDate("skssqz"))).map(c -> c.getBigDecimal("entryentity.yjjemx")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }

            // The item entry holds the tax category looked up from the string form of the product
            // id, and the product entry holds the id itself.
            resultMap.put(QTSFRTA_DTH_1 + "qtsfrta_dth_zsxm", ZspmEnum.getTaxcatetoryByZspmId(String.valueOf(TaxTypeEnum.getZspmIdByTaxTypeId(baseTaxId))));
            resultMap.put(QTSFRTA_DTH_1 + "qtsfrta_dth_zspm", TaxTypeEnum.getZspmIdByTaxTypeId(baseTaxId));

            // Only the LJCLF tax gets a subitem: the first non-empty zszm name among the pay
            // records, converted to an id; when there is no such name the lookup receives "".
            if(BaseTaxCategory.LJCLF.equals(baseTaxId)){
                String zszmName = payRecordDetails == null ? "" : payRecordDetails.stream().map(c-> c.getString("entryentity.zszm")).filter(c-> StringUtil.isNotEmpty(c)).findFirst().orElse("");
                String zszm = OtherIncomeServiceHelper.getZszmIdByName(zszmName);
                resultMap.put(QTSFRTA_DTH_1 + "qtsfrta_dth_zszm", zszm);
            }

            resultMap.put(QTSFRTA_DTH_1 + "qtsfrta_dth_accountorg", accountOrg);
            // 简表计提应纳税额合计
            resultMap.put(QTSFRTA_DTH_1 + "qtsfrta_dth_jtse", jtse.toPlainString());

            // 申报缴款数据
            resultMap.put(QTSFRTA_DTH_1 + "qtsfrta_dth_sbse", sbse.toPlainString());

            maps.add(resultMap);
        }

        return maps;
    }
}
