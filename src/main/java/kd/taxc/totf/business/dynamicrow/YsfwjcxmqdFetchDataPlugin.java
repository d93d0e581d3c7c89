/*
 * Builds the rows of the taxable service price-difference deduction list for one declaration.
 * Query values come from the extend params. When the zero-declaration parameter is off, the code
 * reads the deduction items and fee account records that match the org, period, tax office and
 * declaration binding. Deduction items become rows only if the advertising levy item is among the
 * selected ids, and matched records are bound to the declaration through SourceOperateHelper.
 * Otherwise an empty list is returned.
 */
package kd.taxc.totf.business.dynamicrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.totf.common.enums.WhsyjsfTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 应税服务价差项目清单
 */

public class YsfwjcxmqdFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static final String TOTF_TAXABLE_DEDUCT_ITEM = "totf_taxable_deduct_item";

    private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";


    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {

        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // sbbid is required: if it is absent, toString on the null value throws.
        Long sbbid = Long.parseLong(bussinessParamsVo.getExtendParams().get("sbbid").toString());
        // Optional params default to -1 or 1900-01-01 and must arrive as String, since they are
        // cast.
        Long orgid = Long.valueOf((String) extendParams.getOrDefault("orgid", "-1"));
        String zszmId = (String) extendParams.getOrDefault("zszmId", "");
        String[] zszmIds = zszmId.split(",");
        // Blank segments are dropped, so "12,,34" yields [12, 34] and an empty zszmId yields an
        // empty list.
        List<Long> zszmLongIds = Arrays.stream(zszmIds).filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());

        // With zero declaration enabled, nothing is read or bound and the returned list is empty.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", ZspmEnum.WHSYJSF.getParamKey(), orgid);// 检查核定零申报参数
        if (!zerodeclare) {
            QFilter q1 = new QFilter("org", "=", orgid);
            QFilter q2 = new QFilter("startdate", ">=", DateUtils.stringToDate((String) extendParams.getOrDefault("startdate", "1900-01-01"), "yyyy-MM-dd"));
            QFilter q3 = new QFilter("enddate", "<=", DateUtils.stringToDate((String) extendParams.getOrDefault("enddate", "1900-01-01"), "yyyy-MM-dd"));
            QFilter q4 = new QFilter("taxoffice", "=", Long.valueOf((String) extendParams.getOrDefault("taxoffice", "-1")));
            // 加上sbbid过滤
            QFilter q5 = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid).or("sbbid", "is null", null);
            // q5 above accepts records not yet bound (sbbid 0 or null) or already bound to this
            // declaration; q6 narrows only the account query to the selected levy items.
            QFilter q6 = new QFilter("zszm", "in", zszmLongIds);
            // Deduction items are not filtered by levy item; the fields read here are the columns
            // of the rows built below.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TOTF_TAXABLE_DEDUCT_ITEM, "id,kpfnsrsbh,kpfdwmc,itemname,vouchertype,vouchernumber,amount", new QFilter[]{q1, q2, q3, q4, q5});
            DynamicObjectCollection whsyjsfObjects = QueryServiceHelper.query(TOTF_WHSYJSF_ACCOUNT, "id", new QFilter[]{q1, q2, q3, q4, q5, q6});
            // 广告服务对象
            if (zszmId.contains(WhsyjsfTypeEnum.GGFW.getZszm().toString())) {
                // Runs only when the raw id string contains the advertising levy item id; each
                // record becomes one row keyed by the list table prefix and field name.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("totf_whsyjsf_ysfwjcxmqd#kpfnsrsbh", dynamicObject.getString("kpfnsrsbh"));
                    map.put("totf_whsyjsf_ysfwjcxmqd#kpfdwmc", dynamicObject.getString("kpfdwmc"));
                    map.put("totf_whsyjsf_ysfwjcxmqd#itemname", dynamicObject.getString("itemname"));
                    map.put("totf_whsyjsf_ysfwjcxmqd#vouchertype", dynamicObject.getString("vouchertype"));
                    map.put("totf_whsyjsf_ysfwjcxmqd#vouchernumber", dynamicObject.getString("vouchernumber"));
                    map.put("totf_whsyjsf_ysfwjcxmqd#amount", dynamicObject.get("amount"));
                    list.add(map);
                }
                // Deduction items are bound to the declaration only when they were turned into
                // rows.
                SourceOperateHelper.saveMappingData(TOTF_TAXABLE_DEDUCT_ITEM, sbbid, dynamicObjects);
            }
            // Account records are bound whether or not the advertising check passed.
            if (!Objects.isNull(whsyjsfObjects)) {
                SourceOperateHelper.saveMappingData(TOTF_WHSYJSF_ACCOUNT, sbbid, whsyjsfObjects);
            }
        }
        return list;
    }

}
