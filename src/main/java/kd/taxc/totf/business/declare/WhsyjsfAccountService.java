/*
 * Lists, for an organisation and period date, each culture fee card in effect in the month before
 * date. Each row carries the card's period, rate and collection item, and whether an autofetched
 * account already exists. getTaxCard keeps entries numbered "0096" from the first tax main.
 * getData filters those by effective date, derives each card's period, and checks
 * totf_whsyjsf_account once per card's collection item. Cards with no derivable period give no
 * row.
 */
package kd.taxc.totf.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WhsyjsfAccountService {
    private static final Log logger = LogFactory.getLog(WhsyjsfAccountService.class);
    private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";
    /**
     * 文化事业建设费台账卡片
     */
    private static List<DynamicObject> getTaxCard(Long orgid) {
        // A failed or empty tax-main result returns an empty list, so getData returns an empty
        // list too.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
        if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            List<DynamicObject> taxMains = result.getData();
            DynamicObject taxMain = taxMains.get(0);
            return taxMain.getDynamicObjectCollection("qtsfentity").stream()
                    .filter(d->
                            "0096".equals(d.getString("collectrate.number"))).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 获取卡片与已生成台账信息
     * @param date 所属期
     */
    public static List<Map<String, Object>> getData(String orgname, Long orgid, Date date) {
        List<Map<String, Object>> maps = new ArrayList<>();
        // 判断是否有计提卡片
        List<DynamicObject> cards = getTaxCard(orgid);
        Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
        // A card whose effectivestart equals preMonth is kept directly; otherwise
        // DateUtils.isEffectiveDate decides from its start and end.
        List<DynamicObject> cardList = cards.stream().filter(e-> {
            return preMonth.equals(e.getDate("effectivestart"))?true:
            DateUtils.isEffectiveDate(preMonth, e.getDate("effectivestart"), e.getDate("effectiveend"));
        }).collect(Collectors.toList());
        // When no card passes the filter, the loop adds nothing and an empty list is returned; the
        // JSON log runs whenever the organisation has any "0096" card.
        if (EmptyCheckUtils.isNotEmpty(cards)) {
            for (DynamicObject card : cardList) {
                HashMap<String, Object> map = new HashMap<>();
                String taxlimit = card.getString("taxperiod");
                Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(date, taxlimit);
                if(skssqzMap != null) {
                    Date startdate = skssqzMap.get("skssqq");
                    Date enddate = skssqzMap.get("skssqz");
                    map.put("org", orgname);
                    map.put("zszm", card.get("collectitem.id"));
                    map.put("taxlimit", taxlimit);
                    map.put("startdate", startdate);
                    map.put("enddate", DateUtils.getDayFirst(enddate));
                    map.put("rate", card.get("amountrate"));
                    // 判断是否生成
                    map.put("isgenerated", hasAccount(orgid, startdate, enddate, card.getLong("collectitem.id")));
                    maps.add(map);
                }
            }
            logger.info("文化事业建设费台账服务插件==== maps:{}", SerializationUtils.toJsonString(maps));
        }
        return maps;
    }

    private static Boolean hasAccount(Long orgid, Date startdate, Date enddate, Long zszmId) {
        QFilter q1 = new QFilter("org", QCP.equals, orgid);
        QFilter q2 = new QFilter("startdate", QCP.equals, startdate);
        QFilter q3 = new QFilter("enddate", QCP.equals, DateUtils.getDayFirst(enddate));
        // This entity's source field is named datasource, and only records with the value
        // autofetch count as generated.
        QFilter q4 = new QFilter("datasource", QCP.equals, "autofetch");
        QFilter q5 = new QFilter("zszm", QCP.equals, zszmId);
        return QueryServiceHelper.exists(TOTF_WHSYJSF_ACCOUNT, new QFilter[]{q1, q2, q3, q4, q5});
    }
}
