/*
 * Builds the data for a general non-tax revenue declaration. It first works out which collection
 * items an organization may still declare. For the chosen items it then fills a
 * DeclareRequestModel with header values, a tax period and a JSON list of detail rows.
 * getTaxTypeCard filters the org's qtsfentity configuration rows by the selected ids, effective
 * date, existing declarations and zero-declare parameters. setZspmMessage takes a '#'-joined id
 * string and sends it to QtsrMessage or FssQtsrMessage by template type; each path gets a period
 * from setDateMessage, reads ledger rows and appends one map per detail row, falling back to
 * setDataBlank when no ledger data is found. The shared maps list collects the rows in call order
 * and, once serialized, gives the model its final period.
 */
package kd.taxc.totf.formplugin.declare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.OtherIncomeServiceHelper;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.declare.DeclareServiceHelper;
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;
import kd.taxc.totf.common.constant.AccountConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state: every method is static, and the only shared data are the constants and
 * CcTypeMap, so callers pass in the request model, page cache and output list that get mutated.
 */
public class TotfTyDeclare {

    private static final Log logger = LogFactory.getLog(TotfTyDeclare.class);

    /**
     * Header business keys that setCommonMessage fills for the other-income template; the string
     * is split on commas, so the names must not carry spaces.
     */
    private static final String QTSRLIST = "jbrysfzjlx,jbrphone,operatorno,operator";
    /**
     * Same header keys plus remark, used by the qtsf_fsstysbb template and also when
     * setZspmMessage receives no selected items.
     */
    private static final String FSSQTSRLIST = "jbrysfzjlx,jbrphone,operatorno,operator,remark";
    /**
     * Joins collectitem id and taxperiod into one grouping key in QtsrMessage, e.g. an item id and
     * "month" become "<id>_month".
     */
    private static final String SPLIT = "_";

    // 征收品目对应的征收项目名称
    public static final Map<Long, MultiLangEnumBridge> CcTypeMap = new HashMap<Long, MultiLangEnumBridge>() {
        {
            // Keyed by collectrate id. Every row builder calls get(...).loadKDString() on this
            // map, so an item id with no entry here makes those builders throw a
            // NullPointerException instead of producing a row.
            put(ZspmConstant.ID_CZLJCLF_ZPSM, new MultiLangEnumBridge("建设行政事业性收费收入", "TotfTyDeclare_2", "taxc-totf"));
            put(ZspmConstant.ID_DFSLJSJJ_ZPSM, new MultiLangEnumBridge("水利建设专项收入", "TotfTyDeclare_1", "taxc-totf"));
            put(ZspmConstant.ID_DWFHF_ZPSM, new MultiLangEnumBridge("水利建设专项收入", "TotfTyDeclare_1", "taxc-totf"));
            put(ZspmConstant.ID_GHJH_ZPSM, new MultiLangEnumBridge("其他收入", "TotfTyDeclare_3", "taxc-totf"));
            put(ZspmConstant.ID_GHCBJ_ZPSM, new MultiLangEnumBridge("其他收入", "TotfTyDeclare_3", "taxc-totf"));
            put(ZspmConstant.ID_STBCBCF_ZPSM, new MultiLangEnumBridge("水土保持补偿费收入", "TotfTyDeclare_4", "taxc-totf"));
            put(ZspmConstant.ID_STBCBCF_JSQSR_ZPSM, new MultiLangEnumBridge("水土保持补偿费收入", "TotfTyDeclare_4", "taxc-totf"));
            put(ZspmConstant.ID_STBCBCF_KCQSR_ZPSM, new MultiLangEnumBridge("水土保持补偿费收入", "TotfTyDeclare_4", "taxc-totf"));
            put(ZspmConstant.ID_STBCBCF_QTSR_ZPSM, new MultiLangEnumBridge("水土保持补偿费收入", "TotfTyDeclare_4", "taxc-totf"));
        }
    };

