/*
 * Drives generation of the declaration form and the automatic ledgers for other taxes and fees of
 * one organization. generate resolves the tax main record and its "qtsf" tax card, then keeps the
 * eligible card entries through getMatchData. It builds a request with the IDeclareService chosen
 * for the template type, calls the remote "generateSbb" service and throws on any error message.
 * getMatchData combines the item-code set from getTaxcType, a license check and per-item
 * zero-declare parameters, then applies filterZspmByEffectiveDate. The create*Account methods read
 * period parameters for the organization and run a collect engine per period, but only when that
 * fee's zero-declare parameter is off.
 */
package kd.taxc.totf.business.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.totf.business.declare.impl.TysbDeclareServiceImpl;
import kd.taxc.totf.business.declare.impl.WhsyjsfDeclareServiceImpl;
import kd.taxc.totf.business.engine.impl.CzljclfAutoCollectEngine;
import kd.taxc.totf.business.engine.impl.GhjfAutoCollectEngine;
import kd.taxc.totf.business.engine.impl.WaterFundAutoCollectEngine;
import kd.taxc.totf.business.engine.impl.WhsyjsfAutoCollectEngine;

/**
 *
 * 申报表服务类
 */
public class DeclareServiceHelper {
    /**
     * 根据待办任务返回参数生成申报表
     *
     */
    public static Map<String, Object> generate(DeclareRequest requestVo) {
        String orgId = requestVo.getOrgId();
        Date declareDate = requestVo.getExecuteTime();
        String templateType = requestVo.getCategory();
        Long taxoffice = requestVo.getTaxauthority();
        String taxcatetory = requestVo .getTaxcatetory();
        Map<String, Object> paramsMap = new HashMap<String, Object>(16);
        //根据组织id查询 纳税主体信息表
        DynamicObject taxMain = OrgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("纳税主体信息表中不存在该“组织id：%s”。", "DeclareServiceHelper_0", "taxc-totf", new Object[0]), orgId));
        }

        //根据组织信息查询 主体信息表里的其他税费 税种卡片
        DynamicObject taxInfos = OrgHelperService.findTaxInfos(taxMain, "qtsf");
        if (taxInfos == null) {
            throw new KDBizException(ResManager.loadKDString("该组织不存在其他税费税种卡片。", "DeclareServiceHelper_1", "taxc-totf", new Object[0]));
        }

        // Example: an execute time of the 15th of month M gives the 1st of M. getMatchData then
        // moves back one month, to the 1st of M-1, both for the item-code lookup and for the
        // monthly validity check.
        Date startdate = DateUtils.getFirstDateOfMonth(declareDate);
        /**
         * 根据主体信息表的 其他税费税种卡片，查询出符合条件的数据 。
         */
        List<DynamicObject> qtsfEntitys = getMatchData(orgId, taxMain.getDynamicObjectCollection("qtsfentity"), startdate,
                templateType);


        // getMatchData returns an empty list for a null start date or an unknown template type, so
        // both cases end in this exception.
        if (qtsfEntitys==null||qtsfEntitys.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("税种卡片中不存在符合申报的税种类型。", "DeclareServiceHelper_2", "taxc-totf", new Object[0]));
        }
        //根据申报表类型获取服务
        IDeclareService service = getService(templateType);

        /**
         * 构建申报请求报文
         */
        DeclareRequestModel declareRequestModel = service.builderRequestModel(qtsfEntitys,orgId,templateType,declareDate,taxoffice,taxcatetory);

        //设置申报组织所属期
        paramsMap.put("skssqq", DateUtils.stringToDate(declareRequestModel.getSkssqq()));
        // The period is taken from the request model the service built, not from startdate, and is
        // parsed back from string form.
        paramsMap.put("skssqz", DateUtils.stringToDate(declareRequestModel.getSkssqz()));

        //调用接口生成申报表
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService", "generateSbb", new Object[]{SerializationUtils.toJsonString(declareRequestModel)});
        /**
         * 获取响应model，有错误信息时抛出
         */
        DeclareResponseModel responseModel = SerializationUtils.fromJsonString(result, DeclareResponseModel.class);
        if (EmptyCheckUtils.isNotEmpty(responseModel.getErrorMessage())) {
            throw new KDBizException(responseModel.getErrorMessage());
        }
        // Only the two period dates are returned; the generated form itself stays with the remote
        // service.
        return paramsMap;
    }

    /**
    * @Description 判断申报表类型获取申报类
    * @param templateType 申报表类型
    * @return: IDeclareService 返回申报表逻辑处理方法
    */
    public static IDeclareService getService(String templateType) {
        // Only "whsyjsf" has its own implementation; every other value, including an unknown one,
        // falls back to TysbDeclareServiceImpl.
        if ("whsyjsf".equals(templateType)) {
            return new WhsyjsfDeclareServiceImpl();
        } else {
            //其他税费
            return new TysbDeclareServiceImpl();
        }
    }

    /**
     * 获取有匹配的的税种卡片
     *
     */
    public static List<DynamicObject> getMatchData(String orgId, DynamicObjectCollection qtsfentity, Date startdate,
                                                   String type) {
        if (startdate == null) {
            return new ArrayList<>();
        }
        //用于筛选的日期是所属期的上一个月
        Date date = DateUtils.addMonth(startdate, -1);
        //返回该申报表类型对应的征收品目编码
        String taxcType = getTaxcType(orgId, date, type);
        if (StringUtil.isBlank(taxcType)) {
            return new ArrayList<>();
        }
        /**
         * 校验该组织的 totf 许可
         */
        TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(Long.valueOf(orgId), "totf");
        boolean hasLicense = Boolean.FALSE.equals(licenseResult.getData());

        // 过滤其他税费税种卡片分录：
        // 1.许可校验不通过且该品目未开启零申报参数的，过滤掉
        // 2.征收品目需包含在申报表类型对应的品目编码中
        // 3.税种卡片分录在所属期内有效
        return qtsfentity.stream().filter(s -> {
            boolean isZeroDeclare = false;

            // An entry whose item number maps to no enum, or to one without a parameter key, is
            // never treated as zero-declare.
            ZspmEnum zspmEnum = ZspmEnum.valueOfNumber(s.getString("collectrate.number"));
            if (zspmEnum != null && EmptyCheckUtils.isNotEmpty(zspmEnum.getParamKey())) {
                isZeroDeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(),
                        Long.parseLong(orgId));
            }

            if (!hasLicense && !isZeroDeclare) {
                return false;
            }
            //判断征收品目是否在申报表类型对应的品目编码中
            return taxcType.contains(s.getString("collectrate.number"));
        }).filter(s -> filterZspmByEffectiveDate(s, startdate)).collect(Collectors.toList());
    }

    /**
    * @Description 根据申报表类型返回对应的征收品目编码
    * @param orgId
    * @param date
    * @param type
    * @return: java.lang.String
    */
    public static String getTaxcType(String orgId, Date date, String type) {
        String taxctype = "";
        // A null type makes the string switch throw NullPointerException.
        switch (type) {
            case "whsyjsf":
                taxctype = "0096";
                break;
            case "qtsf_tysbb":
                //查询组织在 sljsjj 分组下的申报方式
                String declaration = OrgUtils.getOrgGroupDeclaration(Long.valueOf(orgId), "sljsjj", date, date);
                // 是否零申报
                boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", Long.parseLong(orgId));
                //申报方式为3 同时又不是零申报
                if ("3".equals(declaration) && !zerodeclare) {
                    // With declaration method "3" and zero-declare off, code "0089" is left out of
                    // the set; in every other case it is added.
                    taxctype = "008600870090";
                } else {
                    taxctype = "0086008700900089";
                }
                break;
            case "qtsf_fsstysbb":
                String declaration2 = OrgUtils.getOrgGroupDeclaration(Long.valueOf(orgId), "sljsjj", date, date);
                boolean zerodeclare2 = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", Long.parseLong(orgId));
                // Same rule as the "qtsf_tysbb" case: "0089" is dropped only for declaration "3"
                // without zero-declare.
                if ("3".equals(declaration2) && !zerodeclare2) {
                    taxctype = "0091";
                } else {
                    taxctype = "00910089";
                }
                break;
            // Unknown types return "", which getMatchData treats as blank and answers with an
            // empty list.
            default:
                break;
        }
        return taxctype;
    }

    /**
     * 生成水利基金台账
     *
     */
    public static void createWaterStandingBook(DeclareRequest requestVo) {

        //通过组织和执行时间返回 地方水利建设基金申报参数：开始时间、结束时间、费率、缴费期限
        Map<String, Object> map = WaterFundAccountService.getData("", Long.parseLong(requestVo.getOrgId()),
                requestVo.getExecuteTime());
        //是否零申报
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare",
                Long.parseLong(requestVo.getOrgId()));

        // The emptiness check comes before the query, so queryWaterStandingBook only runs when
        // parameters were found. The size check skips generation when a totf_water_fund row
        // already exists for the same org and period, so repeated runs do not build a second
        // ledger.
        if (!zerodeclare && EmptyCheckUtils.isNotEmpty(map) && queryWaterStandingBook(requestVo).size() == 0) {

            // An org that belongs to an effective "sljsjj" group with declaration method "3"
            // covering the whole period gets no ledger of its own.
            if ( checkIsBranchOrg(requestVo.getOrgId(), (Date) map.get("startdate"),(Date) map.get("enddate"))) {
                return;
            }
            // Dates are passed to the engine as formatted strings; the parameter "taxlimit" is
            // passed under the key "payperiod".
            EngineModel engineModel = new EngineModel(requestVo.getOrgId(), DateUtils.format((Date) map.get("startdate")), DateUtils.format((Date) map.get("enddate")));
            engineModel.getCustom().put("rate", map.get("rate"));
            engineModel.getCustom().put("payperiod", map.get("taxlimit"));
            //生成水利基金台账
            WaterFundAutoCollectEngine.execute(engineModel);
        }
    }

    /**
     * 工会经费台账生成
     *
     */
    public static void createGhjfAccount(DeclareRequest requestVo) {
        //是否零申报  
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", ZspmEnum.GHJH.getParamKey(),
                Long.parseLong(requestVo.getOrgId()));
        //查询包含该组织的申报开始 结束时间 、纳税期限，品目等税种卡片信息
        List<Map<String, Object>> list = TaxInfoServiceHelper.getTaxCardDatas("",
                Long.valueOf(Long.parseLong(requestVo.getOrgId())), requestVo.getExecuteTime(),
                "totf_otherincome_account");
        // Runs the engine once per tax-card row; unlike the water-fund ledger, nothing checks for
        // an existing ledger first.
        if (!zerodeclare && EmptyCheckUtils.isNotEmpty(list)) {
            for (Map<String, Object> map : list) {
                EngineModel engineModel = new EngineModel(requestVo.getOrgId(), DateUtils.format((Date) map.get("startdate")), DateUtils.format((Date) map.get("enddate")));
                engineModel.getCustom().put("rate", map.get("rate"));
                engineModel.getCustom().put("payperiod", map.get("taxlimit"));
                engineModel.getCustom().put("zspm", map.get("zspm"));
                engineModel.getCustom().put("zszm", map.get("zszm"));
                new GhjfAutoCollectEngine().execute(engineModel);
            }
        }
    }

    /**
     * 城镇垃圾处理费台账生成
     *
     */
    public static void createCzljclfAccount(DeclareRequest requestVo) {
        //是否零申报
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", ZspmEnum.CZLJCLF.getParamKey(),
                Long.parseLong(requestVo.getOrgId()));
        List<Map<String, Object>> list = TaxInfoServiceHelper.getTaxCardDatas("",
                Long.valueOf(Long.parseLong(requestVo.getOrgId())), requestVo.getExecuteTime(),
                "totf_jsxzsyxsf_account");
        if (!zerodeclare && EmptyCheckUtils.isNotEmpty(list)) {
            // Only the first tax-card row is used, and no rate is passed to this engine.
            Map<String, Object> map = list.get(0);
            EngineModel engineModel = new EngineModel(requestVo.getOrgId(), DateUtils.format((Date) map.get("startdate")), DateUtils.format((Date) map.get("enddate")));
            engineModel.getCustom().put("payperiod", map.get("taxlimit"));
            engineModel.getCustom().put("zspm", map.get("zspm"));
            engineModel.getCustom().put("zszm", map.get("zszm"));
            CzljclfAutoCollectEngine.execute(engineModel);
        }
    }

    /**
     * 文化事业建设费台账生成
     *
     */
    public static void createWhsyjsfAccount(DeclareRequest requestVo) {
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", ZspmEnum.WHSYJSF.getParamKey(),
                Long.parseLong(requestVo.getOrgId()));

        List<Map<String, Object>> maps = WhsyjsfAccountService.getData("", Long.parseLong(requestVo.getOrgId()),
                requestVo.getExecuteTime());

        // Runs the engine once per period map returned by WhsyjsfAccountService, each with its own
        // rate and items.
        if (!zerodeclare && EmptyCheckUtils.isNotEmpty(maps)) {
            for (Map<String, Object> map : maps) {
                EngineModel engineModel = new EngineModel(requestVo.getOrgId(), DateUtils.format((Date) map.get("startdate")), DateUtils.format((Date) map.get("enddate")));
                engineModel.getCustom().put("rate", map.get("rate"));
                engineModel.getCustom().put("payperiod", map.get("taxlimit"));
                engineModel.getCustom().put("zspm", map.get("zspm"));
                engineModel.getCustom().put("zszm", map.get("zszm"));
                WhsyjsfAutoCollectEngine.execute(engineModel);
            }
        }
    }

    /**
     * 查询水利基金台账的税务机关
     *
     */
    public static List<Object> queryWaterStandingBook(DeclareRequest requestVo) {
        //查询包含该组织的开始结束时间等等
        Map<String, Object> map = WaterFundAccountService.getData("", Long.parseLong(requestVo.getOrgId()),
                requestVo.getExecuteTime());
        //查询
        QFilter q1 = new QFilter("org", "=", Long.parseLong(requestVo.getOrgId()));
        // Matches ledger rows whose start and end dates equal the parameter period exactly.
        QFilter q2 = new QFilter("startdate", "=", map.get("startdate"));
        QFilter q3 = new QFilter("enddate", "=", map.get("enddate"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("totf_water_fund", "taxoffice", new QFilter[]{q1, q2, q3});
        /**
         * 没有申报参数时，返回纳税主体的税务机关
         */
        if (EmptyCheckUtils.isEmpty(map)) {
            //其中包含纳税主体id
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(requestVo.getOrgId()));
            List<Object> list = new ArrayList<>();
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                list.add(result.getData().get("taxoffice.id"));
            }
            return list;
        }
        // Returns one tax office value per matching ledger row; an empty list means no ledger
        // exists for this period.
        return dynamicObjects.stream().map(s -> s.get("taxoffice")).collect(Collectors.toList());
    }


    /**
     * 判断主体是否为分支机构
     *
     */
    public static boolean checkIsBranchOrg(String orgId, Date startDate, Date endDate) {
        // 数据状态为生效
        QFilter statusFilter = new QFilter("status", "=", "2");
        // 分录中的组织id
        QFilter q1 = new QFilter("orgrow.orgid", "=", Long.parseLong(orgId));
        // 申报户分类的税种分类
        QFilter q2 = new QFilter("taxtype", "=", "sljsjj");
        // 申报方式为3
        QFilter q3 = new QFilter("orgrow.declaration", "=", "3");
        // 生效日期小于等于开始时间
        QFilter q4 = new QFilter("effectdate", "<=", startDate);
        // 失效日期为空 或者是  失效日期大于等于结束时间
        QFilter q5 = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate));
        // True if at least one org-group row matches all six filters.
        return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{statusFilter, q1, q2, q3, q4, q5});
    }

    /**
     * 判断税种卡片分录在所属期内是否有效
     *
     */
    public static boolean filterZspmByEffectiveDate(DynamicObject object, Date declaredate) {
        if (object == null || declaredate == null) {
            return false;
        }
        String taxperiod = object.getString("taxperiod");
        Long zspmId = object.getLong("collectrate.id");
        // Yearly cards for these two item ids are checked against a year-end date; every other
        // card is checked against the previous month.
        if ("year".equals(taxperiod) && (ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(zspmId) || ZspmConstant.ID_CZLJCLF_ZPSM.equals(zspmId))) {
            if (ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(zspmId)) {
                // Example: a declaration date in year Y gives the 31st of December of Y-1, and the
                // card must be effective on that day.
                Date date = DateUtils.getLastDateOfYear(DateUtils.addYear(declaredate, -1));
                return date.compareTo(object.getDate("effectivestart")) >= 0
                        && (object.getDate("effectiveend") == null
                        || date.compareTo(object.getDate("effectiveend")) <= 0);
            } else if (ZspmConstant.ID_CZLJCLF_ZPSM.equals(zspmId)) {
                DynamicObject taxmain = (DynamicObject) object.getParent();
                Long orgid = taxmain.getLong("taxorg.id");
                // The flag is read for the organization of the parent tax main record, not for the
                // orgId passed to generate.
                Boolean claimPeriodFiling = (Boolean) SystemParamUtil.getAppParameter("totf", "claim_period_filing", orgid);
                if (claimPeriodFiling) {
                    // With the flag on, the reference date is the end of the declaration's own
                    // year Y, not Y-1.
                    Date date = DateUtils.getLastDateOfYear(declaredate);
                    return date.compareTo(object.getDate("effectivestart")) >= 0
                            && (object.getDate("effectiveend") == null
                            || date.compareTo(object.getDate("effectiveend")) <= 0);
                } else {
                    Date date = DateUtils.getLastDateOfYear(DateUtils.addYear(declaredate, -1));
                    return date.compareTo(object.getDate("effectivestart")) >= 0
                            && (object.getDate("effectiveend") == null
                            || date.compareTo(object.getDate("effectiveend")) <= 0);
                }
            }
        } else {
            // Example: a start date of the 1st of M gives the 1st of M-1. The entry passes when
            // effectivestart is on or before that day and effectiveend is null or on or after it.
            Date date = DateUtils.addMonth(declaredate, -1);
            return date.compareTo(object.getDate("effectivestart")) >= 0
                    && (object.getDate("effectiveend") == null
                    || date.compareTo(object.getDate("effectiveend")) <= 0);
        }
        return false;
    }
}
