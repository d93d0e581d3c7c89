/*
 * Builds rows for an organisation that show which other-taxes cards apply to an account entity and
 * whether an account already exists. ZSPM_MAP picks the collection-rate numbers for each entity,
 * and getTaxCardInfo filters the organisation's card entries by them. The dated getTaxCardDatas
 * turns effective cards into period rows and asks TaxAccountService.hasAccount for any existing
 * bill. The undated overload lists the raw card data instead.
 */
package kd.taxc.totf.business.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @function: 其他税费卡片信息, 用以判断是否生成台账
 **/
public class TaxInfoServiceHelper {
    /**
     * Maps an account entity to the collection-rate numbers of the cards it uses. An entity that
     * is not a key here uses no cards.
     */
    private static final Map<String, List<String>> ZSPM_MAP = new HashMap<>();
    static {
        // 印花税
        ZSPM_MAP.put("totf_otherincome_account", Arrays.asList("0086","0087"));
        // 契税 0091
        ZSPM_MAP.put("totf_jsxzsyxsf_account", Collections.singletonList("0091"));
    }

    public static List<Map<String, Object>> getTaxCardDatas(String orgname, Long orgid, Date date, String accountEntity) {
        List<Map<String, Object>> list = new ArrayList<>();
        // preMonth is the first day of the month before date, so a date anywhere in month M tests
        // cards against day 1 of month M−1.
        Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
        List<DynamicObject> cards = getTaxCardInfo(orgid, ZSPM_MAP.getOrDefault(accountEntity, Collections.emptyList()));
        if (!cards.isEmpty()) {
            // A card whose effectivestart equals preMonth is kept directly; otherwise
            // DateUtils.isEffectiveDate decides from its start and end.
            List<DynamicObject> okcards = cards.stream()
                    .filter(e ->
                            preMonth.equals(e.getDate("effectivestart"))?true:
                                    DateUtils.isEffectiveDate(preMonth, e.getDate("effectivestart"), e.getDate("effectiveend"))).collect(Collectors.toList());
            for (DynamicObject cardObj : okcards) {
                HashMap<String, Object> map = new HashMap<>();
                String taxlimit = cardObj.getString("taxperiod");
                // getSkssqzMap derives the period start ("skssqq") and end ("skssqz") from date
                // and the card's taxperiod; when it stays null, the card adds no row.
                Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(date, taxlimit);
                // A "count" taxperiod with no derived period falls back to the single day of date.
                if(skssqzMap == null && "count".equals(taxlimit)) {
                    skssqzMap = new HashMap<>();
                    skssqzMap.put("skssqq", DateUtils.getDayFirst(date));
                    skssqzMap.put("skssqz", DateUtils.getDayLast(date));
                }
                if (skssqzMap != null) {
                    Date startdate = skssqzMap.get("skssqq");
                    Date enddate = skssqzMap.get("skssqz");
                    map.put("org", orgname);
                    map.put("taxlimit", taxlimit);
                    map.put("startdate", startdate);
                    // enddate is stored through getDayFirst, the same normalisation hasAccount
                    // applies to its filter, so the stored value and the lookup agree.
                    map.put("enddate", DateUtils.getDayFirst(enddate));
                    String zspm = cardObj.getString("collectrate.id");
                    map.put("zspm", zspm);
                    Long zszm = cardObj.getLong("collectitem.id");
                    map.put("zszm", zszm);
                    map.put("rate", cardObj.get("amountrate"));
                    // 判断是否生成
                    String billno = TaxAccountService.hasAccount(orgid, startdate, enddate, accountEntity, zszm == null ? null : zszm.toString(), zspm);
                    map.put("isgenerated", billno != null);
                    map.put("existbillno", billno);
                    list.add(map);
                }
                // 印花税&契税 按卡片逐条处理, 其他台账只取第一张卡片
                if(!"totf_jsxzsyxsf_account".equals(accountEntity) && !"totf_otherincome_account".equals(accountEntity)){
                    break;
                }
            }
        }
        return list;
    }
    
    /**
     * This overload does no effective-date filtering, period derivation or account lookup. Every
     * matching card gives a row whose startdate and enddate are its stored effective range.
     */
    public static List<Map<String, Object>> getTaxCardDatas(Long orgid, String accountEntity) {
        List<Map<String, Object>> list = new ArrayList<>();
        List<DynamicObject> cards = getTaxCardInfo(orgid, ZSPM_MAP.getOrDefault(accountEntity, Collections.emptyList()));
        if (!cards.isEmpty()) {
            for (DynamicObject cardObj : cards) {
                HashMap<String, Object> map = new HashMap<>();
                String taxlimit = cardObj.getString("taxperiod");
                map.put("taxlimit", taxlimit);
                map.put("startdate", cardObj.get("effectivestart"));
                map.put("enddate", cardObj.get("effectiveend"));
                map.put("rate", cardObj.get("amountrate"));
                String zspm = cardObj.getString("collectrate.id");
                map.put("zspm", zspm);
                Long zszm = cardObj.getLong("collectitem.id");
                map.put("zszm", zszm);
                list.add(map);
            }
        }
        return list;
    }

    private static List<DynamicObject> getTaxCardInfo(Long orgid, List<String> zspmList) {
        // Only the first tax main returned is used; a failed or empty result gives an empty list.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
        if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            // 取税务主体的其他税费卡片, 按征收品目过滤
            List<DynamicObject> taxMains = result.getData();
            DynamicObject taxMain = taxMains.get(0);
            return taxMain.getDynamicObjectCollection("qtsfentity").stream()
                    .filter(d-> zspmList.contains(d.getString("collectrate.number"))).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