    /**
     * 获取可申报的征收品目，需要额外处理水利建设基金和城镇垃圾处理费
     *
     * @param sbbid        		申报表id
     * @param orgid        组织id
     * @param taxofficeid  税务所id
     * @param declaredate  当前申报期
     * @param taxId        税目id
     * @return Map<String, Object>
     */
    public static Map<String, Object> getTaxTypeCard(String sbbid, Long orgid, Long taxofficeid, Date declaredate, List<Long> taxId) {
        // Always ends up holding exactly two keys: noZspm (Boolean) and zspmIds (List<Long>).
        Map<String, Object> resultMap = new HashMap<>(4);
        // Becomes true only when configuration exists but no row matches the selected ids on the
        // declare date; it stays false when the main-data query fails or returns nothing.
        boolean noZspm = false;
        // 可手工申报的征收品目
        List<Long> zspmIds = Lists.newArrayList();
        // 当前税种税目的征收品目配置
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
        // Only the first main-data record returned for the org is read; any further records are
        // ignored.
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
            // Several config rows can share one collectrate id (different collectitems), so the id
            // can be added to zspmIds more than once.
            List<DynamicObject> collect = qtsfentity.stream()
                    .filter(s -> taxId.contains(s.getLong("collectrate.id")))
                    .filter(s -> DeclareServiceHelper.filterZspmByEffectiveDate(s, declaredate))
                    .collect(Collectors.toList());
            noZspm = collect.size() == 0;
            for (DynamicObject object : collect) {
                String taxperiod = object.getString("taxperiod");
                Long zspmId = object.getLong("collectrate.id");
                // One-off ("count") items have no period that could already be declared, so they
                // are offered without any duplicate check.
                if ("count".equals(taxperiod)) {
                    zspmIds.add(zspmId);
                    continue;
                }
                // getSkssqzMap gives skssqq/skssqz for the declare date's period; if it comes back
                // empty the row is skipped below and its item is not offered.
                Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaredate, taxperiod);
                // 特殊处理：当税费种认定中的征收品目的税款所属期为次为年时，申报信息体的默认税款所属期年度的起始年为上一年，因此判断可申报征收品目时，应判断上一年是否已有正常申报单
                if ("year".equals(taxperiod) && (ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(zspmId) || ZspmConstant.ID_CZLJCLF_ZPSM.equals(zspmId))) {
                    skssqzMap = new HashMap<>();
                    skssqzMap.put("skssqq", DateUtils.getFirstDateOfYear(DateUtils.addYear(declaredate, -1)));
                    skssqzMap.put("skssqz", DateUtils.getLastDateOfYear(DateUtils.addYear(declaredate, -1)));
                }
                if (EmptyCheckUtils.isNotEmpty(skssqzMap)) {
                    // 城镇垃圾处理费不校验是否已申报
                    if (ZspmConstant.ID_CZLJCLF_ZPSM.equals(zspmId)) {
                        zspmIds.add(zspmId);
                        continue;
                    }
                    // Searches for an existing declaration with the same org, tax authority, start
                    // date, end date and item name; any match hides the item so it cannot be
                    // declared twice for one period.
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(new QFilter("org", "=", orgid));
                    qFilters.add(new QFilter("taxauthority", "=", taxofficeid));
                    qFilters.add(new QFilter("entryentity.startdate", "=", skssqzMap.get("skssqq")));
                    qFilters.add(new QFilter("entryentity.enddate", "=", skssqzMap.get("skssqz")));
                    qFilters.add(new QFilter("entryentity.zspm", "=", object.getString("collectrate.name")));
                    // When an existing declaration is being edited, its own id is excluded so it
                    // does not block its own items; sbbid must then parse as a long.
                    if (EmptyCheckUtils.isNotEmpty(sbbid)) {
                        qFilters.add(new QFilter("id", "!=", Long.valueOf(Long.parseLong(sbbid))));
                    }
                    boolean exists = QueryServiceHelper.exists("totf_tysb_declare_main", qFilters.toArray(new QFilter[]{}));
                    if (!exists) {
                        zspmIds.add(zspmId);
                    }
                }
            }
        }
        // 根据许可校验结果判断是否剔除零申报品目
        TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(orgid, "totf");
        // hasLicense is true only when the check data is Boolean.FALSE, so the pruning below runs
        // when the data is TRUE or null.
        boolean hasLicense = Boolean.FALSE.equals(licenseResult.getData());
        // 剔除不允许零申报的征收品目
        if (!hasLicense) {
            // An item is removed when it has no ZspmEnum or no param key, or when its app
            // parameter equals Boolean.FALSE; for example a parameter of TRUE or null keeps the
            // item, FALSE drops it.
            zspmIds.removeIf(zspmId -> {
                ZspmEnum zspmEnum = ZspmEnum.valueOfZspmId(zspmId);
                if (zspmEnum != null && EmptyCheckUtils.isNotEmpty(zspmEnum.getParamKey())) {
                    Object zeroDeclare = SystemParamUtil.getAppParameter("totf", zspmEnum.getParamKey(), orgid);
                    return Boolean.FALSE.equals(zeroDeclare);
                }
                return true;
            });
        }

        resultMap.put("noZspm", noZspm);
        resultMap.put("zspmIds", zspmIds);
        return resultMap;
    }

    /**
     * 设置接口需要的明文，字段名:字段值形式
     *
     * @param requestModel 入参model
     * @param zspmIds        所选中的征收品目
     * @param orgid        组织id
     * @param taxofficeId  税务机关
     * @param declaredate  申报日期
     * @param pageCache    缓存
     * @return String 返回值
     */
    public static String setZspmMessage(DeclareRequestModel requestModel, String zspmIds, String orgid, Long taxofficeId, Date declaredate, IPageCache pageCache) {
        // 删除数据
        SourceOperateHelper.deleteSourceTpEntity(requestModel.getTemplateType(), requestModel.getId());
        // Detail rows appended by the helpers below; each map uses "totf_sjfzsf_dtb#field" keys
        // plus optional zspmId/zszmId markers.
        List<Map<String, Object>> maps = new ArrayList<>(16);

        // 1.获取税种税目的征收品目配置
        // 2.循环选中的征收品目
        // 2.1-组装申报信息体的申报日期
        // 2.2-组装申报信息体的申报的各品目信息
        // 2.3-当从台账中获取数据时，保存追溯信息
        // 3.组装申报所选状态的数据
        if (StringUtils.isNotEmpty(zspmIds)) {
            // orgid must be a numeric string; Long.parseLong throws NumberFormatException
            // otherwise, after the delete above has already run.
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(Long.parseLong(orgid)));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject taxMain = result.getData().get(0);
                DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                // Only the qtsf_fsstysbb template takes the administrative-fee path; every other
                // template type is treated as other income.
                if ("qtsf_fsstysbb".equals(requestModel.getTemplateType())) {
                    FssQtsrMessage(qtsfentity, requestModel, zspmIds, orgid, declaredate, pageCache, maps, taxofficeId);
                } else {
                    QtsrMessage(qtsfentity, requestModel, zspmIds, orgid, declaredate, pageCache, maps, taxofficeId);
                }
            }
        } else {
            // With no items selected only header defaults are set (jbrysfzjlx "1", the rest empty)
            // and maps stays empty, so fastjson stores "[]" as zspm.
            setCommonMessage(requestModel, FSSQTSRLIST, false, null);
        }
        String jsonString = JSONObject.toJSONString(maps);
        // 组装申报单时间部分
        Map<String, Date> skssqMap = TysbServiceHelper.getSkssqMap(maps);
        // The period computed from the rows replaces the one setDateMessage left on the model only
        // when both dates are present; otherwise the earlier value stays.
        if (skssqMap.get("skssqq") != null && skssqMap.get("skssqz") != null) {
            requestModel.setSkssqq(DateUtils.format(skssqMap.get("skssqq")));
            requestModel.setSkssqz(DateUtils.format(skssqMap.get("skssqz")));
        }
        // The same JSON string is stored on the model under zspm and returned to the caller.
        requestModel.addBusinessValue("zspm", jsonString);
        requestModel.addBusinessValue("billno", requestModel.getBillNo());
        return jsonString;
    }

    /**
     * Header defaults are written before any ledger is read, so the later ledger-driven
     * setCommonMessage calls can still fill keys left as "" but never replace jbrysfzjlx, which is
     * already "1".
     */
    public static void QtsrMessage(DynamicObjectCollection qtsfentity, DeclareRequestModel requestModel, String zspm, String orgid, Date declareDate, IPageCache pageCache, List<Map<String, Object>> maps, Long taxofficeId) {
        setCommonMessage(requestModel, QTSRLIST, false, null);

        String[] split = zspm.split("#");
        // Reference date one month before the declare date; for a declare date in April, a month
        // period covers March and a season period covers January to March.
        Date date = DateUtils.addMonth(declareDate, -1);
        SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare", Long.parseLong(orgid));
        // Per-item zero-declare switches; when true, buildGHDetail skips the ledger query and
        // produces blank rows instead.
        boolean zerodeclareGhjf = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_ghjf", Long.parseLong(orgid));
        boolean zerodeclareGhcbj = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_ghcbj", Long.parseLong(orgid));
        for (String zspmId : split) {
            // zspmId is a string, so ids are compared in string form.
            List<DynamicObject> collect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id"))).filter(s -> DeclareServiceHelper.filterZspmByEffectiveDate(s, declareDate)).collect(Collectors.toList());
            // 其他收入，税款所属期获取

            String limit = CollectionUtils.isNotEmpty(collect) ? collect.get(0).getString("taxperiod") : "";
            // setDateMessage returns "start#end" and the parsing below relies on that single '#';
            // with no matching config rows both halves are the current time.
            String dateContact = setDateMessage(collect, requestModel, date, declareDate, orgid);
            Date start = DateUtils.stringToDate(dateContact.substring(0, dateContact.indexOf("#")));
            Date end = DateUtils.stringToDate(dateContact.substring(dateContact.indexOf("#") + 1));
            // Items other than GHJH and GHCBJ are not read from ledgers here; they get one blank
            // row with the configured rate and computed period.
            if (!String.valueOf(ZspmConstant.ID_GHJH_ZPSM).equals(zspmId) && !String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(zspmId)) {
                setDataBlank(orgid, taxofficeId, collect, maps, start, end, null);
            } else if (String.valueOf(ZspmConstant.ID_GHJH_ZPSM).equals(zspmId)) {
                // 按征收子目和申报期限分组，以字符串拼接作为分组键
                Map<String, List<DynamicObject>> zmGroup = collect.stream().collect(Collectors.groupingBy((a) -> a.getString("collectitem.id") + SPLIT + a.getString("taxperiod")));
                // Each (collectitem, taxperiod) group gets its own period, ledger query and rows,
                // so two GHJH sub-items with different periods produce separate detail rows.
                for (Map.Entry<String, List<DynamicObject>> entry : zmGroup.entrySet()) {
                    DynamicObject first = entry.getValue().get(0);
                    String zszm = first.getString("collectitem.projectname") == null ? "" : first.getString("collectitem.projectname");
                    limit = first.getString("taxperiod");
                    // Recomputed per group, replacing the item-level start, end and limit computed
                    // above.
                    dateContact = setDateMessage(entry.getValue(), requestModel, date, declareDate, orgid);
                    start = DateUtils.stringToDate(dateContact.substring(0, dateContact.indexOf("#")));
                    end = DateUtils.stringToDate(dateContact.substring(dateContact.indexOf("#") + 1));
                    // The GHJH zero-declare flag is passed as zeroDeclare.
                    // When it is true, the account query is skipped.
                    buildGHDetail(requestModel, orgid, pageCache, maps, taxofficeId, zerodeclareGhjf, zspmId, entry.getValue(), limit, start, end, Collections.singletonList(zszm));
                }
            } else if (String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(zspmId)) {
                // GHCBJ is queried once over all its config rows with no sub-item filter, using
                // the first row's taxperiod as the limit.
                buildGHDetail(requestModel, orgid, pageCache, maps, taxofficeId, zerodeclareGhcbj, zspmId, collect, limit, start, end, null);
            }
        }
    }

    /**
     * When zeroDeclare is false, reads other-income ledgers for the period, narrowed to the first
     * name in zszmList if one is given; it then writes blank rows, one row per ledger, or one
     * summed row, and saves trace mappings to the ledgers used.
     */
    public static void buildGHDetail(DeclareRequestModel requestModel, String orgid, IPageCache pageCache, List<Map<String, Object>> maps, Long taxofficeId, boolean zeroDeclare, String zspmId, List<DynamicObject> collect, String limit, Date start, Date end, List<String> zszmList) {
        DynamicObjectCollection accountList = !zeroDeclare ? OtherIncomeServiceHelper.queryGhjfAccount(orgid, start, end, zspmId, taxofficeId, requestModel.getId(), limit, CollectionUtils.isEmpty(zszmList) ? null : zszmList.get(0)) : new DynamicObjectCollection();

        // 根据台账获取信息，但是获取不到数据，处理空白申报明细
        if (CollectionUtils.isEmpty(accountList)) {
            // Reached both when the query finds nothing and when zeroDeclare short-circuits to an
            // empty collection.
            setDataBlank(orgid, taxofficeId, collect, maps, start, end, zszmList);
        } else {
            // 一次性，获取一个台账中的数据
            if ("count".equals(limit)) {
                // One-off items give one detail row per ledger; the cache keys hold the computed
                // period and get the same value on each pass.
                for (DynamicObject result : accountList) {
                    pageCache.put(zspmId + "start", DateUtils.format(start) );
                    pageCache.put(zspmId + "end", DateUtils.format(end) );
                    setQtsrMessage(collect, result, requestModel, start, end, maps);
                }
            } else {
                // 非一次性，多个台账中的数据汇总处理
                setQtsrMessageBySum(collect, accountList, requestModel, start, end, maps);
            }
            // 保存追溯信息
            SourceOperateHelper.saveMappingData(AccountConstant.TOTF_OTHERINCOME_ACCOUNT, requestModel.getId(), accountList);
        }
    }


    // 行政事业性收费的循环方法
    private static void FssQtsrMessage(DynamicObjectCollection qtsfentity, DeclareRequestModel requestModel, String zspmIds, String orgid, Date declareDate, IPageCache pageCache, List<Map<String, Object>> maps, Long taxofficeId) {
        // Same header-default step as QtsrMessage, using the key list that also carries remark.
        setCommonMessage(requestModel, FSSQTSRLIST, false, null);

        // Ids are '#'-separated; each id is matched against collectrate.id in its string form.
        String[] split = zspmIds.split("#");
        Date date = DateUtils.addMonth(declareDate, -1);
        // 城镇垃圾处理费零申报参数，开启时不查询台账
        boolean zerodeclare_czljcl = SystemParamUtil.getZeroDeclareParameter("totf", "zerodeclare_czljcl", Long.parseLong(orgid));
        for (String zspmId : split) {
            List<DynamicObject> collect = qtsfentity.stream()
                    .filter(s -> zspmId.equals(s.getString("collectrate.id")))
                    .filter(s -> DeclareServiceHelper.filterZspmByEffectiveDate(s, declareDate))
                    .collect(Collectors.toList());
            // Ids with no effective config row on the declare date are skipped and add no row at
            // all.
            if (!CollectionUtils.isEmpty(collect)) {
                // Sub-item ids of rows that have a collectitem; only the CZLJCLF branch uses them,
                // as a cached JSON list.
                List<Long> zszmList = collect.stream()
                        .filter(s -> s.getDynamicObject("collectitem") != null)
                        .map(s -> s.getDynamicObject("collectitem").getLong("id")).collect(Collectors.toList());
                // Item-level period; the CZLJCLF and STBCBCF branches recompute it per row, so
                // only the DFSLJSJJ branch uses this value.
                String dateContact = setDateMessage(collect, requestModel, date, declareDate, orgid);
                Date start = DateUtils.stringToDate(dateContact.substring(0, dateContact.indexOf("#")));
                Date end = DateUtils.stringToDate(dateContact.substring(dateContact.indexOf("#") + 1));
                DynamicObjectCollection accountList;
                // Sub-item names with blank names dropped; only the DFSLJSJJ branch passes this
                // list on to setDataBlank.
                List<String> zszmNameList = collect.stream().filter(s -> StringUtils.isNotEmpty(s.getString("collectitem.projectname"))).map(s -> s.getString("collectitem.projectname")).collect(Collectors.toList());
                // CZLJCLF: every config row is handled on its own, with its own period, ledger
                // query and rows.
                if (String.valueOf(ZspmConstant.ID_CZLJCLF_ZPSM).equals(zspmId)) {
                    if (CollectionUtils.isNotEmpty(zszmList)) {
                        // Caches the sub-item ids as JSON so page code can read them later; the
                        // key is set on every CZLJCLF pass.
                        pageCache.put("zszmList", SerializationUtils.toJsonString(zszmList));
                    } else {
                        pageCache.put("zszmList", null);
                    }
                    for (DynamicObject row : collect) {
                        String limit = row.getString("taxperiod");
                        List<DynamicObject> collectAccount = Collections.singletonList(row);
                        dateContact = setDateMessage(collectAccount, requestModel, date, declareDate, orgid);
                        start = DateUtils.stringToDate(dateContact.substring(0, dateContact.indexOf("#")));
                        end = DateUtils.stringToDate(dateContact.substring(dateContact.indexOf("#") + 1));
                        // 默认按照零申报处理
                        accountList = new DynamicObjectCollection();
                        if (!zerodeclare_czljcl) {
                            // Reads the ledger for this single sub-item and period; while the
                            // zero-declare switch is on, the list stays empty and a blank row
                            // results.
                            accountList = OtherIncomeServiceHelper.queryLjclfAccount(orgid, taxofficeId, start, end, Collections.singletonList(row.getLong("collectitem.id")), requestModel.getId(), zspmId, limit);
                        }
                        // Rows whose period is not due in the declare month produce nothing; for
                        // example a "season" row only passes in months 1, 4, 7 and 10.
                        boolean checkLimit = checkCzljclfLimit(limit, declareDate);
                        if (!checkLimit) {
                            continue;
                        }

                        // 根据台账获取信息，但是获取不到数据，处理空白申报明细
                        if (CollectionUtils.isNotEmpty(accountList)) {
                            // 一次性，获取一个台账中的数据
                            if ("count".equals(limit)) {
                                // One-off rows give one detail row per ledger; the cache keys
                                // store the computed period.
                                for (DynamicObject result : accountList) {
                                    // Fixed cache keys, unlike the zspmId-based keys used for the GH
                                    // items.
                                    pageCache.put("0091start", DateUtils.format(start) );
                                    pageCache.put("0091end", DateUtils.format(end) );
                                    setFssQtsrMessage(requestModel, collectAccount, result, maps);
                                }
                            } else {
                                // 非一次性，多个台账中的数据汇总处理
                                setFssQtsrMessage(requestModel, collectAccount, accountList, maps, DateUtils.format(start), DateUtils.format(end));
                            }
                            // 保存追溯信息
                            SourceOperateHelper.saveMappingData("totf_jsxzsyxsf_account", requestModel.getId(), accountList);
                        } else {
                            // Blank row labelled with this config row's own sub-item name.
                            setDataBlank(orgid, taxofficeId, collectAccount, maps, start, end, Collections.singletonList(row.getString("collectitem.projectname")));
                        }
                    }
                } else if (String.valueOf(ZspmConstant.ID_STBCBCF_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_STBCBCF_JSQSR_ZPSM).equals(zspmId)
                        || String.valueOf(ZspmConstant.ID_STBCBCF_KCQSR_ZPSM).equals(zspmId) || String.valueOf(ZspmConstant.ID_STBCBCF_QTSR_ZPSM).equals(zspmId)) {
                    // The four soil-conservation items share one handling: per config row, check
                    // the due month, read that sub-item's ledgers, and add one row per ledger.
                    for (DynamicObject row : collect) {
                        String limit = row.getString("taxperiod");
                        List<DynamicObject> collectAccount = Collections.singletonList(row);
                        dateContact = setDateMessage(collectAccount, requestModel, date, declareDate, orgid);
                        start = DateUtils.stringToDate(dateContact.substring(0, dateContact.indexOf("#")));
                        end = DateUtils.stringToDate(dateContact.substring(dateContact.indexOf("#") + 1));
                        Long zszm = row.getLong("collectitem.id");
                        boolean checkLimit = checkCzljclfLimit(limit, declareDate);
                        if (!checkLimit) {
                            continue;
                        }
                        // Returns an array; an empty array leads to a blank row, and the trace
                        // mapping below is still written with it.
                        DynamicObject[] accounts = OtherIncomeServiceHelper.queryWaterSoilAccount(orgid, taxofficeId, start, end, zspmId, requestModel.getId(), zszm);
                        if (accounts.length > 0) {
                            for (DynamicObject account : accounts) {
                                // Rows built here take item, rate and period from the ledger
                                // itself, not from the config row.
                                setFssStbcbcfMessage(account, maps);
                            }
                        } else {
                            setDataBlank(orgid, taxofficeId, collectAccount, maps, start, end, Collections.singletonList(row.getString("collectitem.projectname")));
                        }
                        // 保存追溯信息
                        SourceOperateHelper.saveMappingData("totf_stbcbcf_account", requestModel.getId(), Arrays.asList(accounts));
                    }
                } else if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(zspmId)) {
                    // 水利建设基金只创建空白申报表格
                    setDataBlank(orgid, taxofficeId, collect, maps, start, end, zszmNameList);
                }
            }
        }
    }


    /**
     * 检查城镇垃圾处理费的时间限制
     *
     * @param limit       时间限制
     * @param declareDate 申报日期
     */
    private static boolean checkCzljclfLimit(String limit, Date declareDate) {
        // 季度批准
        if ("season".equals(limit)) {
            // Only "season" and "halfyear" are restricted by month; "month", "year", "count" and
            // any other value always pass. For example "halfyear" is true only when the declare
            // month is 1 or 7.
            if (DateUtils.getMonthOfDate(declareDate) != 1 && DateUtils.getMonthOfDate(declareDate) != 4 && DateUtils.getMonthOfDate(declareDate) != 7 && DateUtils.getMonthOfDate(declareDate) != 10) {
                return false;
            }
            // 半年批准
        } else if ("halfyear".equals(limit)) {
            if (DateUtils.getMonthOfDate(declareDate) != 1 && DateUtils.getMonthOfDate(declareDate) != 7) {
                return false;
            }
        }
        return true;
    }

    /**
     * 其他收入 设置日期
     */
    private static String setDateMessage(List<DynamicObject> collect, DeclareRequestModel requestModel, Date date, Date declareDate, String orgid) {
        // Both default to the current time, which is what is returned when collect is empty or
        // taxperiod matches no case.
        Date start = new Date();
        Date end = new Date();
        if (CollectionUtils.isNotEmpty(collect)) {
            DynamicObject object = collect.get(0);

            // Only the first config row decides the period; a null taxperiod would make the string
            // switch throw a NullPointerException.
            String taxperiod = object.getString("taxperiod");
            switch (taxperiod) {
                case "month":
                    // Month, season, half-year and year periods are taken around the reference
                    // date passed in, which callers set to one month before the declare date.
                    start = DateUtils.getFirstDateOfMonth(date);
                    end = DateUtils.getLastDateOfMonth(date);
                    break;
                case "season":
                    start = DateUtils.getFirstDateOfSeason(date);
                    end = DateUtils.getLastDateOfSeason(date);
                    break;
                case "halfyear":
                    start = DateUtils.getFirstDateOfHalfYear(date);
                    end = DateUtils.getLastDateOfHalfYear(date);
                    break;
                case "year":
                    start = DateUtils.getFirstDateOfYear(date);
                    end = DateUtils.getLastDateOfYear(date);
                    // 水利建设基金--上一个自然年度
                    if (ZspmConstant.ID_DFSLJSJJ_ZPSM.equals(object.getLong("collectrate.id"))) {
                        start = DateUtils.getFirstDateOfYear(DateUtils.addYear(declareDate, -1));
                        end = DateUtils.getLastDateOfYear(DateUtils.addYear(declareDate, -1));
                    } else if (ZspmConstant.ID_CZLJCLF_ZPSM.equals(object.getLong("collectrate.id")) && StringUtils.isNotEmpty(orgid)) {
                        // 根据参数判断是否申报本年的
                        Boolean claimPeriodFiling = (Boolean) SystemParamUtil.getAppParameter("totf", "claim_period_filing", Long.parseLong(orgid));
                        if (claimPeriodFiling) {
                            start = DateUtils.getFirstDateOfYear(declareDate);
                            end = DateUtils.getLastDateOfYear(declareDate);
                        } else {
                            start = DateUtils.getFirstDateOfYear(DateUtils.addYear(declareDate, -1));
                            end = DateUtils.getLastDateOfYear(DateUtils.addYear(declareDate, -1));
                        }
                    }
                    break;
                case "count":
                    // One-off items use the declare date itself as both start and end.
                    start = declareDate;
                    end = declareDate;
                    break;
                default:
                    break;
            }
            // The model's period is set on the first call and afterwards only when this start is
            // earlier; end is copied along with start, so a call with an earlier start but a
            // shorter end also shrinks skssqz.
            if (requestModel.getSkssqq() == null || (start.compareTo(DateUtils.stringToDate(requestModel.getSkssqq())) < 0)) {
                requestModel.setSkssqq(DateUtils.format(start));
                requestModel.setSkssqz(DateUtils.format(end));
            }
        }
        // Encoded as "start#end", which every caller splits at the '#'.
        return DateUtils.format(start) + "#" + DateUtils.format(end);
    }

    // 设置申报表体信息（单条台账）
    private static int setQtsrMessage(List<DynamicObject> collect, DynamicObject result, DeclareRequestModel requestModel, Date start, Date end, List<Map<String, Object>> maps) {
        // Returns the number of rows added, which is 1 on every path.
        int size = maps.size();
        // Base row with the config item name, project name, rounded rate and computed period;
        // collect must be non-empty.
        HashMap<String, Object> resultMap = initResultMap(collect, start, end);

        // A null ledger leaves just the base row, with no zspmId marker.
        if (null != result) {
            resultMap.put("zspmId", collect.get(0).getString("collectrate.id"));
            // The ledger's own dates replace the computed period in the row.
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(result.getDate("startdate")));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(result.getDate("enddate")));

            resultMap.put("totf_sjfzsf_dtb#zszm", collect.get(0).getString("collectitem.projectname"));
            resultMap.put("totf_sjfzsf_dtb#ysx", result.getBigDecimal("taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#jcx", result.getBigDecimal("deductitem"));
            resultMap.put("totf_sjfzsf_dtb#yssdl", result.getBigDecimal("taxrate"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", result.getBigDecimal("quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", result.getBigDecimal("deductionamount"));
            // Deduction code and small-scale deduction type are stored as longs read from the
            // ledger.
            resultMap.put("totf_sjfzsf_dtb#deductioncode", result.getLong("taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", result.getLong("zzsdeducttype"));
            resultMap.put("totf_sjfzsf_dtb#xgmjzbl", result.getBigDecimal("zzsdeductrate"));
            resultMap.put("totf_sjfzsf_dtb#yjse", result.getBigDecimal("bqyjse"));
            // 设置可通用的字段
            setCommonMessage(requestModel, QTSRLIST, true, result);
        }

        maps.add(resultMap);

        return maps.size() - size;
    }

    /**
     * 获取合计值
     *
     * @param result 集合
     * @param field  待求合计值字段
     */
    private static BigDecimal getSum(DynamicObjectCollection result, String field) {
        // Adds from BigDecimal.ZERO, so an empty collection gives 0; values 10.00 and 5.50 give
        // 15.50. Every value must be non-null, since BigDecimal.add throws on null.
        return result.stream().map(s -> s.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }


    /**
     * 获取最后一个非空值
     *
     * @param result 集合
     * @param field  字段
     * @return Object
     */
    private static Object getlastNotEmptyValue(DynamicObjectCollection result, String field) {

        // Sorts newest startdate first and returns the first non-null value of the field, or null
        // when none has one.
        return result.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("startdate")).reversed()).filter(s -> s.get(field) != null).map(s -> s.get(field)).findFirst().orElseGet(() -> null);
    }

    /**
     * 初始化返回map
     *
     * @param collect  征收品目配置集合
     * @param start    开始日期
     * @param end      结束日期
     * @return resultMap
     */
    private static HashMap<String, Object> initResultMap(List<DynamicObject> collect, Date start, Date end) {
        // Shared starting row for the other-income builders; only the first config row is read.
        HashMap<String, Object> resultMap = new HashMap<>(16);
        DynamicObject object = collect.get(0);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        // Rate rounded half-up to six decimals, e.g. 0.12345678 becomes 0.123457; amountrate must
        // be non-null.
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
        // 置空不需要的
        resultMap.put("totf_sjfzsf_dtb#symc", "");
        resultMap.put("totf_sjfzsf_dtb#sybh", "");
        resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
        return resultMap;
    }

    // 设置申报表体信息（按照台账汇总）
    public static int setQtsrMessageBySum(List<DynamicObject> collect, DynamicObjectCollection result, DeclareRequestModel requestModel, Date start, Date end, List<Map<String, Object>> maps) {
        // Returns the number of rows added, always 1, even when result is null or empty.
        int size = maps.size();
        HashMap<String, Object> resultMap = initResultMap(collect, start, end);

        if (result != null && result.size() > 0) {
            resultMap.put("zspmId", collect.get(0).getString("collectrate.id"));
            resultMap.put("totf_sjfzsf_dtb#zszm", collect.get(0).getString("collectitem.projectname"));
            // Amount columns are summed over all ledgers, while the rate columns come from the
            // latest ledger that has a value.
            resultMap.put("totf_sjfzsf_dtb#ysx", getSum(result, "taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#jcx", getSum(result, "deductitem"));
            resultMap.put("totf_sjfzsf_dtb#yssdl", getlastNotEmptyValue(result, "taxrate"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", getSum(result, "quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", getSum(result, "deductionamount"));
            logger.info("TotfTyDeclare-setQtsrMessageBySum, result-size:{}, ", result.size());
            // Deduction code from the newest ledger whose value is neither null nor "0"; with
            // codes "0" (newer) and 123 (older) the result is 123.
            Object taxdeduction = result.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("startdate")).reversed()).filter(s -> s.get("taxdeduction") != null && !"0".equals(String.valueOf(s.get("taxdeduction")))).map(s -> s.get("taxdeduction")).findFirst().orElseGet(() -> null);
            logger.info("TotfTyDeclare-setQtsrMessageBySum, taxdeduction:{}, ", taxdeduction);
            resultMap.put("totf_sjfzsf_dtb#deductioncode", taxdeduction);
            // The value is cast to String, so this field must hold a string to avoid a
            // ClassCastException.
            Object zzsdeducttype = result.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("startdate")).reversed()).filter(s -> s.get("zzsdeducttype") != null && StringUtils.isNotEmpty((String) s.get("zzsdeducttype"))).map(s -> s.get("zzsdeducttype")).findFirst().orElseGet(() -> null);
            logger.info("TotfTyDeclare-setQtsrMessageBySum, zzsdeducttype:{}, ", zzsdeducttype);
            resultMap.put("totf_sjfzsf_dtb#xgmjmxz", zzsdeducttype);
            resultMap.put("totf_sjfzsf_dtb#xgmjzbl", getlastNotEmptyValue(result, "zzsdeductrate"));
            resultMap.put("totf_sjfzsf_dtb#yjse", getSum(result, "bqyjse"));
            // 设置可通用的字段（默认取第一条）
            setCommonMessage(requestModel, QTSRLIST, true, result.get(0));
        }

        maps.add(resultMap);

        return maps.size() - size;
    }

    /**
     * 行政事业性收费台账数据组装申报明细
     */
    private static void setFssQtsrMessage(DeclareRequestModel requestModel, List<DynamicObject> collect, DynamicObject result, List<Map<String, Object>> maps) {
        // Item name, project name and rate come from the first config row; period and amounts are
        // only added when a ledger is given.
        HashMap<String, Object> resultMap = new HashMap<>(16);
        DynamicObject object = collect.get(0);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
        if (null != result) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            // zszmId marker taken from the ledger's zszm field as a string; its display name is
            // looked up from the id below.
            resultMap.put("zszmId", result.getString("zszm"));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(result.getDate("startdate")));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(result.getDate("enddate")));

            resultMap.put("totf_sjfzsf_dtb#zszm", OtherIncomeServiceHelper.getZszmName(result.getLong("zszm")));
            // Administrative-fee rows use the yjfjs/yjfjscke/zsbl keys instead of ysx/jcx/yssdl.
            resultMap.put("totf_sjfzsf_dtb#yjfjs", result.getBigDecimal("taxableitem"));
            resultMap.put("totf_sjfzsf_dtb#yjfjscke", result.getBigDecimal("deductitem"));
            resultMap.put("totf_sjfzsf_dtb#sskcs", result.getBigDecimal("quickdeduction"));
            resultMap.put("totf_sjfzsf_dtb#jmse", result.getBigDecimal("deductionamount"));
            resultMap.put("totf_sjfzsf_dtb#zsbl", result.getBigDecimal("taxrate"));
            resultMap.put("totf_sjfzsf_dtb#deductioncode", result.getLong("taxdeduction"));
            resultMap.put("totf_sjfzsf_dtb#yjse", result.getBigDecimal("bqyjse"));
            // 设置可通用的字段
            setCommonMessage(requestModel, FSSQTSRLIST, true, result);
        }

        maps.add(resultMap);
    }

    /**
     * 水土保持补偿费台账数据组装申报明细
     */
    public static void setFssStbcbcfMessage(DynamicObject account, List<Map<String, Object>> maps) {
        // Every column comes from the soil-conservation ledger, including item name and rate; the
        // rate is not rounded to six places.
        HashMap<String, Object> resultMap = new HashMap<>(16);
        String name = account.getString("zspm.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(account.getLong("zspm.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), account.getBigDecimal("rate"));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(account.getDate("startdate")));
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(account.getDate("enddate")));

        // Sub-item name is left blank when the ledger has no zszm.
        resultMap.put("totf_sjfzsf_dtb#zszm", account.get("zszm") != null ? account.getString("zszm.projectname") : "");
        resultMap.put("totf_sjfzsf_dtb#yjfjs", account.getBigDecimal("yjfjs"));
        resultMap.put("totf_sjfzsf_dtb#jmse", account.getBigDecimal("deductionamount"));
        resultMap.put("totf_sjfzsf_dtb#deductioncode", account.get("taxdeduction.id"));
        resultMap.put("totf_sjfzsf_dtb#yjfjscke", account.getBigDecimal("yjfjsjme"));
        resultMap.put("totf_sjfzsf_dtb#sskcs", account.getBigDecimal("quickdeduction"));
        resultMap.put("totf_sjfzsf_dtb#yjse", account.getBigDecimal("bqyjse"));
        // 征收比例默认1
        resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1));

        maps.add(resultMap);
    }


    /**
     * Sums the ledgers of one config row into a single administrative-fee row that uses the
     * computed period strings instead of the ledgers' own dates.
     */
    public static void setFssQtsrMessage(DeclareRequestModel requestModel, List<DynamicObject> collect, DynamicObjectCollection accountObjects, List<Map<String, Object>> maps, String startDate, String endDate) {
        HashMap<String, Object> resultMap = new HashMap<>(16);
        DynamicObject object = collect.get(0);
        String name = object.getString("collectrate.name");
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
        resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));
        if (EmptyCheckUtils.isNotEmpty(accountObjects)) {
            resultMap.put("zspmId", object.getString("collectrate.id"));
            resultMap.put("zszmId", accountObjects.get(0).getString("zszm"));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), startDate);
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), endDate);
            resultMap.put("totf_sjfzsf_dtb#zszm", OtherIncomeServiceHelper.getZszmName(accountObjects.get(0).getLong("zszm")));
            // Running totals start at zero; rate and deduction code stay 0 unless some ledger ends
            // after startDate.
            BigDecimal taxableitem = BigDecimal.ZERO;
            BigDecimal deductitem = BigDecimal.ZERO;
            BigDecimal quickdeduction = BigDecimal.ZERO;
            BigDecimal deductionamount = BigDecimal.ZERO;
            BigDecimal bqyjse = BigDecimal.ZERO;
            BigDecimal taxrate = BigDecimal.ZERO;
            Long taxdeduction = 0L;
            // startDate is parsed with stringToDate2; if it yields null, the rate and deduction
            // code below are never taken from any ledger.
            Date date = DateUtils.stringToDate2(startDate);
            for (DynamicObject account : accountObjects) {
                taxableitem = taxableitem.add(account.getBigDecimal("taxableitem"));
                deductitem = deductitem.add(account.getBigDecimal("deductitem"));
                quickdeduction = quickdeduction.add(account.getBigDecimal("quickdeduction"));
                deductionamount = deductionamount.add(account.getBigDecimal("deductionamount"));
                bqyjse = bqyjse.add(account.getBigDecimal("bqyjse"));
                Date enddate = account.getDate("enddate");
                // Rate and deduction code come from the ledger with the latest enddate strictly
                // after the tracked date; with a start of Jan 1 and ledgers ending Jan 31 (rate
                // 0.1) and Mar 31 (rate 0.2), zsbl is 0.2, and ties keep the earlier ledger.
                if (date != null && enddate != null && enddate.compareTo(date) > 0) {
                    date = enddate;
                    taxrate = account.getBigDecimal("taxrate");
                    taxdeduction = account.getLong("taxdeduction");
                }

            }
            resultMap.put("totf_sjfzsf_dtb#yjfjs", taxableitem);
            resultMap.put("totf_sjfzsf_dtb#yjfjscke", deductitem);
            resultMap.put("totf_sjfzsf_dtb#sskcs", quickdeduction);
            resultMap.put("totf_sjfzsf_dtb#jmse", deductionamount);
            resultMap.put("totf_sjfzsf_dtb#zsbl", taxrate);
            resultMap.put("totf_sjfzsf_dtb#deductioncode", taxdeduction);
            resultMap.put("totf_sjfzsf_dtb#yjse", bqyjse);
            // 设置可通用的字段（默认取第一条）
            setCommonMessage(requestModel, FSSQTSRLIST, true, accountObjects.get(0));
        }

        maps.add(resultMap);
    }

    /**
     * 设置申报表头信息
     *
     * @param requestModel 模型
     * @param typeList     需要设置的字段
     * @param isInsert     是否参照数据更新
     * @param result       数据
     */
    public static void setCommonMessage(DeclareRequestModel requestModel, String typeList, Boolean isInsert, DynamicObject result) {
        // typeList is split on commas; each piece is used both as the business key and as the
        // ledger field name.
        String[] typeArray = typeList.split(",");
        // Fill-in mode copies the ledger's same-named field only into keys that are still empty,
        // so values already present on the model are kept.
        if (isInsert) {
            for (String type : typeArray) {
                String businessValue = requestModel.getBusinessValue(type);
                if (StringUtils.isEmpty(businessValue) && result != null) {
                    requestModel.addBusinessValue(type, result.getString(type));
                }
            }
        } else {
            // Default mode gives empty keys a value: jbrysfzjlx becomes "1" and the rest become
            // "", while existing values stay.
            for (String type : typeArray) {
                String businessValue = requestModel.getBusinessValue(type);
                if (StringUtils.isEmpty(businessValue)) {
                    // 经办人证件类型为空，默认设置成1
                    if ("jbrysfzjlx".equals(type)) {
                        requestModel.addBusinessValue("jbrysfzjlx", "1");
                    } else {
                        requestModel.addBusinessValue(type, "");
                    }
                }
            }
        }
    }

    /**
     * 空白申报明细
     */
    public static void setDataBlank(String orgid, Long taxofficeId, List<DynamicObject> collect, List<Map<String, Object>> maps, Date start, Date end, List<String> zszmList) {
        // One blank row per sub-item name, paired with config rows by position: the name at index
        // i uses collect.get(i), so collect must have at least as many rows as zszmList.
        if (!CollectionUtils.isEmpty(zszmList)) {
            int i = 0;
            for (String zszmName : zszmList) {
                HashMap<String, Object> resultMap = new HashMap<>(16);
                DynamicObject object = collect.get(i);
                String name = object.getString("collectrate.name");
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));

                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
                resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
                // Blank rows carry 1 for both rate columns and no amounts.
                resultMap.put("totf_sjfzsf_dtb#yssdl", BigDecimal.valueOf(1));
                resultMap.put("totf_sjfzsf_dtb#zsbl", BigDecimal.valueOf(1));
                resultMap.put("totf_sjfzsf_dtb#zszm", zszmName);
                resultMap.put("totf_sjfzsf_dtb#symc", "");
                resultMap.put("totf_sjfzsf_dtb#sybh", "");
                resultMap.put("totf_sjfzsf_dtb#xgmjmxz", "");
                maps.add(resultMap);
                i++;
            }
        } else {
            // Without names, a single blank row is built from the first config row and gets an
            // empty sub-item name.
            HashMap<String, Object> resultMap = new HashMap<>(16);
            DynamicObject object = collect.get(0);
            String name = object.getString("collectrate.name");
            // For DFSLJSJJ, the zspmId marker is added only when a water-fund ledger exists for
            // the period; all other items get no marker here.
            if (String.valueOf(ZspmConstant.ID_DFSLJSJJ_ZPSM).equals(object.getString("collectrate.id"))) {
                // 水利建设基金存在台账时记录征收品目id
                DynamicObject sljjAccount = WaterFundServiceHelper.querySljjAccount(orgid, start, end, object.getString("collectrate.id"), taxofficeId, null);
                if (Objects.nonNull(sljjAccount)) {
                    resultMap.put("zspmId", object.getString("collectrate.id"));
                }
            }
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zspm"), name);
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "zsxm"), CcTypeMap.get(object.getLong("collectrate.id")).loadKDString());
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "flhdwse"), object.getBigDecimal("amountrate").setScale(6, BigDecimal.ROUND_HALF_UP));

            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "startdate"), DateUtils.format(start));
            resultMap.put(String.format("%1$s#%2$s", "totf_sjfzsf_dtb", "enddate"), DateUtils.format(end));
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
