/*
 * Reports, for one organisation and period date, the water fund card in effect and whether an
 * account already exists. getTaxCard keeps card entries whose collection-rate number is "0089".
 * getData picks the first of them in effect in the month before date, derives the period from its
 * taxperiod, and checks totf_water_fund through hasAccount. An empty map means no effective card
 * or no period could be derived.
 */
package kd.taxc.totf.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @function: 水利建设基金台账服务插件实现类
 **/
public class WaterFundAccountService {
    private static Log logger = LogFactory.getLog(WaterFundAccountService.class);

    /**
     * 水利建设基金卡片
     */
    private static List<DynamicObject> getTaxCard(Long orgid) {
        // Only the first tax main is read; a failed or empty result returns an empty list.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
        if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            List<DynamicObject> taxMains = result.getData();
            DynamicObject taxMain = taxMains.get(0);
            return taxMain.getDynamicObjectCollection("qtsfentity").stream()
                    .filter(d->
                            "0089".equals(d.getString("collectrate.number"))).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 获取卡片与已生成台账信息
     * @param date 所属期
     */
    public static Map<String, Object> getData(String orgname, Long orgid, Date date) {
        HashMap<String, Object> map = new HashMap<>();
        // 判断是否有计提卡片
        List<DynamicObject> cards = getTaxCard(orgid);
        // preMonth is day 1 of the month before date; cards are judged by whether they are in
        // effect then.
        Date preMonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
        // findFirst keeps only the first qualifying card in collection order, so at most one row
        // of data is produced.
        Optional<DynamicObject> card = cards.stream().filter(e-> {
            return preMonth.equals(e.getDate("effectivestart"))?true:
            DateUtils.isEffectiveDate(preMonth, e.getDate("effectivestart"), e.getDate("effectiveend"));
        }).findFirst();
        if (card.isPresent()) {
            DynamicObject dynamicObject = card.get();
            String taxlimit = dynamicObject.getString("taxperiod");
            Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(date, taxlimit);
            // A null period leaves the map empty; unlike TaxInfoServiceHelper, "count" has no
            // fallback here.
            if(skssqzMap != null) {
                Date startdate = skssqzMap.get("skssqq");
                Date enddate = skssqzMap.get("skssqz");
                logger.info("水利建设基金台账服务插件==taxlimit:{} == startdate:{} == enddate:{} == date:{} == premonth:{} == card:{}", taxlimit, startdate, enddate, date, preMonth, cards.size());
                map.put("org", orgname);
                map.put("taxlimit", taxlimit);
                map.put("startdate", startdate);
                // Stored through getDayFirst, the same normalisation hasAccount applies to its
                // enddate filter.
                map.put("enddate", DateUtils.getDayFirst(enddate));
                map.put("rate", dynamicObject.get("amountrate"));
                // 判断是否生成
                map.put("isgenerated", hasAccount(orgid, startdate, enddate));
            }
        }
        return map;
    }

    private static Boolean hasAccount(Long orgid, Date startdate, Date enddate) {
        QFilter q1 = new QFilter("org", QCP.equals, orgid);
        QFilter q2 = new QFilter("startdate", QCP.equals, startdate);
        QFilter q3 = new QFilter("enddate", QCP.equals, DateUtils.getDayFirst(enddate));
        // A record sourced from either autocollect or zzsprepay counts as generated, provided org
        // and period also match; any other sourcedata does not.
        QFilter q4 = new QFilter("sourcedata", QCP.equals, "autocollect").or(new QFilter("sourcedata", QCP.equals, "zzsprepay"));
        return QueryServiceHelper.exists("totf_water_fund", new QFilter[]{q1, q2, q3, q4});
    }
}
