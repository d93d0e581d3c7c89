/*
 * Computes accrual draft figures for several fee and tax types, each from one organisation's
 * ledger records for a declaration period. Ledger rows are queried per tax type and reduced by
 * getData, which sums amount fields but takes the first positive value for rate fields. A
 * collection rate is then read from the organisation's tax main data, and each chain of formulas
 * ends at jtynfe (or jtynse), which is the due amount minus the relief and the amount already
 * paid, each rounded HALF_UP to 2 places. The getDetailfor methods return plain-string maps, while
 * the setDetailfor methods write BigDecimal values onto an entry DynamicObject. Further helpers
 * query drafts, pay records, provision plans and code-rule numbers for comparison screens.
 */
package kd.taxc.totf.business.sjjt;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.PayRecordTaxtypeEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.totf.business.engine.impl.WaterFundAccrualDataService;
import kd.taxc.totf.business.engine.impl.WhsyjsfAccrualDataService;
import kd.taxc.totf.common.enums.TaxTypeEnum;
import kd.taxc.totf.common.enums.WhsyjsfTypeEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static, and no method keeps state between calls, so the helpers can be called in
 * any order.
 */
public class DraftService {
    private final static String TOTF_RULE_GHJF = "totf_rule_ghjf";

    /**
     * 各个税种列表展示
     */
    public static List<String> getListColumns(String taxtype) {
        // Gives the entry columns shown for a tax type. Each list matches the fields one
        // calculator writes: 024/025 match the yjfjs-based calculators, 026 matches
        // setDetailforWhsy, 023/034/036 match setDetailforCommon, and 027 matches
        // setDetailforCjrjybzj.
        if (TaxTypeEnum.TAXTYPE_024.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_025.getNumber().equals(taxtype)) {
            return Lists.newArrayList("zsxm","zspm","yjfjs","jcx","jfyj","zsbz","kcs","zsbl","ynfe","jmfe","yjfe","jtynfe");
        }
        // 文化事业建设费
        if (TaxTypeEnum.TAXTYPE_026.getNumber().equals(taxtype)) {
            return Lists.newArrayList("zsxm","zspm","yzsr","jcx","jfxse","feerate","ynfe","jmfe","yjfe","jtynfe");
        }
        else if (TaxTypeEnum.TAXTYPE_023.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_034.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_036.getNumber().equals(taxtype)) {
            return Lists.newArrayList("zsxm","zspm","ysx","jcx","yssdl","jfyj","flhdwse","sskcs","ynfe","jmfe","yjfe","jtynfe");
        }
        else if (TaxTypeEnum.TAXTYPE_027.getNumber().equals(taxtype)) {
            return Lists.newArrayList("zsxm","zspm","snzzzgzze","snzzzgrsnew","zapcjrjybl","snsjapcjrjyrsnew","snzzzgnpjgz","ynfe","jmfe","yjfe","jtynfe");
        }
        // Any other tax type, including null, gets an empty mutable list rather than null.
        return new ArrayList<>();
    }

    /**
     * Builds the formula tooltips keyed by column name for the same tax-type groups as
     * getListColumns. A type outside those groups gets an empty map, and since the groups are
     * disjoint, no key is written twice.
     */
    public static Map<String,String> getTips(String taxtype) {
        Map<String,String> map = new HashMap<>(16);
        if (TaxTypeEnum.TAXTYPE_024.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_025.getNumber().equals(taxtype)) {
            map.put("jfyj", ResManager.loadKDString("计费依据=应缴费基数-减除项","DraftService_0","taxc-totf",new Object[0]));
            map.put("ynfe", ResManager.loadKDString("应纳费额=（计费依据*征收标准-扣除数）*征收比例","DraftService_1","taxc-totf",new Object[0]));
            map.put("jtynfe", ResManager.loadKDString("计提应纳费额=应纳费额-减免费额-已缴费额","DraftService_2","taxc-totf",new Object[0]));
        }
        if (TaxTypeEnum.TAXTYPE_026.getNumber().equals(taxtype)) {
            map.put("jfxse", ResManager.loadKDString("计费销售额=应征收入-减除额","DraftService_3","taxc-totf",new Object[0]));
            map.put("ynfe", ResManager.loadKDString("应纳费额=计费销售额*费率","DraftService_4","taxc-totf",new Object[0]));
            map.put("jtynfe", ResManager.loadKDString("计提应纳费额=应纳费额-减免费额-已缴费额","DraftService_5","taxc-totf",new Object[0]));
        }
        if (TaxTypeEnum.TAXTYPE_023.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_034.getNumber().equals(taxtype) || TaxTypeEnum.TAXTYPE_036.getNumber().equals(taxtype)) {
            map.put("jfyj", ResManager.loadKDString("计税（费）依据=（应税项-减除项）*应税所得率","DraftService_6","taxc-totf",new Object[0]));
            map.put("ynfe", ResManager.loadKDString("应纳税（费）额=计税（费）依据*（费）率或单位税额-速算扣除数","DraftService_7","taxc-totf",new Object[0]));
            map.put("jtynfe", ResManager.loadKDString("计提应纳税（费）额=应纳税（费）额-减免税（费）额-已缴税（费）额","DraftService_8","taxc-totf",new Object[0]));
        }
        if (TaxTypeEnum.TAXTYPE_027.getNumber().equals(taxtype)) {
            map.put("snzzzgnpjgz", ResManager.loadKDString("上年在职职工年平均工资（或当地社会平均工资的2倍）=上年在职职工工资总额÷上年在职职工人数","DraftService_9","taxc-totf",new Object[0]));
            map.put("ynfe", ResManager.loadKDString("应纳费额=（上年在职职工人数*应安排残疾人就业比例-上年实际安排残疾人就业人数）*上年在职职工年平均工资（或当地社会平均工资的2倍）","DraftService_10","taxc-totf",new Object[0]));
            map.put("jtynfe", ResManager.loadKDString("计提应纳费额=应纳费额-减免费额-已缴费额","DraftService_11","taxc-totf",new Object[0]));
        }
        return map;
    }

    public static List<String> getAllColumns() {
        // Creates a throwaway, unsaved totf_sjjt_bill object only to read the property names of
        // its entryentity type, so the result follows the entity metadata rather than a hard-coded
        // list.
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("totf_sjjt_bill").getDynamicObjectCollection("entryentity")
                .getDynamicObjectType();
        List<String> collect = dynamicObjectType.getProperties().stream().map(s -> s.getName()).collect(Collectors.toList());
        return collect;
    }

