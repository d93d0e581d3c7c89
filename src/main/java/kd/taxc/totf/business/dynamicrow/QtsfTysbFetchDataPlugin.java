/*
 * Fills declaration rows for the "qtsf_tysbb" template from a JSON array passed under "zspm",
 * updating each row in place. Every row gets a default deduction code and qmzgrs 0. DFSLJSJJ rows
 * are filled from totf_water_fund records for the exact period, and DWFHF rows from
 * totf_embankment_account records lying inside the period. A zero-declare pass then zeroes or
 * blanks configured fields, and an empty zspm yields an empty list.
 */
package kd.taxc.totf.business.dynamicrow;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.lang3.StringUtils;

public class QtsfTysbFetchDataPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>(16);

        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        String zspm = (String) bussinessParamsVo.getExtendParams().get("zspm");
        String zerodeclare = (String) bussinessParamsVo.getExtendParams().get("zerodeclare");
        String taxauthority = (String) bussinessParamsVo.getExtendParams().get("taxoffice");
        String orgId = bussinessParamsVo.getOrgId();
        if (StringUtils.isNotEmpty(zspm)) {
            maps = JSONObject.parseObject(zspm, List.class);
            for (Map<String, Object> map : maps) {
                // A missing deduction code becomes 0L, while an existing value is kept.
                map.put("totf_sjfzsf_dtb#deductioncode", map.get("totf_sjfzsf_dtb#deductioncode") == null ? 0l:  map.get("totf_sjfzsf_dtb#deductioncode"));
                map.put("totf_sjfzsf_dtb#qmzgrs", 0);
                String name = (String) map.get("totf_sjfzsf_dtb#zspm");
                // Both fetch branches require zerodeclare to be exactly "false"; the zero-declare
                // pass still runs for every row.
                if (ZspmEnum.DFSLJSJJ.getName().equals(name)  && "false".equals(zerodeclare)) {
                    
                    String startdate = (String) map.get("totf_sjfzsf_dtb#startdate");
                    String enddate = (String) map.get("totf_sjfzsf_dtb#enddate");
                    // 源单取数
                    if (null != orgId && null != startdate && null != enddate) {
                        QFilter q1 = new QFilter("org", QCP.equals, Long.valueOf(orgId));
                        QFilter q2 = new QFilter("startdate", QCP.equals, DateUtils.stringToDate2(startdate));
                        QFilter q3 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate2(enddate));
                        QFilter q4 = new QFilter("taxoffice", QCP.equals, Long.valueOf(taxauthority));
                        QFilter q5 = new QFilter("sbbid", QCP.equals, 0l).or("sbbid", QCP.equals, sbbid);
                        
                        DynamicObjectCollection waterFunds = QueryServiceHelper.query("totf_water_fund", "id,taxableitem,deductionamount,taxdeduction,billno,modifytime",
                            new QFilter[] {q1, q2, q3, q4, q5}, "modifytime desc");
                        // Sums go to ysx here, e.g. taxable items of 100 and 50 give 150; if
                        // nothing matches, only ysx is reset.
                        if (waterFunds != null && waterFunds.size() > 0) {
                            map.put("totf_sjfzsf_dtb#ysx",  waterFunds.stream().map(s -> s.getBigDecimal("taxableitem")).reduce(BigDecimal.ZERO, BigDecimal::add));
                            map.put("totf_sjfzsf_dtb#jmse",  waterFunds.stream().map(s -> s.getBigDecimal("deductionamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                            map.put("totf_sjfzsf_dtb#deductioncode", waterFunds.get(0).get("taxdeduction"));
                            SourceOperateHelper.saveMappingData("totf_water_fund", sbbid, waterFunds);
                        } else {
                            map.put("totf_sjfzsf_dtb#ysx", BigDecimal.ZERO);
                        }
                    }
                }else if (ZspmEnum.DWFHF.getName().equals(name)  && "false".equals(zerodeclare)) {
                    
                    String startdate = (String) map.get("totf_sjfzsf_dtb#startdate");
                    String enddate = (String) map.get("totf_sjfzsf_dtb#enddate");
                    // 源单取数
                    if (null != orgId && null != startdate && null != enddate) {
                        QFilter q1 = new QFilter("org", QCP.equals, Long.valueOf(orgId));
                        // Unlike the exact match above, this keeps every record whose own period
                        // lies within the row's period, e.g. monthly records inside a quarter.
                        QFilter q2 = new QFilter("startdate", QCP.large_equals, DateUtils.stringToDate2(startdate));
                        QFilter q3 = new QFilter("enddate", QCP.less_equals, DateUtils.stringToDate2(enddate));
                        QFilter q4 = new QFilter("taxoffice", QCP.equals, Long.valueOf(taxauthority));
                        QFilter q5 = new QFilter("sbbid", QCP.equals, 0l).or("sbbid", QCP.equals, sbbid);
                        
                        // No order is given, because getlastNotEmptyValue sorts by startdate
                        // itself.
                        DynamicObjectCollection results = QueryServiceHelper.query("totf_embankment_account", 
                                "id,taxableitem,deductitem,taxrate,quickdeduction,taxdeduction,deductionamount,zzsdeducttype,zzsdeductrate,bqyjse,startdate",
                                new QFilter[] {q1, q2, q3, q4, q5});
                        if(CollectionUtils.isNotEmpty(results)){
                            map.put("totf_sjfzsf_dtb#ysx", getSum(results,"taxableitem"));
                            map.put("totf_sjfzsf_dtb#jcx", getSum(results,"deductitem"));
                            // Rates, codes and reduction settings take the latest non-null value
                            // instead of a sum.
                            map.put("totf_sjfzsf_dtb#yssdl", getlastNotEmptyValue(results, "taxrate"));
                            map.put("totf_sjfzsf_dtb#sskcs", getSum(results,"quickdeduction"));
                            map.put("totf_sjfzsf_dtb#jmse", getSum(results,"deductionamount"));
                            map.put("totf_sjfzsf_dtb#deductioncode", getlastNotEmptyValue(results, "taxdeduction"));
                            map.put("totf_sjfzsf_dtb#xgmjmxz", getlastNotEmptyValue(results, "zzsdeducttype"));
                            map.put("totf_sjfzsf_dtb#xgmjzbl", getlastNotEmptyValue(results, "zzsdeductrate"));
                            map.put("totf_sjfzsf_dtb#yjse", getSum(results,"bqyjse"));
                            // Binds every embankment record used to sbbid, so the sbbid filter
                            // finds them again for this declaration.
                            SourceOperateHelper.saveMappingData("totf_embankment_account", sbbid, results.stream().collect(Collectors.toList()));
                        } else {
                            // Only ysx is reset; other fields in the row stay as received.
                            map.put("totf_sjfzsf_dtb#ysx", BigDecimal.ZERO);
                        }
                    }
                }
                for (ZspmEnum zspmEnum : ZspmEnum.values()) {
                    // orgId must be numeric here, even when no fetch branch ran for the row.
                    boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), Long.parseLong(orgId));
                    if(zeroDeclare && zspmEnum.getName().equals(map.get("totf_sjfzsf_dtb#zspm")) && "qtsf_tysbb".equals(zspmEnum.getTemplateType())){
                        for(String field : zspmEnum.getZeroFields()){
                            String key = String.format("totf_sjfzsf_dtb#%s", field);
                            // Zero fields are written as the string "0.00", replacing any fetched
                            // amounts.
                            map.put(key, "0.00");
                        }
                        for(String field : zspmEnum.getEmptyFields()){
                            String key = String.format("totf_sjfzsf_dtb#%s", field);
                            map.put(key, "");
                        }
                    }
                }
            }

        }
        return maps;
    }
    
    private static BigDecimal getSum(DynamicObjectCollection result, String field) {
        // An empty collection gives BigDecimal.ZERO; otherwise the field is added across all
        // records, e.g. 30 and 20 give 50.
        return result.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
    
    // 按起始日期倒序排序,过滤非空,取第一个
    private static Object getlastNotEmptyValue(DynamicObjectCollection result, String field ) {
        // Returns null when no record has the field set; e.g. a February record with a null value
        // and a January record with 0.03 give 0.03.
        return result.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("startdate")).reversed())
                .filter(s -> s.get(field) != null)
                .map(s -> s.get(field))
                .findFirst()
                .orElseGet(() -> null);
    }
}
