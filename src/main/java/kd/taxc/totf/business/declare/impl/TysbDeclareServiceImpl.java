/*
 * Builds the request model for a general tax-and-fee declaration from a list of levy-item rows.
 * builderRequestModel first calls setRequestModel, which works out each row's tax period, drops
 * rows that are already declared or filtered out, and passes the rest to QtsrMessage or
 * FssQtsrMessage depending on the template type. Those handlers append one field map per
 * declaration line to a shared list, and setRequestModel then serializes that list into the model.
 * The handlers also write common header data onto the same model. builderRequestModel then
 * resolves the template from the period that setRequestModel chose, so the two calls must run in
 * that order.
 */
package kd.taxc.totf.business.declare.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.declare.IDeclareService;
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;
import kd.taxc.totf.common.utils.WhsyjsfUtils;
import kd.taxc.totf.formplugin.declare.TotfTyDeclare;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 通用申报
 */
public class TysbDeclareServiceImpl implements IDeclareService {
    private static final Log logger = LogFactory.getLog(kd.taxc.totf.business.declare.impl.TysbDeclareServiceImpl.class);
    /**
     * A single static instance shared by every caller; builderRequestModel uses it only to resolve
     * the template id.
     */
    private static DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();
    /**
     * Comma-separated header fields handed to TotfTyDeclare.setCommonMessage on the "qtsf_tysbb"
     * path; FSSQTSRLIST is the same list plus "remark" for the other template.
     */
    private static final String QTSRLIST = "jbrysfzjlx,jbrphone,operatorno,operator";
    private static final String FSSQTSRLIST = "jbrysfzjlx,jbrphone,operatorno,operator,remark";
    private final static String SPLIT = "_";

    @Override
    public DeclareRequestModel builderRequestModel(List<DynamicObject> qtsfEntitys, String orgId, String templateType, Date declareDate, Object taxoffice, String taxcatetory) {
        DeclareRequestModel requestModel = this.setRequestModel(qtsfEntitys, templateType, declareDate, orgId, Long.valueOf(taxoffice.toString()), taxcatetory);
        Date startDate = DateUtils.stringToDate(requestModel.getSkssqq());
        Date endDate = DateUtils.stringToDate(requestModel.getSkssqz());
        Map<String, Object> map = new HashMap<>();
        map.put("taxauthority", taxoffice);
        requestModel.addBusinessValue("taxoffice", taxoffice.toString());
        // A null id means no template is configured for this type, org and period, so building
        // stops here instead of returning a model without a template.
        Long templateId = declareTemplateService.getTemplateId(templateType, orgId, startDate, endDate);
        if (templateId == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到对应的通用申报模板。", "TysbDeclareServiceImpl_0", "taxc-totf", new Object[0]));
        }
        requestModel.setOrgId(Long.valueOf(orgId));
        requestModel.setTemplateId(templateId);
        requestModel.setTemplateType(templateType);
        requestModel.setRefresh(Boolean.TRUE);
        requestModel.addBusinessValue("declaredate", DateUtils.format(declareDate));
        requestModel.setExtendParams(map);
        return requestModel;
    }