    /**
     * Loads the ledger rows that lie wholly inside the period (startdate >= start and enddate <=
     * end), newest startdate first. That order matters because getData and getLatestData take the
     * first positive rate, which makes it the rate from the latest ledger. The ledger entity and
     * its field list depend on the tax type.
     */
    public static DynamicObjectCollection queryByAccount(TaxTypeEnum taxTypeEnum, Long orgId, Long taxtypeId, Date start, Date end) {
        String selectFields = "id,taxableitem,deductitem,taxrate,quickdeduction,deductionamount,bqyjse";
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("zspm", QCP.equals, taxTypeEnum.getZspmId());
        QFilter q3 = new QFilter("startdate", QCP.large_equals, start);
        QFilter q4 = new QFilter("enddate", QCP.less_equals, end);
        if (TaxTypeEnum.TAXTYPE_036 == taxTypeEnum) {
            return QueryServiceHelper.query("totf_embankment_account", selectFields, new QFilter[]{q1,q2,q3,q4},"startdate desc");
        } else if (TaxTypeEnum.TAXTYPE_023 == taxTypeEnum || TaxTypeEnum.TAXTYPE_034 == taxTypeEnum) {
            // Both this ledger and the 025 ledger also select zszm, and getDetailforTyjtdg and
            // getDetailforCzljclf group rows by it. The 036 ledger does not select it, so its rows
            // fall into a single group.
            return QueryServiceHelper.query("totf_otherincome_account", selectFields+",zszm", new QFilter[]{q1,q2,q3,q4},"startdate desc");
        } else if (TaxTypeEnum.TAXTYPE_025 == taxTypeEnum) {
            selectFields = "id,taxableitem,deductitem,taxrate,quickdeduction,deductionamount,bqyjse,zszm";
            return QueryServiceHelper.query("totf_jsxzsyxsf_account", selectFields, new QFilter[]{q1,q2,q3,q4},"startdate desc");
        } else if (TaxTypeEnum.TAXTYPE_30716 == taxTypeEnum ) {
            String selectField = "startdate,enddate,id,deductionamount,yjfjs, taxdeduction ,billno ,yjfjsjme ,quickdeduction ,bqyjse,zspm.id,zspm,zszm,rate";
            return QueryServiceHelper.query("totf_stbcbcf_account", selectField, new QFilter[]{q1,q2,q3,q4},"startdate desc");
        } else {
            // Tax types without a ledger get an empty collection. Callers then see zeros from
            // getData and a yssdl of ONE where they test for emptiness.
            return new DynamicObjectCollection();
        }
    }

    /**
     * Finds the rate in the organisation's qtsfentity rows. A row is kept when collectrate.name
     * equals zspmName, effectivestart <= startdate, and either effectiveend is empty or enddate <=
     * effectiveend. The rows are then narrowed by zszm, and amountrate of the first survivor is
     * returned. Failure, no data, a null startdate or no matching row all return ZERO.
     */
    public static BigDecimal getFeeRateByZszm(Long orgId, String zspmName, Date startdate, Date enddate, String zszmId) {
        // 获取征收比例
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
            if (startdate == null) {
                return BigDecimal.ZERO;
            }
            // Only the first organisation record is read, because the query is made for a single
            // orgId.
            DynamicObject orgObject = result.getData().get(0);
            DynamicObjectCollection qtsfentity = orgObject.getDynamicObjectCollection("qtsfentity");
            // A row with an effectiveend is rejected when enddate is null. For example, a rate
            // effective over months 1–12 matches a period of months 4–6, but not a period of
            // months 10–13.
            List<DynamicObject> collect = qtsfentity.stream().filter(s -> zspmName.equals(s.getDynamicObject("collectrate").getString("name")))
                    .filter(s -> startdate.compareTo(s.getDate("effectivestart")) >= 0)
                    .filter(s -> s.getDate("effectiveend") == null || (enddate != null && enddate.compareTo(s.getDate("effectiveend")) <= 0))
                    .collect(Collectors.toList());
            // A real zszm id keeps only the rows whose collectitem.id equals it. A null, empty or
            // "0" id instead keeps only the rows with no collectitem, so general and sub-item
            // rates never mix.
            if (StringUtils.isNotEmpty(zszmId) && !"0".equals(zszmId)) {
                collect = collect.stream().filter(s -> zszmId.equals(s.getString("collectitem.id"))).collect(Collectors.toList());
            }
            else {
                collect = collect.stream().filter(s -> s.get("collectitem") == null).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(collect)) {
                return BigDecimal.ZERO;
            }
            return collect.get(0).getBigDecimal("amountrate");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Looks up the rate by the enum's name with no zszm. Only rows without a collectitem can
     * therefore match.
     */
    public static BigDecimal getFeeRate(Long orgId, TaxTypeEnum taxTypeEnum, Date startdate, Date enddate) {
        String zspm = taxTypeEnum.getName();
        return getFeeRateByZszm(orgId, zspm, startdate, enddate, null);
    }

    /**
     * Finds the ledgers of an entity whose period overlaps the given one at all, with both ends
     * inclusive. A ledger ending exactly on startdate still counts. The organisation, tax office
     * and zspm are matched by number.
     */
    public static DynamicObjectCollection hasIntersection(String entityName, String orgNumber, Date startdate, Date enddate, String taxofficeNumber, String zspmNumber, List<Long> zszmIds) {
        // 查询与给定期间有交集的台账
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org.number", QCP.equals, orgNumber));
        list.add(new QFilter("taxoffice.number", QCP.equals, taxofficeNumber));
        list.add(new QFilter("zspm.number", QCP.equals, zspmNumber));
        list.add(new QFilter("startdate", QCP.less_equals, enddate));
        list.add(new QFilter("enddate", QCP.large_equals, startdate));
        // Only these two ledger entities carry zszm. An empty id list restricts the query to rows
        // with zszm 0, the value the detail builders use when no zszm applies.
        if ("totf_jsxzsyxsf_account".equals(entityName) || "totf_otherincome_account".equals(entityName)) {
            if (zszmIds.size() > 0) {
                list.add(new QFilter("zszm", QCP.in, zszmIds));
            } else {
                list.add(new QFilter("zszm", QCP.equals, 0L));
            }
        }
        return QueryServiceHelper.query(entityName, "id,billno,billstatus,startdate,enddate", list.toArray(new QFilter[0]));
    }

    /**
     * Matches a totf_sjjt_bill only when its skssqq and skssqz equal start and end exactly. An
     * overlapping bill with different bounds is not found, and only the id field is returned.
     */
    public static DynamicObject getOne(Long orgId, Long taxtypeId, Date start, Date end) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("taxtype.id", QCP.equals, taxtypeId);
        QFilter q3 = new QFilter("skssqq", QCP.equals, start);
        QFilter q4 = new QFilter("skssqz", QCP.equals, end);
        return QueryServiceHelper.queryOne("totf_sjjt_bill", "id", new QFilter[]{q1,q2,q3,q4});
    }

