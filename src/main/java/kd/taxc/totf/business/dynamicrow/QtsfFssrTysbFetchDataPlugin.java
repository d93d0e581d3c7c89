/*
 * Builds the rows of an other-fees declaration table whose keys are prefixed "totf_sjfzsf_dtb#".
 * query first takes rows passed in as a JSON array under "zspm" and updates them in place. The row
 * named by ZspmEnum.DFSLJSJJ is filled from totf_water_fund records when zerodeclare is "false".
 * Items whose zero-declare parameter is on for the "qtsf_fsstysbb" template get their fields
 * zeroed or blanked. When org, declare date and zspmIds are all present, it then appends one new
 * row per matching "qtsfentity" entry of the org's tax main, filled from the general account or
 * from defaults.
 */
package kd.taxc.totf.business.dynamicrow;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;
import kd.taxc.totf.business.declare.DeclareServiceHelper;
import kd.taxc.totf.business.declare.OrgHelperService;

import org.apache.commons.lang3.StringUtils;

public class QtsfFssrTysbFetchDataPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // Stays empty when zspm is empty, so the second phase may be the only source of rows;
        // otherwise it is replaced by the parsed list.
        List<Map<String, Object>> maps = new ArrayList<>(16);
        String zspm = (String) bussinessParamsVo.getExtendParams().get("zspm");
        String taxauthority = (String) bussinessParamsVo.getExtendParams().get("taxoffice");
        Long sbbId = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        String zerodeclare = (String) bussinessParamsVo.getExtendParams().get("zerodeclare");

        String orgId = bussinessParamsVo.getOrgId();
        String declareDate = (String) bussinessParamsVo.getExtendParams().get("declaredate");
        String zspmIds = (String) bussinessParamsVo.getExtendParams().get("zspmIds");

        if (StringUtils.isNotEmpty(zspm)) {
            // Each parsed element is used as a mutable map, and the loop writes fetched values
            // straight into it.
            maps = JSONObject.parseObject(zspm, List.class);
            for (Map<String, Object> map : maps) {
                String name = (String) map.get("totf_sjfzsf_dtb#zspm");
                // Source fetching needs zerodeclare to be exactly the string "false"; null or any
                // other value skips it, but the zero-declare pass below still runs.
                if (ZspmEnum.DFSLJSJJ.getName().equals(name) && "false".equals(zerodeclare)) {

                    String startdate = (String) map.get("totf_sjfzsf_dtb#startdate");
                    String enddate = (String) map.get("totf_sjfzsf_dtb#enddate");
                    // 源单取数
                    if (null != orgId && null != startdate && null != enddate) {
                        QFilter q1 = new QFilter("org", QCP.equals, Long.valueOf(orgId));
                        QFilter q2 = new QFilter("startdate", QCP.equals, DateUtils.stringToDate2(startdate));
                        QFilter q3 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate2(enddate));
                        // taxoffice must be a numeric string at this point, because Long.valueOf
                        // throws on null or non-numeric text.
                        QFilter q4 = new QFilter("taxoffice", QCP.equals, Long.valueOf(taxauthority));
                        // Matches records not yet bound to any declaration (sbbid 0) or already
                        // bound to this one, so fetching again for the same sbbId finds the same
                        // records.
                        QFilter q5 = new QFilter("sbbid", QCP.equals, 0l).or("sbbid", QCP.equals, sbbId);

                        DynamicObjectCollection waterFunds = QueryServiceHelper.query("totf_water_fund",
                                "id,taxableitem,deductionamount,taxdeduction,billno,modifytime", new QFilter[]{q1, q2, q3, q4, q5},
                                "modifytime desc");
                        // Amounts are summed over every matched record, e.g. taxable items of 100
                        // and 50 give yjfjs 150; the deduction code comes from the first record,
                        // which is the most recently modified because of the "modifytime desc"
                        // order.
                        if (waterFunds != null && waterFunds.size() > 0) {
                            map.put("totf_sjfzsf_dtb#yjfjs", waterFunds.stream().map(s -> s.getBigDecimal("taxableitem")).reduce(BigDecimal.ZERO, BigDecimal::add));
                            map.put("totf_sjfzsf_dtb#jmse", waterFunds.stream().map(s -> s.getBigDecimal("deductionamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
                            map.put("totf_sjfzsf_dtb#deductioncode", waterFunds.get(0).get("taxdeduction"));
                            // Binds the records used to sbbId, so the q5 filter keeps finding them
                            // for this declaration.
                            SourceOperateHelper.saveMappingData("totf_water_fund", sbbId, waterFunds);
                        } else {
                            // Only yjfjs is reset here; any jmse or deductioncode already in the
                            // row is kept.
                            map.put("totf_sjfzsf_dtb#yjfjs", BigDecimal.ZERO);
                        }
                    }
                }
                // 是否申报0申报 
                for (ZspmEnum zspmEnum : ZspmEnum.values()) {
                    // Reads one system parameter per enum constant for every row, whether or not a
                    // source fetch happened; orgId must be numeric here.
                    boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), Long.parseLong(orgId));
                    if (zeroDeclare && zspmEnum.getName().equals(map.get("totf_sjfzsf_dtb#zspm"))
                            && "qtsf_fsstysbb".equals(zspmEnum.getTemplateType())) {
                        for (String field : zspmEnum.getZeroFields()) {
                            String key = String.format("totf_sjfzsf_dtb#%s", field);
                            // Zero fields are written as the string "0.00", not as BigDecimal,
                            // replacing any fetched amount.
                            map.put(key, "0.00");
                        }
                        for (String field : zspmEnum.getEmptyFields()) {
                            String key = String.format("totf_sjfzsf_dtb#%s", field);
                            map.put(key, "");
                        }
                    }
                }
            }

        }
        // Runs whether or not zspm was given and appends after any parsed rows.
        if (orgId != null && declareDate != null && zspmIds != null) {
            Date declareBillDate = DateUtils.stringToDate2(declareDate);
            // zspmIds is '#'-separated, e.g. "101#102" gives ["101","102"], and is compared with
            // collectrate.id read as a string.
            List<String> requestedZspmIds = Arrays.asList(zspmIds.split("#"));
            DynamicObject taxMain = OrgHelperService.findTaxMain(Long.parseLong(orgId));
            if(taxMain != null){
                List<DynamicObject> qtsfEntitys = taxMain.getDynamicObjectCollection("qtsfentity");
                // Keeps entries whose rate id is in the helper's list (compared as Long), was
                // requested (compared as String) and is in effect on the declare date.
                List<DynamicObject> fitQtsfEntitys = qtsfEntitys.stream()
                        .filter(s -> OtherIncomeServiceHelper.getZspmList().contains(s.getLong("collectrate.id")))
                        .filter(s -> requestedZspmIds.contains(s.getString("collectrate.id")))
                        .filter(s -> DeclareServiceHelper.filterZspmByEffectiveDate(s, declareBillDate) ) // 过滤不在启用时间范围内的
                        .collect(Collectors.toList());
                // Queried once and searched in memory for each entry.
                DynamicObjectCollection accounts = OtherIncomeServiceHelper.queryGeneralAccount(orgId, taxauthority, sbbId);
                Map<String, Date> skssqzMap;
                for (DynamicObject qtsfEntity : fitQtsfEntitys) {
                    String taxperiod = qtsfEntity.getString("taxperiod");
                    // The tax period is derived from the declare date and the entry's taxperiod;
                    // for "count" both ends are overwritten with the declare date itself.
                    skssqzMap = DateUtils.getPrePeriodByTaxLimit(DateUtils.stringToDate2(declareDate), taxperiod);
                    if ("count".equals(taxperiod)) {
                        skssqzMap.put("startDate", DateUtils.stringToDate2(declareDate));
                        skssqzMap.put("endDate", DateUtils.stringToDate2(declareDate));
                    }
                    // The dates are kept as formatted strings in the row and parsed again for the
                    // account match below.
                    String startDate = DateUtils.format(skssqzMap.get("startDate"));
                    String endDate = DateUtils.format(skssqzMap.get("endDate"));
                    
                    HashMap<String, Object> resultMap = new HashMap<>(16);
                    String name = qtsfEntity.getString("collectrate.name");
                    // The tax type name is read as a localized value, and only its zh_CN text goes
                    // into zsxm.
                    OrmLocaleValue zsxmName = (OrmLocaleValue) qtsfEntity.get("collectrate.taxtype.name");
                    resultMap.put("totf_sjfzsf_dtb#zspm", name);
                    resultMap.put("totf_sjfzsf_dtb#zsxm", zsxmName.getLocaleValue_zh_CN());
                    resultMap.put("totf_sjfzsf_dtb#zszm", qtsfEntity.getString("collectitem.projectname"));
                    resultMap.put("totf_sjfzsf_dtb#startdate", startDate);
                    resultMap.put("totf_sjfzsf_dtb#enddate", endDate);
                    
                    // An account matches on both collect rate and collect item ids and on exact
                    // start and end dates; only the first match is used.
                    Optional<DynamicObject> result = accounts.stream()
                            .filter(s -> s.getLong("zspm") == qtsfEntity.getLong("collectrate.id")
                                && s.getLong("zszm") == qtsfEntity.getLong("collectitem.id"))
                            .filter(s -> s.getDate("startdate").compareTo(DateUtils.stringToDate2(startDate)) == 0
                                && s.getDate("enddate").compareTo(DateUtils.stringToDate2(endDate)) == 0)
                            .findFirst();
                    // Nine values are copied from the matched account, and that single account is
                    // then bound to sbbId.
                    if (result.isPresent()) {
                        resultMap.put("totf_sjfzsf_dtb#yjfjs", result.get().getBigDecimal("taxableitem"));
                        resultMap.put("totf_sjfzsf_dtb#yjfjscke", result.get().getBigDecimal("deductitem"));
                        resultMap.put("totf_sjfzsf_dtb#flhdwse", result.get().getBigDecimal("rate"));
                        resultMap.put("totf_sjfzsf_dtb#sskcs", result.get().getBigDecimal("quickdeduction"));
                        resultMap.put("totf_sjfzsf_dtb#zsbl", result.get().getBigDecimal("taxrate"));
                        resultMap.put("totf_sjfzsf_dtb#ynse", result.get().getBigDecimal("amount"));
                        resultMap.put("totf_sjfzsf_dtb#deductioncode", result.get().get("taxdeduction"));
                        resultMap.put("totf_sjfzsf_dtb#jmse", result.get().getBigDecimal("deductionamount"));
                        resultMap.put("totf_sjfzsf_dtb#yjse", result.get().getBigDecimal("bqyjse"));

                        // 保存回写
                        SourceOperateHelper.saveMappingData("totf_general_account", sbbId, Collections.singletonList(result.get()));
                    } else {
                        // Without an account, amounts default to zero, the rate comes from the
                        // entry's amountrate, zsbl is 1 and the deduction code is empty.
                        resultMap.put("totf_sjfzsf_dtb#yjfjs", BigDecimal.ZERO);
                        resultMap.put("totf_sjfzsf_dtb#yjfjscke", BigDecimal.ZERO);
                        resultMap.put("totf_sjfzsf_dtb#flhdwse", qtsfEntity.getBigDecimal("amountrate"));
                        resultMap.put("totf_sjfzsf_dtb#sskcs", BigDecimal.ZERO);
                        resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1L));
                        resultMap.put("totf_sjfzsf_dtb#ynse", BigDecimal.ZERO);
                        resultMap.put("totf_sjfzsf_dtb#deductioncode", "");
                        resultMap.put("totf_sjfzsf_dtb#jmse", BigDecimal.ZERO);
                        resultMap.put("totf_sjfzsf_dtb#yjse", BigDecimal.ZERO);
                    }
                    maps.add(resultMap);
                }
            }
        }
        return maps;
    }
}
