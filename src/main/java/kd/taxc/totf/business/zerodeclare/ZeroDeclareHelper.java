/*
 * Decides whether rows may be generated or declared for an org. checkOrg maps a form id to a
 * collection item. Zero declaration for that item blocks generation, as does a group declaration
 * value of "3" for the water fund form. isZeroDeclare reads the zero-declare system parameter and
 * notifies the user when it is set. checkOrgLicenseAndZeroDeclare first keeps the org's items that
 * are effective a month before the declare date. It then reads the license check, and when the
 * check's flag is not set it returns false unless at least one of those items is zero-declared.
 */
package kd.taxc.totf.business.zerodeclare;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * <p>
 *    零申报相关服务
 * </p>
 *
 */
public class ZeroDeclareHelper {

    private static final String TOTF_OTHERINCOME_ACCOUNT = "totf_otherincome_account";
    private static final String TOTF_JSXZSYXSF_ACCOUNT = "totf_jsxzsyxsf_account";
    private static final String TOTF_WATER_FUND = "totf_water_fund";

    /**
     * <p>
     *     判断当前行数据所属组织是否可以生成数据<br/>
     *     目前规则:<br/>
     *  1) 判断当前组织是否零申报
     *  2）水利基金增加组织是否被汇总校验，如不能申报，则不生成台账<br/>
     * </p>
     *
     * @param view             视图
     * @param org              组织
     * @param collectDate      采集日期
     * @param billFormId          功能编码
     * @return boolean 否可以生成数据
     */
    public static boolean checkOrg(IFormView view,DynamicObject org, Date collectDate, String billFormId) {
        long orgId = org.getLong("id");
        String orgName = org.getString("name");
        ZspmEnum zspmEnum;
        // A null billFormId makes the switch throw. Any form id not listed, including the water
        // fund form, maps to DFSLJSJJ.
        switch (billFormId) {
            case TOTF_OTHERINCOME_ACCOUNT:
                zspmEnum = ZspmEnum.GHJH;
                break;
            case TOTF_JSXZSYXSF_ACCOUNT:
                zspmEnum = ZspmEnum.CZLJCLF;
                break;
            default:
                zspmEnum = ZspmEnum.DFSLJSJJ;
                break;
        }
        // isZeroDeclare has already shown the notification, so a plain false is returned here.
        boolean zerodeclare = isZeroDeclare(view, org, zspmEnum);
        if (zerodeclare) {
            return false;
        }
        //判断水利基金以及增加组织是否被汇总校验，如不能申报，则不生成台账
        if (TOTF_WATER_FUND.equals(billFormId)) {
            // The lookup range starts and ends on collectDate, so only the declaration status on
            // that day counts.
            String declaration = OrgUtils.getOrgGroupDeclaration(orgId, "sljsjj", collectDate, collectDate);
            if ("3".equals(declaration)) {
                view.showErrorNotification(String.format(ResManager.loadKDString("“组织：%s”为被汇总组织，不能生成台账。", "ZeroDeclareHelper_1", "taxc-totf", new Object[0]), orgName));
                return false;
            }
        }
        return true;
    }

    public static boolean isZeroDeclare(IFormView view,DynamicObject org, ZspmEnum zspmEnum){
        // The parameter is read under the totf module for this item's key and org.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), org.getLong("id"));
        if (zeroDeclare) {
            view.showErrorNotification(String.format(ResManager.loadKDString("“组织：%s”的%s为零申报，不生成下方数据行。", "ZeroDeclareHelper_0", "taxc-totf", new Object[0]), org.getString("name"), zspmEnum.getName()));
        }
        return zeroDeclare;
    }

    /**
     * 校验组织许可和零申报的状况
     * @param view
     * @param templateType
     * @param orgId
     * @param declareDate
     */
    public static boolean checkOrgLicenseAndZeroDeclare(IFormView view,
                                                     String templateType,
                                                     Long orgId,
                                                     Date declareDate){
        Map<String, Map<String, Date>> skssqzMap = DateUtils.getTaxLimitSkssqzMap(declareDate);
        List<Long> tempZspmIds = ZspmEnum.getZspmIdsByTemplateType(templateType);
        //判断组织关联的征收项目是否全部是零申报
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        // If the query fails or returns no main data, every check is skipped and true is returned.
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            Date date = DateUtils.addMonth(declareDate, -1);
            // Keeps items that started strictly before the date a month earlier and either have no
            // end or end strictly after it. Each kept item's tax period must also have an entry in
            // skssqzMap, and the item must belong to the template.
            List<Long> zspmIds = result.getData().get(0).getDynamicObjectCollection("qtsfentity").stream().filter(s -> s.getDate("effectivestart").before(date) && (s.getDate("effectiveend") == null || s.getDate("effectiveend").after(date)) && skssqzMap.get(s.getString("taxperiod")) != null && tempZspmIds.contains(s.getLong("collectrate.id"))).map(d -> d.getLong("collectrate.id")).collect(Collectors.toList());
            //校验组织许可状况
            TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(orgId, "totf");
            // The flag is true only when the check's data equals Boolean.FALSE. Null data leaves
            // it false.
            boolean hasLicense = Boolean.FALSE.equals(licenseResult.getData());
            //不具备许可证再判断零申报情况
            if (!hasLicense) {
                boolean hasZeroDeclareZspm = false;
                // Ids with no matching enum are skipped. One zero-declared item is enough to set
                // the flag, though the loop still runs to the end.
                for (Long zspmId : zspmIds) {
                    ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
                    if (zspmEnum != null) {
                        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), orgId);
                        if (zerodeclare) {
                            hasZeroDeclareZspm = true;
                        }
                    }
                }
                //没有征收项目为零申报或没有许可证
                if (!hasZeroDeclareZspm) {
                    // The license check's message is shown in a confirm dialog with no callback
                    // before false is returned.
                    view.showConfirm(licenseResult.getMessage(), null);
                    return false;
                }

            }
        }
        return true;
    }

}