    /**
     * Only the template type "qtsf_tysbb" takes its id and bill number from the
     * "totf_tysb_declare_main" sequence; any other value uses "totf_sjfzsf_dtb".
     */
    private DeclareRequestModel setRequestModel(List<DynamicObject> qtsfEntitys, String templateType, Date declareDate, String orgId, Long taxoffice, String taxcatetory) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        Long sbbid;
        String sbbbillno;
        if ("qtsf_tysbb".equals(templateType)) {
            sbbid = DeclareServiceHelper.generateSBBId("totf_tysb_declare_main");
            sbbbillno = DeclareServiceHelper.generateSBBNo("totf_tysb_declare_main");
        } else {
            sbbid = DeclareServiceHelper.generateSBBId("totf_sjfzsf_dtb");
            sbbbillno = DeclareServiceHelper.generateSBBNo("totf_sjfzsf_dtb");
        }
        requestModel.setId(sbbid);
        requestModel.setBillNo(sbbbillno);
        List<Map<String, Object>> maps = new ArrayList<>(16);
        // True only when the check's data equals Boolean.FALSE, so a TRUE or null result gives
        // false. When false, the handlers skip every account-query branch and can add rows only
        // through zero-declaration settings.
        Boolean hasLicense = Boolean.FALSE.equals(TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(orgId), "totf").getData());
        List<String> zspmIds = new ArrayList<>(8);
        for (DynamicObject qtsfEntity : qtsfEntitys) {
            String taxperiod = qtsfEntity.getString("taxperiod");
            // The period comes from the declaration date and the row's taxperiod. The yearly
            // branches below may replace it, and an empty map makes the row be skipped.
            Map<String, Date> map = WhsyjsfUtils.getStartAndEndDate(declareDate, taxperiod);
            if ("year".equals(taxperiod)) {
                // For yearly rows of these two items the period becomes the whole previous year: a
                // declaration dated in year N covers the first to the last day of year N−1.
                if (ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(qtsfEntity.getLong("collectrate.id")) || ZspmConstant.ID_GHJH_ZPSM.equals(qtsfEntity.getLong("collectrate.id"))) {
                    map = new HashMap<>();
                    map.put("startdate", DateUtils.getFirstDateOfYear(DateUtils.addYear(declareDate, -1)));
                    map.put("enddate", DateUtils.getLastDateOfYear(DateUtils.addYear(declareDate, -1)));
                }
                if (ZspmConstant.ID_CZLJCLF_ZPSM.equals(qtsfEntity.getLong("collectrate.id"))) {
                    // Yearly CZLJCLF rows read the org's "claim_period_filing" parameter. True
                    // declares the current year of the declaration date, and false declares the
                    // previous year.
                    Boolean claimPeriodFiling = (Boolean) SystemParamUtil.getAppParameter("totf", "claim_period_filing", Long.parseLong(orgId));
                    if (claimPeriodFiling) {
                        map = new HashMap<>();
                        map.put("startdate", DateUtils.getFirstDateOfYear(declareDate));
                        map.put("enddate", DateUtils.getLastDateOfYear(declareDate));
                    } else {
                        map = new HashMap<>();
                        map.put("startdate", DateUtils.getFirstDateOfYear(DateUtils.addYear(declareDate, -1)));
                        map.put("enddate", DateUtils.getLastDateOfYear(DateUtils.addYear(declareDate, -1)));
                    }
                }
            }
            // Without start and end dates the row cannot be placed in any period, so it
            // contributes nothing, not even an id.
            if (map.isEmpty()) {
                continue;
            }
            Date startdate = map.get("startdate");
            Date enddate = map.get("enddate");
            // Per-occurrence ("count") rows skip the duplicate checks. Other rows are dropped when
            // zspmExists reports this item already declared for the same org, tax office and
            // period.
            if (!"count".equals(taxperiod)) {
                String zspm = qtsfEntity.getString("collectrate.name");
                boolean zspmExists = TysbServiceHelper.zspmExists(Long.parseLong(orgId), taxoffice, startdate, enddate, zspm);
                if (zspmExists) {
                    continue;
                }
                // For DFSLJSJJ, the row is dropped when only the other template type has a
                // previous-period declaration. An item that was declared under one template
                // therefore keeps going through that template.
                if (zspm.equals(ZspmEnum.DFSLJSJJ.getName())) {
                    boolean prePeriodExists = TysbServiceHelper.queryPrePeriodExists(templateType, Long.parseLong(orgId), taxoffice, startdate, enddate, zspm);
                    String otherTemplateType = "qtsf_tysbb".equals(templateType) ? "qtsf_fsstysbb" : "qtsf_tysbb";
                    boolean otherPrePeriodExists = TysbServiceHelper.queryPrePeriodExists(otherTemplateType, Long.parseLong(orgId), taxoffice, startdate, enddate, zspm);
                    if (!prePeriodExists && otherPrePeriodExists) {
                        continue;
                    }
                }
            }
            // Keeps the period of the row with the earliest start. This runs before the category
            // filter below, so a row skipped there can still set the period, though the result is
            // replaced at the end when the produced rows yield both bounds.
            if (requestModel.getSkssqq() == null || startdate.compareTo(DateUtils.stringToDate(requestModel.getSkssqq())) < 0) {
                requestModel.setSkssqq(DateUtils.format(startdate));
                requestModel.setSkssqz(DateUtils.format(enddate));
            }
            String zspmId = qtsfEntity.getString("collectrate.id");
            if (taxcatetory != null) {
                // taxcatetory is a comma-separated list of categories. With "1,3", a row passes
                // only if ZspmEnum maps its item id to category 1 or 3, and a null taxcatetory
                // disables the filter.
                List<String> taxcatetorys = Arrays.stream(taxcatetory.split(",")).collect(Collectors.toList());
                if (!taxcatetorys.contains(String.valueOf(ZspmEnum.getTaxcatetoryByZspmId(zspmId)))) {
                    continue;
                }
            }
            if ("qtsf_tysbb".equals(templateType)) {
                // Both handlers append to the same maps list and write header fields onto the same
                // requestModel, so each later row can overwrite header values set by an earlier
                // one.
                QtsrMessage(qtsfEntity, requestModel, zspmId, orgId, maps, startdate, enddate, taxoffice, hasLicense);
            } else {
                FssQtsrMessage(qtsfEntity, requestModel, zspmId, orgId, maps, startdate, enddate, taxoffice, hasLicense);
            }
            // The id is recorded even when the handler appended no line, for example when
            // hasLicense is false and no zero-declare flag is set.
            zspmIds.add(zspmId);
        }
        // The check counts produced lines, not accepted rows. Rows that reached a handler but
        // added nothing still lead to this error.
        if (maps.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("通用申报没有符合的“征收品目”。", "TysbDeclareServiceImpl_1", "taxc-totf", new Object[0]));
        }
        // The final period is taken from the built lines and replaces the earliest-row period
        // above, but only when both bounds come back non-null.
        Map<String, Date> skssqMap = TysbServiceHelper.getSkssqMap(maps);
        if (skssqMap.get("skssqq") != null && skssqMap.get("skssqz") != null) {
            requestModel.setSkssqq(DateUtils.format(skssqMap.get("skssqq")));
            requestModel.setSkssqz(DateUtils.format(skssqMap.get("skssqz")));
        }
        String jsonString = JSONObject.toJSONString(maps);
        logger.info("zspm", jsonString);
        requestModel.addBusinessValue("zspm", jsonString);
        // Item ids are joined with "#". For ids 11 and 22 the value is "11#22", with duplicates
        // kept if two rows share an item.
        requestModel.addBusinessValue("zspmIds", String.join("#", zspmIds));
        return requestModel;
    }

    /**
     * Writes the empty header first, then handles two groups of item ids. For GHCBJ/GHJH, a
     * zero-declare flag adds a blank line carrying the project name. Otherwise, when licensed,
     * union-fee accounts are read: one line per account for "count" periods, or one summed line
     * otherwise, and the accounts are then saved as source mapping for this bill. For
     * DFSLJSJJ/DWFHF, the general zero-declare flag or an existing water account adds a blank line
     * without a project name. An item in neither group adds nothing.
     */
    private static void QtsrMessage(DynamicObject qtsfEntity, DeclareRequestModel requestModel, String zspmId, String orgid, List<Map<String, Object>> maps, Date start, Date end, Long taxoffice, Boolean hasLicense) {
        TotfTyDeclare.setCommonMessage(requestModel, QTSRLIST, false, null);
        boolean zerodeclareGhjf = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_ghjf", Long.parseLong(orgid));
        boolean zerodeclareGhcbj = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_ghcbj", Long.parseLong(orgid));
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", Long.parseLong(orgid));
        if (String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_GHJH_ZPSM).equals(zspmId)) {
            // Either union-related zero-declare flag forces a blank line for both GHCBJ and GHJH,
            // whatever the account data holds.
            if (zerodeclareGhcbj || zerodeclareGhjf) {
                TysbDeclareServiceImpl.setDataBlank(orgid, taxoffice, qtsfEntity, maps, start, end, qtsfEntity.getString("collectitem.projectname"));
            } else if (hasLicense) {
                String limit = qtsfEntity.getString("taxperiod");
                DynamicObjectCollection accountList = OtherIncomeServiceHelper.queryGhjfAccount(orgid, start, end, zspmId, taxoffice, requestModel.getId(), limit, qtsfEntity.getString("collectitem.projectname"));
                if (CollectionUtils.isNotEmpty(accountList)) {
                    if ("count".equals(limit)) {
                        for (DynamicObject result : accountList) {
                            TysbDeclareServiceImpl.setQtsrMessage(qtsfEntity, result, requestModel, start, end,maps);
                        }
                    } else {
                        setQtsrMessageBySum(qtsfEntity, accountList, requestModel, start, end,maps);
                    }
                }
                // The mapping is saved whether or not any account was found, as long as the
                // licensed branch ran.
                SourceOperateHelper.saveMappingData("totf_otherincome_account", requestModel.getId(), accountList);
            }
        }
        if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_DWFHF_ZPSM).equals(zspmId)) {
            if (zerodeclare) {
                setDataBlank(orgid, taxoffice, qtsfEntity, maps, start, end, null);
            } else  if (hasLicense) {
                boolean existWaterAccount = OtherIncomeServiceHelper.existWaterAccount(orgid, taxoffice, start, end, zspmId, requestModel.getId());
                if (existWaterAccount) {
                    setDataBlank(orgid, taxoffice, qtsfEntity, maps, start, end, null);
                }
            }
        }
    }

    /**
     * Adds exactly one map to maps, so the returned difference is always 1. With a null result the
     * map holds only the base fields from initResultMap. Otherwise the account's own start and end
     * dates replace the period passed in, and the header is refilled from that account.
     */
    public static int setQtsrMessage(DynamicObject object, DynamicObject result, final DeclareRequestModel requestModel, Date start, Date end, List<Map<String, Object>> maps) {
        int size = maps.size();
        HashMap<String, Object> resultMap = initResultMap(object, start, end);
        if (null != result) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            resultMap.put("totf_sjfzsf_dtb#zszm", object.getString("collectitem.projectname"));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(result.getDate("startdate")));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(result.getDate("enddate")));
            resultMap.put("totf_sjfzsf_dtb#ysx", result.getBigDecimal("taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#jcx", result.getBigDecimal("deductitem"));
            resultMap.put("totf_sjfzsf_dtb#yssdl", result.getBigDecimal("taxrate"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", result.getBigDecimal("quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", result.getBigDecimal("deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", result.getLong("taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", result.getLong("zzsdeducttype"));
            resultMap.put("totf_sjfzsf_dtb#xgmjzbl", result.getBigDecimal("zzsdeductrate"));
            resultMap.put("totf_sjfzsf_dtb#yjse", result.getBigDecimal("bqyjse"));
            TotfTyDeclare.setCommonMessage(requestModel, TysbDeclareServiceImpl.QTSRLIST, true, result);
        }
        maps.add(resultMap);
        return maps.size() - size;
    }

    /**
     * Every key has the form "totf_sjfzsf_dtb#<field>". The item id must have an entry in
     * TotfTyDeclare.CcTypeMap, because loadKDString is called on the lookup. The amount rate is
     * rounded HALF_UP to 6 places, so 0.0000125 becomes 0.000013.
     */
    private static HashMap<String,Object> initResultMap(DynamicObject object, Date start, Date end) {
        HashMap<String,Object> resultMap = new HashMap<>(16);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), TotfTyDeclare.CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, RoundingMode.HALF_UP));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
        resultMap.put("totf_sjfzsf_dtb#symc", "");
        resultMap.put("totf_sjfzsf_dtb#sybh", "");
        resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
        return resultMap;
    }

    /**
     * Merges all accounts into one line. Amounts are summed, so taxableitem values 100 and 50 give
     * ysx 150. Rate, code and deduction-type fields come from the latest-starting account that has
     * a value, and the header is filled from the first account in the collection. An empty or null
     * collection leaves only the base fields.
     */
    private static int setQtsrMessageBySum(DynamicObject object, DynamicObjectCollection result, final DeclareRequestModel requestModel, Date start, Date end, List<Map<String, Object>> maps) {
        int size = maps.size();
        HashMap<String,Object> resultMap = initResultMap(object, start, end);
        if (result != null && result.size() > 0) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            resultMap.put("totf_sjfzsf_dtb#zszm", object.getString("collectitem.projectname"));
            resultMap.put("totf_sjfzsf_dtb#ysx", getSum(result, "taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#jcx", getSum(result, "deductitem"));
            resultMap.put("totf_sjfzsf_dtb#yssdl", getlastNotEmptyValue(result, "taxrate"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", getSum(result, "quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", getSum(result, "deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", getlastNotEmptyValue(result, "taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", getlastNotEmptyValue(result, "zzsdeducttype"));
            resultMap.put("totf_sjfzsf_dtb#xgmjzbl", getlastNotEmptyValue(result, "zzsdeductrate"));
            resultMap.put("totf_sjfzsf_dtb#yjse", getSum(result, "bqyjse"));
            TotfTyDeclare.setCommonMessage(requestModel, TysbDeclareServiceImpl.QTSRLIST, true, result.get(0));
        }
        maps.add(resultMap);
        return maps.size() - size;
    }

    private static BigDecimal getSum(DynamicObjectCollection result, String field) {
        // Starts from BigDecimal.ZERO, so an empty collection sums to 0.
        return result.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static Object getlastNotEmptyValue(DynamicObjectCollection result, String field) {
        // Sorts accounts by startdate, newest first, and returns the first non-null value of the
        // field. If the later account has no rate and the earlier has 0.03, the result is 0.03; if
        // no account has one, the result is null.
        return result.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("startdate")).reversed()).filter(s -> s.get(field) != null).map(s -> s.get(field)).findFirst().orElseGet(() -> null);
    }

    /**
     * Same dispatch as QtsrMessage but for the other template, with FSSQTSRLIST as the header.
     * CZLJCLF uses its own zero-declare flag, or queries construction-waste accounts when
     * licensed, filtered by the row's collect item when it has one. DFSLJSJJ/DWFHF follow the
     * water-account rule. The four STBCBCF ids need a license, then emit one line per
     * soil-and-water account or a blank line when there is none.
     */
    public static void FssQtsrMessage(DynamicObject qtsfEntity, DeclareRequestModel requestModel, String zspmId, String orgid, List<Map<String, Object>> maps, Date start, Date end, Long taxofficeId, Boolean hasLicense) {
        TotfTyDeclare.setCommonMessage(requestModel, FSSQTSRLIST, false, null);
        DynamicObjectCollection accountList;
        String zszm = qtsfEntity.getString("collectitem.id");
        String zszmName = qtsfEntity.getString("collectitem.projectname");
        String limit = qtsfEntity.getString("taxperiod");
        List<Long> zszmList = new ArrayList<>();
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", Long.parseLong(orgid));
        boolean zerodeclare_czljcl = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_czljcl", Long.parseLong(orgid));
        // Starting from an empty collection means that, on the zero-declare or unlicensed path,
        // the isNotEmpty check below adds no account lines and saveMappingData still receives a
        // collection.
        accountList = new DynamicObjectCollection();
        if (String.valueOf(ZspmConstant.ID_CZLJCLF_ZPSM).equals(zspmId)) {
            if (zerodeclare_czljcl){
                setDataBlank(orgid, taxofficeId, qtsfEntity, maps, start, end, zszmName);
            } else if (hasLicense) {
                // Passing an empty list when the row has no collect item leaves the account query
                // without an item filter.
                if (StringUtils.isNotEmpty(zszm)) {
                    zszmList.add(Long.valueOf(zszm));
                }
                accountList = OtherIncomeServiceHelper.queryLjclfAccount(orgid, taxofficeId, start, end, zszmList, requestModel.getId(), zspmId, limit);
            }
            if (CollectionUtils.isNotEmpty(accountList)) {
                if (("count".equals(limit))) {
                    for (DynamicObject result : accountList) {
                        TysbDeclareServiceImpl.setFssQtsrMessage(requestModel, qtsfEntity, result, maps);
                    }
                } else {
                    // Non-"count" periods hand the whole account list to TotfTyDeclare, which
                    // receives the row and the period as formatted strings.
                    TotfTyDeclare.setFssQtsrMessage(requestModel, Collections.singletonList(qtsfEntity), accountList, maps, DateUtils.format(start), DateUtils.format(end));
                }
            }
            // Saved for every CZLJCLF row, including the zero-declare case where the list is
            // empty.
            SourceOperateHelper.saveMappingData("totf_jsxzsyxsf_account", requestModel.getId(), accountList);
        }
        if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_DWFHF_ZPSM).equals(zspmId)) {
            if (zerodeclare) {
                setDataBlank(orgid, taxofficeId, qtsfEntity, maps, start, end, null);
            } else if (hasLicense) {
                boolean existWaterAccount = OtherIncomeServiceHelper.existWaterAccount(orgid, taxofficeId, start, end, zspmId, requestModel.getId());
                if (existWaterAccount) {
                    // Unlike the blank line added under zero declaration, this one carries the
                    // project name, so setDataBlank takes its branch that fills zszm.
                    setDataBlank(orgid, taxofficeId, qtsfEntity, maps, start, end, zszmName);
                }
            }
        }
        // The license is required even to emit a blank line for these four ids, so an unlicensed
        // org gets no line for them at all.
        if ((String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_STBCBCF_JSQSR_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_STBCBCF_KCQSR_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_STBCBCF_QTSR_ZPSM).equals(zspmId)) && hasLicense) {
            DynamicObject[] accounts = OtherIncomeServiceHelper.queryWaterSoilAccount(orgid, taxofficeId, start, end, zspmId, requestModel.getId(), null);
            if (accounts.length > 0) {
                for (DynamicObject account : accounts) {
                    TotfTyDeclare.setFssStbcbcfMessage(account, maps);
                }
            } else {
                setDataBlank(orgid, taxofficeId, qtsfEntity, maps, start, end, zszmName);
            }
            // The found accounts are recorded as the source of this bill, or an empty list when
            // none were found.
            SourceOperateHelper.saveMappingData("totf_stbcbcf_account", requestModel.getId(), Arrays.asList(accounts));
        }
    }

    /**
     * The counterpart of setQtsrMessage for the second template: it fills base-and-payable fields
     * yjfjs/yjfjscke and rate zsbl instead of ysx/jcx/yssdl. The collect-item name is resolved
     * from the account's zszm id. A null result leaves the line without dates and amounts, since
     * no start or end is passed in.
     */
    public static void setFssQtsrMessage(final DeclareRequestModel requestModel, DynamicObject object, DynamicObject result, List<Map<String, Object>> maps) {
        HashMap<String,Object> resultMap = new HashMap<>(16);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), TotfTyDeclare.CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, RoundingMode.HALF_UP));
        if (null != result) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            resultMap.put("zszmId", result.getString("zszm"));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(result.getDate("startdate")));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(result.getDate("enddate")));
            resultMap.put("totf_sjfzsf_dtb#zszm", OtherIncomeServiceHelper.getZszmName(result.getLong("zszm")));
            resultMap.put("totf_sjfzsf_dtb#yjfjs", result.getBigDecimal("taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#yjfjscke", result.getBigDecimal("deductitem"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", result.getBigDecimal("quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", result.getBigDecimal("deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#zsbl", result.getBigDecimal("taxrate"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", result.getLong("taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#yjse", result.getBigDecimal("bqyjse"));
            TotfTyDeclare.setCommonMessage(requestModel, TysbDeclareServiceImpl.FSSQTSRLIST, true, result);
        }
        maps.add(resultMap);
    }

    /**
     * Adds one zero-amount placeholder line, with both rate fields set to 1 and the amounts left
     * out. A non-empty zszm is written into the line, and zspmId is set only for the four STBCBCF
     * ids. An empty or null zszm writes zszm as "", and zspmId is also set for DFSLJSJJ when a
     * water-fund account exists for this org, period and tax office.
     */
    public static void setDataBlank(final String orgid, Long taxoffice, DynamicObject object, List<Map<String, Object>> maps, Date start, Date end, String zszm) {
        if (StringUtils.isNotEmpty(zszm)) {
            HashMap<String,Object> resultMap = new HashMap<>(16);
            String name = object.getString("collectrate.name");
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), TotfTyDeclare.CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
            // Only the soil-and-water items carry zspmId on this path; any other item's
            // placeholder line has no zspmId key.
            if (Arrays.asList(ZspmConstant.ID_STBCBCF_ZPSM, ZspmConstant.ID_STBCBCF_JSQSR_ZPSM, ZspmConstant.ID_STBCBCF_KCQSR_ZPSM, ZspmConstant.ID_STBCBCF_QTSR_ZPSM).contains(object.getLong("collectrate.id"))) {
                resultMap.put("zspmId", object.getString("collectrate.id"));
            }
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, RoundingMode.HALF_UP));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
            resultMap.put("totf_sjfzsf_dtb#yssdl", BigDecimal.valueOf(1));
            resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1));
            resultMap.put("totf_sjfzsf_dtb#zszm", zszm);
            resultMap.put("totf_sjfzsf_dtb#symc", "");
            resultMap.put("totf_sjfzsf_dtb#sybh", "");
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
            maps.add(resultMap);
        } else {
            HashMap<String,Object> resultMap = new HashMap<>(16);
            String name = object.getString("collectrate.name");
            if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(object.getString("collectrate.id"))){
                // The account lookup decides only whether zspmId is added; the line itself is
                // produced either way.
                DynamicObject waterFundAccount = WaterFundServiceHelper.querySljjAccount(orgid, start, end, object.getString("collectrate.id"), taxoffice, null);
                if (Objects.nonNull(waterFundAccount)) {
                    resultMap.put("zspmId", object.getString("collectrate.id"));
                }
            }
            if (Arrays.asList(ZspmConstant.ID_STBCBCF_ZPSM, ZspmConstant.ID_STBCBCF_JSQSR_ZPSM, ZspmConstant.ID_STBCBCF_KCQSR_ZPSM, ZspmConstant.ID_STBCBCF_QTSR_ZPSM).contains(object.getLong("collectrate.id"))) {
                resultMap.put("zspmId", object.getString("collectrate.id"));
            }
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), TotfTyDeclare.CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, RoundingMode.HALF_UP));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
            // Rates of 1 are written even though the line has no amounts, so both rate columns are
            // filled on every placeholder.
            resultMap.put("totf_sjfzsf_dtb#yssdl", BigDecimal.valueOf(1));
            resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1));
            resultMap.put("totf_sjfzsf_dtb#symc", "");
            resultMap.put("totf_sjfzsf_dtb#sybh", "");
            resultMap.put("totf_sjfzsf_dtb#zszm", "");
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
            maps.add(resultMap);
        }
    }
}