    /**
     * Deduction-item rows lying wholly inside the period, latest enddate first. Both culture-fee
     * calculators and getJcxAmountforWhsy sum their amount field.
     */
    public static DynamicObjectCollection queryTaxableDeductItemAccount(Long orgId, Date start, Date end) {
        String selectFields = "id,amount,accountorg.id,busdimension";
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("startdate", QCP.large_equals, start);
        QFilter q3 = new QFilter("enddate", QCP.less_equals, end);
        return QueryServiceHelper.query("totf_taxable_deduct_item", selectFields, new QFilter[]{q1,q2,q3},"enddate desc");
    }
    /**
     * Employment-fund rows inside the period, latest enddate first. This order lets getLatestData
     * take headcounts from the most recent record.
     */
    public static DynamicObjectCollection queryEmploymentFund(Long orgId, Date start, Date end) {
        String selectFields = "salary,staffnumbernew,ratio,disablednumbernew,deductionamount,bqyjse";
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("startdate", QCP.large_equals, start);
        QFilter q3 = new QFilter("enddate", QCP.less_equals, end);
        return QueryServiceHelper.query("totf_employment_fund", selectFields, new QFilter[]{q1,q2,q3},"enddate desc");
    }

    /**
     * Loads all totf_sjjt_bill headers for any of the given organisations and tax-type numbers,
     * with no period filter.
     */
    public static DynamicObjectCollection querySjjtBillByOrgAndTaxtype(List<Long> orgIds, List<String> taxTypeNumbers){
        QFilter q1 = new QFilter("org", QCP.in, orgIds);
        QFilter q2 = new QFilter("taxtype.number", QCP.in, taxTypeNumbers);
        return QueryServiceHelper.query("totf_sjjt_bill","id,org,taxtype.number,skssqq,skssqz",new QFilter[]{q1,q2});
    }
    /**
     * Returns the ruleentity.rule id of the first provision share plan found for the organisation,
     * category and period. It returns null when no plan is returned, and the result's success flag
     * is not read.
     */
    public static Long getPlanId(Long orgId, Long taxTypeId, Long taxationsysId, Date startDate, Date endDate) {
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper
                .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId),
                        taxTypeId, taxationsysId, startDate, endDate);
        if(EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject object = result.getData().get(0);
            Long id = object.getLong("ruleentity.rule");
            return id;
        }
        return null;
    }

    public static DynamicObject queryOneProvisionPlan(List<Long> orgIdList, Date startDate,Date endDate,Long categoryId,Long taxationsysId,String draftType) {
        // draftType is compared case-insensitively. "sjjt" sends true for the first flag and
        // "nssb" sends true for the second; each flag is otherwise null, so any other draftType
        // leaves both flags null.
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.querySharePlanByOrgIdsAndCategoryIdAndDateRange(orgIdList, categoryId, taxationsysId, startDate,endDate,"sjjt".equalsIgnoreCase(draftType) ? true : null,"nssb".equalsIgnoreCase(draftType) ? true : null);
        if(ObjectUtils.isNotEmpty(result) && result.isSuccess() && ObjectUtils.isNotEmpty(result.getData())) {
            List<DynamicObject> data = result.getData();
            if (!CollectionUtils.isEmpty(data)) {
                return result.getData().get(0);
            }
        }
        return null;
    }

    /**
     * Picks the account organisation linked to a tax organisation. The first entry flagged
     * isDefault wins, otherwise the first entry in the list is used, and null comes back when the
     * "data" list is empty.
     */
    public static Long getDefaultAccountOrg(Long taxOrg) {
        Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper
            .getOrgRelationAccountToTax(taxOrg, false);
        List<HashMap<String, Object>> orglist = (List<HashMap<String, Object>>) orgRelationAccountToTax.get("data");
        if (!CollectionUtils.isEmpty(orglist)) {
            return (Long) orglist.stream().filter(o -> (Boolean) o.get("isDefault"))
                    .map(s -> s.get("orgId"))
                    .findFirst()
                    .orElseGet(() -> (Long) orglist.get(0).get("orgId"));
        }
        return null;
    }

    /**
     * Reduces one field across ledger rows. For taxrate and ratio it returns the first value
     * greater than zero in list order, or ZERO if none is. Every other field is summed, so three
     * rows of 100, 50 and 0 give 150. An empty list gives ZERO.
     */
    public static BigDecimal getData(String field, List<DynamicObject> dynamicObjects) {
        if(CollectionUtils.isEmpty(dynamicObjects)) {
            return BigDecimal.ZERO;
        }
        if ("taxrate".equals(field) || "ratio".equals(field)) {
            return dynamicObjects.stream().filter(s -> s.get(field) != null && s.getBigDecimal(field).compareTo(BigDecimal.ZERO) > 0)
                    .map(s -> s.getBigDecimal(field))
                    .findFirst()
                    .orElseGet(() -> BigDecimal.ZERO);
        }
        else  {
            return dynamicObjects.stream()
                    .map(s -> s.getBigDecimal(field))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
    }

    /**
     * Works like the rate branch of getData but is used for headcounts. With rows ordered latest
     * first, headcounts of 0, 120 and 100 give 120, the newest positive one, rather than a sum.
     */
    private static BigDecimal getLatestData(String field, DynamicObjectCollection dynamicObjects) {
        if(CollectionUtils.isEmpty(dynamicObjects)) {
            return BigDecimal.ZERO;
        }
        return dynamicObjects.stream().filter(s -> s.get(field) != null && s.getBigDecimal(field).compareTo(BigDecimal.ZERO) > 0)
                .map(s -> s.getBigDecimal(field))
                .findFirst()
                .orElseGet(() -> BigDecimal.ZERO);
    }
    /**
     * Writes the 023/034/036 entry fields. jfyj = (ysx - jcx) * yssdl, ynfe = jfyj * flhdwse -
     * sskcs, and jtynfe = ynfe - jmfe - yjfe.
     */
    public static void setDetailforCommon(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum, DynamicObject entity) {
        DynamicObjectCollection account = queryByAccount(taxTypeEnum, orgId, taxTypeId, start, end);
        // 计费依据
        BigDecimal ysx = getData("taxableitem", account);
        BigDecimal jcx = getData("deductitem", account);
        // With no ledger rows the ratio defaults to 1 so that jfyj stays well defined. If rows
        // exist but none has a positive taxrate, yssdl is ZERO and jfyj becomes 0.00.
        BigDecimal yssdl = CollectionUtils.isEmpty(account) ? BigDecimal.ONE : getData("taxrate", account);
        entity.set("ysx", ysx);
        entity.set("jcx", jcx);
        entity.set("yssdl", yssdl);
        // Worked example: ysx 1000, jcx 200 and yssdl 1 give jfyj 800.00. A rate of 0.015 and
        // sskcs 0 then give ynfe 12.00, and jmfe 2 with yjfe 3 leave jtynfe 7.00.
        BigDecimal jfyj = ysx.subtract(jcx).multiply(yssdl).setScale(2, RoundingMode.HALF_UP);
        entity.set("jfyj", jfyj);
        BigDecimal flhdwse = getFeeRate(orgId,taxTypeEnum,start,end);
        entity.set("flhdwse", flhdwse);
        BigDecimal sskcs = getData("quickdeduction", account);
        entity.set("sskcs", sskcs);
        BigDecimal ynfe = jfyj.multiply(flhdwse).subtract(sskcs).setScale(2, RoundingMode.HALF_UP);
        entity.set("ynfe", ynfe);
        BigDecimal jmfe = getData("deductionamount", account);
        entity.set("jmfe", jmfe);
        BigDecimal yjfe = getData("bqyjse", account);
        entity.set("yjfe", yjfe);
        // Nothing here clamps at zero, so relief or prior payments above ynfe give a negative
        // jtynfe.
        entity.set("jtynfe", ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * 按台账计算计提底稿明细，台账无数据时返回一行零值明细
     */
    public static List<Map<String, String>> getDetailforTyjtdg(Long orgId, Date skssqq, Date skssqz, TaxTypeEnum taxTypeEnum) {
        ArrayList<Map<String,String>> result = new ArrayList<>(16);
        // Unlike getDetailforCzljclf, this method always returns at least one row. An empty ledger
        // yields a single zero row tagged with zszm "0".
        DynamicObjectCollection accountRecords = queryByAccount(taxTypeEnum,orgId, taxTypeEnum.getTaxTypeId(), skssqq, skssqz);
        if (accountRecords.size() == 0) {
            HashMap<String, String> resultMap = new HashMap<>(16);
            BigDecimal ysx = BigDecimal.ZERO;
            BigDecimal jcx = BigDecimal.ZERO;
            BigDecimal yssdl = BigDecimal.ONE;
            resultMap.put("ysx", ysx.toPlainString());
            resultMap.put("jcx", jcx.toPlainString());
            resultMap.put("yssdl", yssdl.toPlainString());
            // With ysx and jcx both zero, jsyj is 0.00, so ynse and jtynse come out as 0.00
            // whatever rate lhdwse holds. The rate is still looked up so that the row shows it.
            BigDecimal jsyj = ysx.subtract(jcx).multiply(yssdl).setScale(2, RoundingMode.HALF_UP);
            resultMap.put("jsyj", jsyj.toPlainString());
            // 获取征收比例
            BigDecimal lhdwse = getFeeRate(orgId, taxTypeEnum, skssqq, skssqz);
            resultMap.put("lhdwse", lhdwse.toPlainString());
            BigDecimal sskcs = BigDecimal.ZERO;
            resultMap.put("sskcs", sskcs.toPlainString());
            BigDecimal ynse = jsyj.multiply(lhdwse).subtract(sskcs).setScale(2, RoundingMode.HALF_UP);
            resultMap.put("ynse", ynse.toPlainString());
            resultMap.put("jmxzdm", "");
            BigDecimal jmse = BigDecimal.ZERO;
            resultMap.put("jmse", jmse.toPlainString());
            BigDecimal yjse = BigDecimal.ZERO;
            resultMap.put("yjse", yjse.toPlainString());
            BigDecimal jtynse = ynse.subtract(jmse).subtract(yjse).setScale(2, RoundingMode.HALF_UP);
            resultMap.put("jtynse", jtynse.toPlainString());
            resultMap.put("zszm", "0");
            result.add(resultMap);
        } else {
            // 按征收子目分组
            Map<String, List<DynamicObject>> collect = accountRecords.stream().collect(Collectors.groupingBy(a -> a.containsProperty("zszm") ? a.getString("zszm") : "0"));
            // Each zszm group becomes one result row, and groupingBy gives no defined order for
            // the rows. Groups are never empty, so yssdl always comes from getData("taxrate").
            collect.forEach((k,account) -> {
                HashMap<String, String> resultMap = new HashMap<>(16);
                BigDecimal ysx = getData("taxableitem", account);
                BigDecimal jcx = getData("deductitem", account);
                BigDecimal yssdl = CollectionUtils.isEmpty(account) ? BigDecimal.ONE : getData("taxrate", account);
                resultMap.put("ysx", ysx.toPlainString());
                resultMap.put("jcx", jcx.toPlainString());
                resultMap.put("yssdl", yssdl.toPlainString());
                BigDecimal jsyj = ysx.subtract(jcx).multiply(yssdl).setScale(2, RoundingMode.HALF_UP);
                resultMap.put("jsyj", jsyj.toPlainString());
                // 获取征收比例
                BigDecimal lhdwse = getFeeRate(orgId,taxTypeEnum,skssqq,skssqz);
                // The rate is looked up without the group's zszm. Every group therefore uses the
                // same rate, the one from rows that have no collectitem.
                resultMap.put("lhdwse", lhdwse.toPlainString());
                BigDecimal sskcs = getData("quickdeduction", account);
                resultMap.put("sskcs", sskcs.toPlainString());
                BigDecimal ynse = jsyj.multiply(lhdwse).subtract(sskcs).setScale(2, RoundingMode.HALF_UP);
                resultMap.put("ynse", ynse.toPlainString());
                resultMap.put("jmxzdm", "");
                BigDecimal jmse = getData("deductionamount", account);
                resultMap.put("jmse", jmse.toPlainString());
                BigDecimal yjse = getData("bqyjse", account);
                resultMap.put("yjse", yjse.toPlainString());
                BigDecimal jtynse = ynse.subtract(jmse).subtract(yjse).setScale(2, RoundingMode.HALF_UP);
                resultMap.put("jtynse", jtynse.toPlainString());
                // Reading zszm from the first row of the group gives the same value as the group
                // key k.
                if (account.get(0).containsProperty("zszm")) {
                    resultMap.put("zszm",account.get(0).getString("zszm"));
                } else {
                    resultMap.put("zszm","0");
                }
                result.add(resultMap);
            });
        }
        return result;
    }
    /**
     * Builds one string row for the water-fund type from yjfjs alone. jcx, kcs, jmfe and yjfe are
     * fixed at 0.00 and zsbl at 1.00, so ynfe is simply yjfjs * zsbz rounded; yjfjs 50000 at a
     * zsbz of 0.001 gives 50.00.
     */
    public static Map<String, String> getDetailforSljj(Long orgId, Date skssqq, Date skssqz, TaxTypeEnum taxTypeEnum) {
        HashMap<String, String> resultMap = new HashMap<>(16);
        // 应计费基数由水利基金计提数据服务计算
        BigDecimal yjfjs = WaterFundAccrualDataService.doCalcDetails(orgId, skssqq, skssqz, 0L);
        resultMap.put("yjfjs", yjfjs.toPlainString());
        BigDecimal jcx = new BigDecimal("0.00");
        BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("jcx", jcx.toPlainString());
        resultMap.put("jfyj", jfyj.toPlainString());
        // 获取征收比例
        BigDecimal zsbz = getFeeRate(orgId, taxTypeEnum, skssqq, skssqz);
        resultMap.put("zsbz", zsbz.toPlainString());
        BigDecimal kcs = new BigDecimal("0.00");
        resultMap.put("kcs", kcs.toPlainString());
        BigDecimal zsbl = new BigDecimal("1.00");
        resultMap.put("zsbl", zsbl.toPlainString());
        BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("ynfe", ynfe.toPlainString());
        BigDecimal jmfe = new BigDecimal("0.00");
        resultMap.put("jmxzdm","");
        resultMap.put("jmfe", jmfe.toPlainString());
        BigDecimal yjfe = new BigDecimal("0.00");
        resultMap.put("yjfe", yjfe.toPlainString());
        BigDecimal jtynfe = ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("jtynfe", jtynfe.toPlainString());
        return resultMap;
    }

    /**
     * Recomputes an existing water-fund entry. Only yjfjs and zsbz are refreshed, while jcx, kcs,
     * zsbl, jmfe and yjfe are read back from the entity, so values already stored there are kept
     * and feed the new totals.
     */
    public static void setDetailforSljj(Long orgId, Date start, Date end, TaxTypeEnum taxTypeEnum, long id, DynamicObject entity) {
        BigDecimal yjfjs = WaterFundAccrualDataService.doCalcDetails(orgId, start, end, id);
        entity.set("yjfjs",yjfjs);
        BigDecimal jcx = entity.getBigDecimal("jcx");
        BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, RoundingMode.HALF_UP);
        entity.set("jfyj",jfyj);
        // 获取征收比例
        BigDecimal zsbz = getFeeRate(orgId, taxTypeEnum, start, end);
        entity.set("zsbz",zsbz);
        BigDecimal kcs = entity.getBigDecimal("kcs");
        BigDecimal zsbl = entity.getBigDecimal("zsbl");
        // The order of operations is ((jfyj * zsbz) - kcs) * zsbl. For example, jfyj 1000, zsbz
        // 0.5, kcs 20 and zsbl 0.8 give (500 - 20) * 0.8 = 384.00.
        BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, RoundingMode.HALF_UP);
        entity.set("ynfe",ynfe);
        BigDecimal jmfe = entity.getBigDecimal("jmfe");
        BigDecimal yjfe = entity.getBigDecimal("yjfe");
        entity.set("jtynfe",ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Sums the deduction amounts for the culture fee. When isdimprovision is exactly "true", only
     * rows whose "accountorg.id#busdimension" key equals dimKey are summed, and an absent key
     * gives ZERO. Any other value sums every row in the period.
     */
    public static BigDecimal getJcxAmountforWhsy(Long orgId, Date skssqq, Date skssqz, String isdimprovision, String dimKey) {
        DynamicObjectCollection accounts = queryTaxableDeductItemAccount(orgId, skssqq, skssqz);
        if (StringUtils.isNotBlank(isdimprovision) && "true".equals(isdimprovision)) {
            // Keys are built from string forms, so dimKey must use the same "#" format. Account
            // org 101 with busdimension 5 gives the key "101#5".
            Map<String, List<DynamicObject>> accountMap = accounts.stream().collect(Collectors.groupingBy(a -> a.getString("accountorg.id") + "#" + a.getString("busdimension")));
            if (accountMap.containsKey(dimKey)) {
                return getData("amount", accountMap.get(dimKey));
            } else {
                return BigDecimal.ZERO;
            }
        } else {
            return getData("amount", accounts);
        }
    }

    /**
     * Builds the culture-fee string row: jfxse = yzsr - jce, ynfe = jfxse * fl, with jmfe and yjfe
     * fixed at 0.00. The map keys jce and fl hold what setDetailforWhsy stores as jcx and feerate.
     */
    public static Map<String, String> getDetailforWhsy(Long orgId, Date skssqq, Date skssqz, TaxTypeEnum taxTypeEnum) {
        HashMap<String, String> resultMap = new HashMap<>(16);
        DynamicObjectCollection account = queryTaxableDeductItemAccount(orgId, skssqq, skssqz);
        BigDecimal jce;
        // Whether deduction rows exist decides the zszm tag. Rows present give the GGFW zszm from
        // WhsyjsfTypeEnum, and no rows give "0".
        if (!account.isEmpty()) {
            resultMap.put("zszm", String.valueOf(WhsyjsfTypeEnum.GGFW.getZszm()));
            jce = getData("amount", account);
        }
        else {
            resultMap.put("zszm", "0");
            jce = BigDecimal.ZERO;
        }
        BigDecimal yzsr = WhsyjsfAccrualDataService.doCalcDetails(orgId, skssqq, skssqz, 0L);
        resultMap.put("yzsr", yzsr.toPlainString());
        resultMap.put("jce", jce.toPlainString());
        // Nothing clamps jfxse, so deductions above income give a negative jfxse and a negative
        // ynfe.
        BigDecimal jfxse = yzsr.subtract(jce).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("jfxse", jfxse.toPlainString());
        BigDecimal fl = getFeeRate(orgId,taxTypeEnum,skssqq,skssqz);
        resultMap.put("fl", fl.toPlainString());
        BigDecimal ynfe = jfxse.multiply(fl).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("ynfe", ynfe.toPlainString());
        BigDecimal jmfe = new BigDecimal("0.00");
        resultMap.put("jmfe", jmfe.toPlainString());
        BigDecimal yjfe = new BigDecimal("0.00");
        resultMap.put("yjfe", yjfe.toPlainString());
        BigDecimal jtynfe = ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("jtynfe", jtynfe.toPlainString());
        return resultMap;
    }

    /**
     * Recomputes a culture-fee entry. yzsr, jcx, jfxse, feerate and ynfe are overwritten from
     * fresh data, while jmfe and yjfe are read back from the entity before jtynfe is derived.
     */
    public static void setDetailforWhsy(Long orgId, Date start, Date end, TaxTypeEnum taxTypeEnum, long id, DynamicObject entity) {
        DynamicObjectCollection account = queryTaxableDeductItemAccount(orgId, start, end);
        BigDecimal yzsr = WhsyjsfAccrualDataService.doCalcDetails(orgId, start, end, id);
        entity.set("yzsr", yzsr);
        // jcx is rebuilt from every deduction row in the period, with no per-dimension split, so
        // any jcx already stored on the entity is replaced.
        BigDecimal jcx = getData("amount", account);
        entity.set("jcx", jcx);
        BigDecimal jfxse = yzsr.subtract(jcx).setScale(2, RoundingMode.HALF_UP);
        entity.set("jfxse", jfxse);
        BigDecimal feerate = getFeeRate(orgId,taxTypeEnum,start,end);
        entity.set("feerate", feerate);
        BigDecimal ynfe = jfxse.multiply(feerate).setScale(2, RoundingMode.HALF_UP);
        entity.set("ynfe", ynfe);
        BigDecimal jmfe = entity.getBigDecimal("jmfe");
        BigDecimal yjfe = entity.getBigDecimal("yjfe");
        entity.set("jtynfe",ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Every base and deduction amount here is a 0.00 constant and zsbl is 1.00. The returned ynfe
     * and jtynfe are therefore 0.00, and only zsbz comes from data.
     */
    public static Map<String, String> getDetailforStbcbcf(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum) {
        HashMap<String, String> resultMap = new HashMap<>(16);
        BigDecimal yjfjs = new BigDecimal("0.00");
        resultMap.put("yjfjs", yjfjs.toPlainString());
        BigDecimal jcx = new BigDecimal("0.00");
        BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("jcx", jcx.toPlainString());
        resultMap.put("jfyj", jfyj.toPlainString());
        // 获取征收比例
        BigDecimal zsbz = getFeeRate(orgId, taxTypeEnum, start, end);
        resultMap.put("zsbz", zsbz.toPlainString());
        BigDecimal kcs = new BigDecimal("0.00");
        resultMap.put("kcs", kcs.toPlainString());
        BigDecimal zsbl = new BigDecimal("1.00");
        resultMap.put("zsbl", zsbl.toPlainString());
        BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("ynfe", ynfe.toPlainString());
        BigDecimal jmfe = new BigDecimal("0.00");
        resultMap.put("jmxzdm","");
        resultMap.put("jmfe", jmfe.toPlainString());
        BigDecimal yjfe = new BigDecimal("0.00");
        resultMap.put("yjfe", yjfe.toPlainString());
        BigDecimal jtynfe = ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("jtynfe", jtynfe.toPlainString());
        return resultMap;
    }
    /**
     * Builds one string row per zszm value found in this tax type's ledger. An empty ledger
     * returns an empty list, not a zero row.
     */
    public static ArrayList<Map<String, String>> getDetailforCzljclf(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum) {
        ArrayList<Map<String,String>> list = new ArrayList<>(16);
        DynamicObjectCollection accounts = queryByAccount(taxTypeEnum,orgId, taxTypeId, start, end);
        // Rows are grouped by the raw zszm value, and that same value, turned into a string,
        // selects the rate and tags the row.
        Map<Object, List<DynamicObject>> zszmGroup = accounts.stream().collect(Collectors.groupingBy(a -> a.get("zszm")));
        zszmGroup.forEach((k,account) -> {
            Map<String, String> resultMap = new HashMap<>(16);
            BigDecimal yjfjs = getData("taxableitem", account);
            resultMap.put("yjfjs", yjfjs.toPlainString());
            BigDecimal jcx = getData("deductitem", account);
            resultMap.put("jcx", jcx.toPlainString());
            BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, RoundingMode.HALF_UP);
            resultMap.put("jfyj", jfyj.toPlainString());
            // Unlike setDetailforCzljclf, the rate here is matched to each group's own zszm
            // through getFeeRateByZszm, so sub-items can carry different rates.
            String zspm = taxTypeEnum.getName();
            // 按征收子目获取征收比例
            BigDecimal zsbz = getFeeRateByZszm(orgId, zspm, start, end, k == null ? "0" : k.toString());
            resultMap.put("zsbz", zsbz.toPlainString());
            BigDecimal kcs = getData("quickdeduction", account);
            resultMap.put("kcs", kcs.toPlainString());
            // zsbl is the first positive taxrate in the group. It falls back to ZERO, not ONE,
            // when no row has one, because the group is never empty.
            BigDecimal zsbl = CollectionUtils.isEmpty(account) ? BigDecimal.ONE : getData("taxrate", account);
            resultMap.put("zsbl", zsbl.toPlainString());
            // Worked example: taxableitem 1200.50 and deductitem 200.50 give jfyj 1000.00. With
            // zsbz 0.5, kcs 20 and zsbl 0.8, ynfe = (500 - 20) * 0.8 = 384.00.
            BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, RoundingMode.HALF_UP);
            resultMap.put("ynfe", ynfe.toPlainString());
            BigDecimal jmfe = getData("deductionamount", account);
            resultMap.put("jmxzdm","");
            resultMap.put("jmfe", jmfe.toPlainString());
            BigDecimal yjfe = getData("bqyjse", account);
            resultMap.put("yjfe", yjfe.toPlainString());
            BigDecimal jtynfe = ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP);
            resultMap.put("jtynfe", jtynfe.toPlainString());
            resultMap.put("zszm",String.valueOf(k));
            list.add(resultMap);
        });
        return list;
    }
    /**
     * Fills a single entry from all ledger rows together. The rate comes from getFeeRate, which
     * uses only rows with no collectitem, not a per-zszm lookup.
     */
    public static void setDetailforCzljclf(Long orgId, Long taxTypeId, Date start, Date end, TaxTypeEnum taxTypeEnum, DynamicObject entity) {
        DynamicObjectCollection account = queryByAccount(taxTypeEnum,orgId, taxTypeId, start, end);
        BigDecimal yjfjs = getData("taxableitem", account);
        entity.set("yjfjs", yjfjs);
        BigDecimal jcx = getData("deductitem", account);
        entity.set("jcx", jcx);
        BigDecimal jfyj = yjfjs.subtract(jcx).setScale(2, RoundingMode.HALF_UP);
        entity.set("jfyj", jfyj);
        // 获取征收比例
        BigDecimal zsbz = getFeeRate(orgId, taxTypeEnum, start, end);
        entity.set("zsbz", zsbz);
        BigDecimal kcs = getData("quickdeduction", account);
        entity.set("kcs", kcs);
        // An empty ledger makes zsbl ONE, while rows without a positive taxrate make it ZERO, and
        // then ynfe is 0.00.
        BigDecimal zsbl = CollectionUtils.isEmpty(account) ? BigDecimal.ONE : getData("taxrate", account);
        entity.set("zsbl", zsbl);
        BigDecimal ynfe = jfyj.multiply(zsbz).subtract(kcs).multiply(zsbl).setScale(2, RoundingMode.HALF_UP);
        entity.set("ynfe", ynfe);
        BigDecimal jmfe = getData("deductionamount", account);
        entity.set("jmfe", jmfe);
        BigDecimal yjfe = getData("bqyjse", account);
        entity.set("yjfe", yjfe);
        entity.set("jtynfe",ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * Builds the string row for type 027. Salary is summed over all rows, while the headcounts
     * come from the latest positive record and the ratio from the first positive one. The keys
     * snzzzggzze and snzzzgrs differ from the entity names used by setDetailforCjrjybzj.
     */
    public static Map<String, String> getDetailforCjrjybzj(Long orgId, Date start, Date end) {
        HashMap<String, String> resultMap = new HashMap<>(16);
        DynamicObjectCollection account = queryEmploymentFund(orgId, start, end);
        BigDecimal snzzzggzze = getData("salary", account);
        resultMap.put("snzzzggzze", snzzzggzze.toPlainString());
        BigDecimal snzzzgrs = getLatestData("staffnumbernew", account);
        resultMap.put("snzzzgrs", snzzzgrs.toPlainString());
        BigDecimal yapcjrjybl = getData("ratio", account);
        resultMap.put("yapcjrjybl", yapcjrjybl.toPlainString());
        BigDecimal snsjjyrs = getLatestData("disablednumbernew", account);
        resultMap.put("snsjjyrs", snsjjyrs.toPlainString());
        // The average wage is total salary divided by headcount at scale 2. A null result from the
        // divide helper is shown and used as ZERO.
        BigDecimal snnpjgz = BigDecimalUtil.divideObject(snzzzggzze,snzzzgrs,2);
        // 上年在职职工年平均工资（或当地社会平均工资的2倍）
        resultMap.put("snnpjgz", (snnpjgz == null ? BigDecimal.ZERO : snnpjgz).toPlainString());
        // 应纳费额=（上年在职职工人数*应安排残疾人就业比例-上年实际安排残疾人就业人数）*上年在职职工年平均工资（或当地社会平均工资的2倍）
        BigDecimal ynfe = (snzzzgrs.multiply(yapcjrjybl).subtract(snsjjyrs)).multiply(snnpjgz != null ? snnpjgz : BigDecimal.ZERO).setScale(2,RoundingMode.HALF_UP);
        // A shortfall below zero is clamped to 0. Example: 200 staff at ratio 0.015 give 3
        // required, minus 1 employed leaves 2, and at an average of 80000.00 ynfe is 160000.00;
        // with 4 employed the result would be negative and is clamped to 0.00.
        if (ynfe.compareTo(BigDecimal.ZERO) < 0) {
            ynfe = BigDecimal.ZERO;
        }
        resultMap.put("ynfe", ynfe.toPlainString());
        BigDecimal jmfe = getData("deductionamount", account);
        resultMap.put("jmfe", jmfe.toPlainString());
        BigDecimal yjfe = getData("bqyjse", account);
        resultMap.put("yjfe", yjfe.toPlainString());
        // The clamp covers only ynfe, so jtynfe can still go negative when jmfe plus yjfe exceed
        // it.
        BigDecimal jtynfe = ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP);
        resultMap.put("jtynfe", jtynfe.toPlainString());
        return resultMap;
    }

    /**
     * Performs the same computation as getDetailforCjrjybzj, but stores BigDecimal values on the
     * entry under its own field names, such as snzzzgrsnew and snsjapcjrjyrsnew.
     */
    public static void setDetailforCjrjybzj(Long orgId,Date start, Date end, DynamicObject entity) {
        DynamicObjectCollection account = queryEmploymentFund(orgId, start, end);
        BigDecimal snzzzgzze = getData("salary", account);
        entity.set("snzzzgzze", snzzzgzze);
        BigDecimal snzzzgrs = getLatestData("staffnumbernew", account);
        entity.set("snzzzgrsnew", snzzzgrs);
        BigDecimal zapcjrjybl = getData("ratio", account);
        entity.set("zapcjrjybl", zapcjrjybl);
        BigDecimal snsjapcjrjyrs = getLatestData("disablednumbernew", account);
        entity.set("snsjapcjrjyrsnew", snsjapcjrjyrs);
        BigDecimal snzzzgnpjgz = BigDecimalUtil.divideObject(snzzzgzze,snzzzgrs,2);
        // 上年在职职工年平均工资（或当地社会平均工资的2倍）
        entity.set("snzzzgnpjgz", snzzzgnpjgz == null ? BigDecimal.ZERO : snzzzgnpjgz);
        // 应纳费额=（上年在职职工人数*应安排残疾人就业比例-上年实际安排残疾人就业人数）*上年在职职工年平均工资（或当地社会平均工资的2倍）
        BigDecimal ynfe = (snzzzgrs.multiply(zapcjrjybl).subtract(snsjapcjrjyrs)).multiply(snzzzgnpjgz != null ? snzzzgnpjgz : BigDecimal.ZERO).setScale(2,RoundingMode.HALF_UP);
        if (ynfe.compareTo(BigDecimal.ZERO) < 0) {
            ynfe = BigDecimal.ZERO;
        }
        entity.set("ynfe", ynfe);
        BigDecimal jmfe = getData("deductionamount", account);
        entity.set("jmfe", jmfe);
        BigDecimal yjfe = getData("bqyjse", account);
        entity.set("yjfe", yjfe);
        entity.set("jtynfe",ynfe.subtract(jmfe).subtract(yjfe).setScale(2, RoundingMode.HALF_UP));
    }
    /**
     * Seven zspm ids.
     */
    public static List<Long> getZspmList() {
        return Lists.newArrayList(ZspmConstant.ID_GHJH_ZPSM, ZspmConstant.ID_GHCBJ_ZPSM, ZspmConstant.ID_DFSLJSJJ_ZPSM, ZspmConstant.ID_DWFHF_ZPSM, ZspmConstant.ID_CZLJCLF_ZPSM, ZspmConstant.ID_WHSYJSF_ZPSM, ZspmConstant.ID_CJRJYBZJ_ZPSM);
    }

    /**
     * The same seven ids plus ID_STBCBCF_ZPSM, giving eight.
     */
    public static List<Long> getJtdgZspmList() {
        return Lists.newArrayList(ZspmConstant.ID_GHJH_ZPSM, ZspmConstant.ID_GHCBJ_ZPSM, ZspmConstant.ID_DFSLJSJJ_ZPSM, ZspmConstant.ID_DWFHF_ZPSM, ZspmConstant.ID_CZLJCLF_ZPSM, ZspmConstant.ID_WHSYJSF_ZPSM, ZspmConstant.ID_CJRJYBZJ_ZPSM, ZspmConstant.ID_STBCBCF_ZPSM);
    }

    /**
     * Reads a single totf_compare_list row with a fixed field list. If several rows match,
     * queryOne returns just one.
     */
    public static DynamicObject queryDraft(QFilter[] qFilters) {
        return QueryServiceHelper.queryOne("totf_compare_list","id,billno,org,taxtype,frequency,taxauthority",qFilters);
    }

    /**
     * Reads the same kind of single row from any draft entity, but with a field list that adds
     * accountorg and accrualplan.
     */
    public static DynamicObject queryDraft(String entityName, QFilter[] qFilters) {
        return QueryServiceHelper.queryOne(entityName,"id,billno,org,accountorg,taxtype,accrualplan",qFilters);
    }

    /**
     * Builds an unsaved totf_compare_list object holding org and the period, which the code rule
     * can read, and returns the number the rule service generates for it. The object itself is not
     * saved by this method.
     */
    public static String geCompareDrateNumber(Date startDate, Date endDate, String orgId) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("totf_compare_list");
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", startDate);
        dynamicObject.set("skssqz", endDate);
        return codeRuleService.getNumber("totf_compare_list",dynamicObject, null);
    }

    /**
     * Loads the tpo_declare_main_tsd declarations whose period lies inside the range, restricted
     * to billstatus "C" and templatetype "QTSF_JTDG".
     */
    public static DynamicObjectCollection querySjjtDetailForCompare(Long orgId, Long taxTypeId, Date start, Date end) {
        // 根据组织、税种、起始、截止时间获取上游申报明细数据
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("taxtype", QCP.equals, taxTypeId);
        QFilter q3 = new QFilter("skssqq", QCP.large_equals, start);
        // The upper bound is DateUtils.getDayLast(end), not end itself, whereas the two pay-record
        // queries compare against end directly.
        QFilter q4 = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(end));
        QFilter q5 = new QFilter("billstatus", QCP.equals, "C");
        // 按模板类型过滤
        QFilter templateTypeFilter = new QFilter("templatetype", QCP.equals, "QTSF_JTDG");
        return QueryServiceHelper.query("tpo_declare_main_tsd", "id,billno,jtynsesum", new QFilter[]{q1,q2,q3,q4,q5,templateTypeFilter});
    }

    /**
     * Same organisation, tax type, period and status filter as querySjjtDetailForCompare, but
     * against totf_jtdg_list and with no template-type filter.
     */
    public static DynamicObjectCollection querySjjtDetailForDimCompare(Long orgId, Long taxTypeId, Date start, Date end) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("taxtype", QCP.equals, taxTypeId);
        QFilter q3 = new QFilter("skssqq", QCP.large_equals, start);
        QFilter q4 = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(end));
        QFilter q5 = new QFilter("billstatus", QCP.equals, "C");
        return QueryServiceHelper.query("totf_jtdg_list", "id,billno", new QFilter[]{q1,q2,q3,q4,q5});
    }
    public static DynamicObjectCollection queryPayRecordDetailForCompare(Long orgId, Long taxTypeId, Date start, Date end) {
        // 根据组织、税种、起始、截止时间获取纳税记录数据
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        // The taxtype filter value is taxTypeId passed through
        // PayRecordTaxtypeEnum.getTaxtypeByBaseTaxId, not the id itself. The selected fields
        // include the entry-level amounts with their zszm, accorg and busdimension.
        QFilter q2 = new QFilter("taxtype", QCP.equals, PayRecordTaxtypeEnum.getTaxtypeByBaseTaxId(taxTypeId));
        QFilter q3 = new QFilter("skssqq", QCP.large_equals, start);
        QFilter q4 = new QFilter("skssqz", QCP.less_equals, end);
        return QueryServiceHelper.query("bdtaxr_pay_record", "id,org,taxtype,skssqq,skssqz,entryentity.yjjemx,entryentity.zszm,entryentity.accorg,entryentity.busdimension", new QFilter[]{q1,q2,q3,q4});
    }

    /**
     * Uses the same filters as queryPayRecordDetailForCompare but selects no
     * entryentity.busdimension.
     */
    public static DynamicObjectCollection queryPayRecordDetailForDimCompare(Long orgId, Long taxTypeId, Date start, Date end) {
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("taxtype", QCP.equals, PayRecordTaxtypeEnum.getTaxtypeByBaseTaxId(taxTypeId));
        QFilter q3 = new QFilter("skssqq", QCP.large_equals, start);
        QFilter q4 = new QFilter("skssqz", QCP.less_equals, end);
        return QueryServiceHelper.query("bdtaxr_pay_record", "id,org,taxtype,skssqq,skssqz,entryentity.zszm,entryentity.accorg,entryentity.yjjemx", new QFilter[]{q1,q2,q3,q4});
    }
    /**
     * Returns the first tax-office id for the organisation.
     */
    public static Long getTaxoffice(Long orgId) {
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(orgId));
        if (listTaxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(listTaxResult.getData())) {
            return listTaxResult.getData().get(0);
        } else {
            // Failure or no data gives 0L, not null, so callers must test for 0L.
            return 0L;
        }
    }
}
