/*
 * Validates spreadsheet rows being imported into account entities and fills in the rows that pass
 * before they are saved. beforeSave drops a row when its tax organisation is not a usable tax
 * main, when its item is flagged for zero declaration in the totf app parameters, when its
 * taxdeduction category does not match the item, or when the provision dimension blocks import;
 * each drop logs a failure at the row's start index. save then runs validBillData on each
 * remaining row, which checks the dates, item, sub-item, period and overlapping drafts and adds
 * every problem to a StringBuilder; any non-empty message removes the row. Rows that pass get
 * payperiod, rate, bqybtse and a source marker written into their JSON before the base class saves
 * them.
 */
package kd.taxc.totf.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;
import kd.taxc.totf.business.sjjt.DraftService;

/**
 * @des 台账导入数据引入插件
 */
public class AccountImportPlugin extends BatchImportPlugin {
    /**
     * Shared logger, used only by save to trace the computed month difference and the fallback
     * period.
     */
    private static Log loggers = LogFactory.getLog(AccountImportPlugin.class);
    /**
     * JSON and query field keys shared by the import data and the tpo_zspm lookups; STARTDATE and
     * ENDDATE name the period bounds read from each row.
     */
    private static final String NUMBER = "number";
    private static final String ORG = "org";
    private static final String ZSPM_ENTRY = "tpo_zspm";
    private static final String ZSPM = "zspm";
    private static final String ZSZM = "zszm";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    /**
     * Month counts that taxLimitCheck and save map to the period codes month, season, halfyear and
     * year; any other month difference maps to no code.
     */
    public static final int TAXLIMIT_MONTH = 1;
    public static final int TAXLIMIT_SEASON = 3;
    public static final int TAXLIMIT_HALF_YEAR = 6;
    public static final int TAXLIMIT_YEAR = 12;


    /**
     * Filters rows in place before the base save logic, and a row removed through the iterator
     * never reaches save. Org numbers are resolved in one bos_org query and zero-declare flags are
     * fetched in batch by org id, so each row needs only map lookups apart from the taxdeduction
     * queries. A row that lacks org or zspm, or whose org number bos_org does not know, is skipped
     * here rather than removed and is left to the later checks.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Rows without an org object are left out, so the in filter carries only org numbers taken
        // from real org objects.
        List<String> orgNumberList = billdatas.stream().filter(d -> d.getData().getJSONObject(ORG) != null)
                .map(d -> d.getData().getJSONObject(ORG).getString(NUMBER)).collect(Collectors.toList());
        QFilter qFilter = new QFilter(NUMBER, "in", orgNumberList);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{qFilter});
        // These ids feed the three batched app-parameter lookups below; each map is keyed by org
        // id and its values are cast to Boolean, where a missing or false value means the item is
        // not zero-declared.
        List<Long> orgIdList = orgs.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        //有无核定零申报的基础信息
        Map<Long, Object> zerodeclareGhjfMap = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_ghjf", orgIdList);
        Map<Long, Object> zerodeclareGhcbjMap = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_ghcbj", orgIdList);
        Map<Long, Object> zerodeclareCzljclMap = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare_czljcl", orgIdList);
        // Keyed by org number; if bos_org returns two orgs with the same number, the merge
        // function keeps the first one.
        Map<String, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(d -> d.getString(NUMBER), d -> d, (oldVal, newVal) -> oldVal));
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            // The start index places the row in the import log for every failure below.
            int index = importBillData.getStartIndex();
            JSONObject data = importBillData.getData();
            JSONObject orgJsonObject = data.getJSONObject(ORG);
            JSONObject zspmJsonObject = data.getJSONObject(ZSPM);

            if (orgJsonObject == null || zspmJsonObject == null) {
                continue;
            }
            String number = orgJsonObject.getString(NUMBER);
            DynamicObject org = orgMap.get(number);

            if (org == null) {
                continue;
            }
            // The org must be a valid tax main (isSuccess) before any other check runs; if not,
            // the row is logged as failed and removed.
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                logger.fail().log(index, String.format(ResManager.loadKDString("税务组织“未审核”或“不可用”，无法引入数据（编码：%s）。", "AccountImportPlugin_0", "taxc-totf", new Object[0]), org.get("number")));
                iterator.remove();
                continue;
            }

            String entity = importBillData.getEntityMapping().getEntityType().getName();
            // The zero-declare check depends on the target entity. For totf_otherincome_account
            // the zspm number chooses the flag: zerodeclare_ghjf for 0086, zerodeclare_ghcbj for
            // 0087, and any other number passes. totf_jsxzsyxsf_account checks zerodeclare_czljcl
            // whatever its zspm is.
            if ("totf_otherincome_account".equals(entity)) {
                if ("0086".equals(zspmJsonObject.getString(NUMBER))) {
                    Boolean zereDeclare = (Boolean) zerodeclareGhjfMap.get(org.getLong("id"));
                    if (zereDeclare != null && zereDeclare) {
                        logger.fail().log(index, String.format(ResManager.loadKDString("（组织：%s）的“工会经费”为核定零申报，不能引入台账。", "AccountImportPlugin_4", "taxc-totf", new Object[0]), org.getString("name")));
                        iterator.remove();
                        continue;
                    }
                } else if ("0087".equals(zspmJsonObject.getString(NUMBER))) {
                    Boolean zereDeclare = (Boolean) zerodeclareGhcbjMap.get(org.getLong("id"));
                    if (zereDeclare != null && zereDeclare) {
                        logger.fail().log(index, String.format(ResManager.loadKDString("（组织：%s）的“工会筹备金”为核定零申报，不能引入台账。", "AccountImportPlugin_5", "taxc-totf", new Object[0]), org.getString("name")));
                        iterator.remove();
                        continue;
                    }
                }
            } else if ("totf_jsxzsyxsf_account".equals(entity)) {
                Boolean zereDeclare = (Boolean) zerodeclareCzljclMap.get(org.getLong("id"));
                if (zereDeclare != null && zereDeclare) {
                    logger.fail().log(index, String.format(ResManager.loadKDString("（组织：%s）的“城镇垃圾处理费”为核定零申报，不能引入台账。", "AccountImportPlugin_6", "taxc-totf", new Object[0]), org.getString("name")));
                    iterator.remove();
                    continue;
                }
            }

            // Only rows that carry a taxdeduction are checked here; a missing zspm or taxdeduction
            // record fails the row, and so does a category that does not agree with the row's
            // zspm.
            JSONObject taxdeduction = data.getJSONObject("taxdeduction");
            if (taxdeduction != null) {
                String zspmNumber = zspmJsonObject.getString(NUMBER);
                DynamicObject zspm = QueryServiceHelper.queryOne(ZSPM_ENTRY, "taxtype.number,name", new QFilter[]{new QFilter(NUMBER, "=", zspmNumber)});
                String taxdeductionNumber = taxdeduction.getString(NUMBER);
                DynamicObject object = QueryServiceHelper.queryOne("tpo_taxdeduction", "taxcategory.number,taxcategory.name", new QFilter[]{new QFilter(NUMBER, "=", taxdeductionNumber)});
                // totf_embankment_account compares the category name with the zspm name, while
                // every other entity compares the category number with the zspm tax type number;
                // for example, a deduction code under category number X passes for another entity
                // only when the zspm's taxtype.number is also X.
                if ("totf_embankment_account".equals(entity)) {
                    //堤围防护费特殊处理
                    if (object == null || zspm == null || !object.getString("taxcategory.name").equals(zspm.getString("name"))) {
                        logger.fail().log(index, String.format(ResManager.loadKDString("“减免性质代码”不符合要求。", "AccountImportPlugin_7", "taxc-totf", new Object[0]), org.getString("name")));
                        iterator.remove();
                        continue;
                    }
                } else {
                    if (object == null || zspm == null || !object.getString("taxcategory.number").equals(zspm.getString("taxtype.number"))) {
                        logger.fail().log(index, String.format(ResManager.loadKDString("“减免性质代码”不符合要求。", "AccountImportPlugin_7", "taxc-totf", new Object[0]), org.getString("name")));
                        iterator.remove();
                        continue;
                    }
                }
            }

            // For totf_otherincome_account, the provision dimension over the row's period decides
            // whether import is allowed.
            if ("totf_otherincome_account".equals(entity)) {
                JSONObject accountOrgJsonObject = data.getJSONObject("accountorg");
                Date startdate = data.getDate("startdate");
                Date enddate = data.getDate("enddate");
                // Any zspm number other than 0086 uses GHCBJ, including numbers that passed the
                // zero-declare branch without a check.
                Long baseTaxId = "0086".equals(zspmJsonObject.getString(NUMBER)) ? BaseTaxCategory.GHJF : BaseTaxCategory.GHCBJ;
                //判断是否有业务维度
                String dimension = ProvisionDimensionHelper.getDimension(org.getLong("id"), baseTaxId, startdate, enddate);
                // A dimension string containing businessdimension blocks import outright, and one
                // containing accountorg requires the row to name an accountorg; a null dimension
                // passes both checks.
                if (dimension != null && dimension.contains("businessdimension")) {
                    logger.fail().log(index, ResManager.loadKDString("税务组织业务维度已开启，暂不支持数据导入。", "AccountImportPlugin_24", "taxc-totf", new Object[0]));
                    iterator.remove();
                    continue;
                }
                if (dimension != null && dimension.contains("accountorg") && accountOrgJsonObject == null) {
                    logger.fail().log(index, ResManager.loadKDString("导入失败，请录入“核算组织”。", "AccountImportPlugin_25", "taxc-totf", new Object[0]));
                    iterator.remove();
                    continue;
                }
            }
        }
        // Only the rows still left in billdatas are handed to the base implementation.
        super.beforeSave(billdatas, logger);
    }

    /**
     * Validates each row with validBillData and drops any row whose message ends up non-empty,
     * then writes payperiod and a source marker into the JSON of the rows that remain before
     * calling the base save. message and taxlimit are created fresh for each row, so nothing
     * carries over between rows.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            StringBuilder message = new StringBuilder();
            StringBuilder taxlimit = new StringBuilder();
            ImportBillData data = it.next();
            //校验数据
            validBillData(data, message, taxlimit);
            if (StringUtils.isNotBlank(message.toString())) {
                logger.log(data.getStartIndex(), message.toString()).fail();
                it.remove();
                continue;
            }

            JSONObject importData = data.getData();
            Date startdate  = importData.getDate(STARTDATE);
            Date enddate = importData.getDate(ENDDATE);

            //按起止日期相差月数确定缴纳期限
            int monthDiff = DateUtils.getMonthDiff(startdate, enddate);

            loggers.error("++++++++++++monthDiff：" + monthDiff);
            String taxperiod="";
            // Same mapping as in taxLimitCheck: a difference of 3 gives season, while a difference
            // of 2 leaves taxperiod empty.
            switch (monthDiff) {
                case TAXLIMIT_MONTH:
                    taxperiod = "month"; // 1表示月
                    break;
                case TAXLIMIT_SEASON:
                    taxperiod = "season"; // 3表示季度
                    break;
                case TAXLIMIT_HALF_YEAR:
                    taxperiod = "halfyear"; // 6表示半年
                    break;
                case TAXLIMIT_YEAR:
                    taxperiod = "year"; // 年
                    break;
            }
            loggers.error("+++++++++++++++++taxperiod："+taxperiod);
            // A filled taxlimit wins over the month-difference fallback; for a same-day row of any
            // entity other than embankment it holds count, a code this switch cannot produce.
            data.getData().put("payperiod", taxlimit.length() > 0 ? taxlimit.toString() : taxperiod);
            String entityName = data.getEntityMapping().getEntityType().getName();
            // Each entity stores its import marker in its own field: datasource for embankment and
            // sourcedata for the other two; any other entity gets no marker.
            if ("totf_embankment_account".equals(entityName)) {
                data.getData().put("datasource", "dataimport");
            }
            if ("totf_otherincome_account".equals(entityName)) {
                data.getData().put("sourcedata", "import");
            }
            if ("totf_jsxzsyxsf_account".equals(entityName)) {
                data.getData().put("sourcedata", "import");
            }
        }

        return super.save(rowdatas, logger);
    }

    /**
     * @description 校验数据
     */

    private void validBillData(ImportBillData data, StringBuilder message, StringBuilder taxlimit) {
        // Runs its checks in dependency order and reports problems only by adding them to message;
        // a plain return with an empty message lets save keep the row. A missing zspm or org, a
        // blank date, missing tax main other-fee data, or an unknown zspm each return without a
        // message.
        JSONObject importData = data.getData();

        String entityName = data.getEntityMapping().getEntityType().getName();

        JSONObject zspmJsonObject = importData.getJSONObject(ZSPM);
        if (Objects.isNull(zspmJsonObject)) {
            return;
        }

        JSONObject orgJsonObject = importData.getJSONObject(ORG);
        if (Objects.isNull(orgJsonObject)) {
            return;
        }

        // Both dates are checked as strings before they are read as Dates below; a blank date
        // fails checkDate without adding a message.
        if (!checkDate(importData.getString(STARTDATE), ResManager.loadKDString("税（费）款所属期起", "AccountImportPlugin_2", "taxc-totf", new Object[0]), message)) {
            return;
        }
        if (!checkDate(importData.getString(ENDDATE), ResManager.loadKDString("税（费）款所属期止", "AccountImportPlugin_3", "taxc-totf", new Object[0]), message)) {
            return;
        }

        //征收品目编码
        String zspmNumber = zspmJsonObject.getString(NUMBER);
        //税务组织
        String orgNumber = orgJsonObject.getString(NUMBER);
        // The org id comes from the tax org helper, and the other-fee data of its tax main
        // supplies the qtsfentity rows used by checkData and by the rate lookup.
        Long orgId = TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
        // 主体信息
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
        if (!result.isSuccess() || EmptyCheckUtils.isEmpty(result.getData())) {
            return;
        }

        // Only the zspm id is needed; it is matched against the collectrate.id of the qtsfentity
        // rows.
        DynamicObject zspmObject = QueryServiceHelper.queryOne(ZSPM_ENTRY, "id", new QFilter[]{new QFilter(NUMBER, "=", zspmNumber)});
        if (Objects.isNull(zspmObject)) {
            return;
        }

        //组织许可校验
        AbstractLicenseCheckBatchImportPlugin.checkOrg(orgNumber, message, "totf");
        // Any message from the license check on the org has already been added; the dates are now
        // read again as Date objects for the range comparisons.
        Date startdate = importData.getDate(STARTDATE);
        Date enddate = importData.getDate(ENDDATE);
        if (Objects.isNull(startdate) || Objects.isNull(enddate)) {
            return;
        }
        // A zszm matches by projectname or by number, so several tpo_tysbsf_bizdef_entry ids may
        // be collected; when the row has no zszm, the list stays empty.
        JSONObject zszmJsonObject = importData.getJSONObject(ZSZM);
        List<Long> zszmIds = new ArrayList<>();
        if (!Objects.isNull(zszmJsonObject)) {
            String zszmProjectname = zszmJsonObject.getString("projectname");
            String zszmnumber = zszmJsonObject.getString(NUMBER);
            QFilter qFilter = new QFilter("projectname", "=", zszmProjectname).or(NUMBER, "=", zszmnumber);
            DynamicObjectCollection zszmObjs = QueryServiceHelper.query("tpo_tysbsf_bizdef_entry", "id", new QFilter[]{qFilter});
            // A zszm that was given but matches nothing fails the row at once.
            if (CollectionUtils.isEmpty(zszmObjs)) {
                message.append(ResManager.loadKDString("系统中征收子目不存在。", "AccountImportPlugin_23", "taxc-totf", new Object[0]));
                return;
            }
            zszmObjs.forEach(s -> zszmIds.add(s.getLong("id")));
        }

        DynamicObject orgObject = result.getData().get(0);

        // checkData adds its own messages but does not stop the steps below, so the rate and
        // amount are computed even for a row that has already failed.
        checkData(message, orgObject, zspmObject, startdate, enddate, taxlimit,entityName,zszmIds);
        DynamicObjectCollection qtsfentity = orgObject.getDynamicObjectCollection("qtsfentity");
        //征收品目id
        String zspmId = zspmObject.getString("id");
        // Same filter as in checkData: qtsfentity rows for this zspm whose effective window covers
        // the whole period, where an empty effectiveend counts as open-ended.
        List<DynamicObject> dateCollect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id"))).filter(s -> startdate.compareTo(s.getDate("effectivestart")) >= 0).filter(s -> s.getDate("effectiveend") == null || enddate.compareTo(s.getDate("effectiveend")) <= 0).collect(Collectors.toList());
        // The first covering row whose collectitem is one of the zszm ids supplies amountrate.
        // With no zszm ids or no match, the rate stays zero, so the product term of the amount is
        // zero.
        Optional<DynamicObject> optional = dateCollect.stream().filter(s -> zszmIds.contains(s.getLong("collectitem.id"))).findFirst();
        BigDecimal amountRate = BigDecimal.ZERO;
        if (optional.isPresent()) {
            amountRate = optional.get().getBigDecimal("amountrate");
        }
        data.getData().put("rate", amountRate);
        setDefaultAmount(data, amountRate);

        // 草稿台账校验
        JSONObject taxofficeJsonObject = importData.getJSONObject("taxoffice");
        // The draft overlap check runs only when a taxoffice is given; without one, the row passes
        // this step.
        if (Objects.isNull(taxofficeJsonObject)) {
            return;
        }
        String taxofficeNumber = taxofficeJsonObject.getString(NUMBER);
        // If DraftService reports any record with the same entity, org, taxoffice, zspm and zszm
        // ids whose period intersects this one, the row fails.
        DynamicObjectCollection dynamicObjects = DraftService.hasIntersection(entityName, orgNumber, startdate, enddate, taxofficeNumber, zspmNumber, zszmIds);
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            String msg = ResManager.loadKDString("“税务组织”、 “征收品目：%s ”、“税务机关” 的组合值相同时，“税（费）款所属期起止”的日期不能有交集，请修改。", "AccountImportPlugin_21", "taxc-totf", new Object[0]);
            // The placeholder in the message names the zszm only for the two entities that use it;
            // other entities fill it with an empty string.
            if ("totf_jsxzsyxsf_account".equals(entityName) || "totf_otherincome_account".equals(entityName)) {
                message.append(String.format(msg, ResManager.loadKDString("“征收子目”", "AccountImportPlugin_22", "taxc-totf", new Object[0])));
            } else {
                message.append(String.format(msg, ""));
            }
            return;
        }

    }

    /**
     * Computes bqybtse from the row's amounts and the rate looked up earlier. The amount is
     * (taxableitem - deductitem) × taxrate × amountRate - quickdeduction, and bqybtse is amount -
     * deductionamount - amount × zzsdeductrate - bqyjse. For example, 1000, 200, 0.05, rate 1 and
     * quickdeduction 0 give an amount of 40; with zzsdeductrate 0.5, deductionamount 5 and bqyjse
     * 10 the result is 40 - 5 - 20 - 10 = 5.
     */
    private void setDefaultAmount(ImportBillData data, BigDecimal amountRate){
        JSONObject importData = data.getData();
        BigDecimal taxableItem = BigDecimalUtil.toBigDecimal(importData.get("taxableitem"));
        BigDecimal deductitem = BigDecimalUtil.toBigDecimal(importData.get("deductitem"));
        BigDecimal taxrate = BigDecimalUtil.toBigDecimal(importData.get("taxrate"));
        BigDecimal quickdeduction = BigDecimalUtil.toBigDecimal(importData.get("quickdeduction"));
        BigDecimal deductionamount = BigDecimalUtil.toBigDecimal(importData.get("deductionamount"));
        BigDecimal zzsdeductrate = BigDecimalUtil.toBigDecimal(importData.get("zzsdeductrate"));
        BigDecimal bqyjse = BigDecimalUtil.toBigDecimal(importData.get("bqyjse"));
        //按本期应缴税额=（应征收入-应免征收入）*税率* 减免税比例-速算扣除数
        BigDecimal amount =taxableItem.subtract(deductitem).multiply(taxrate).multiply(amountRate).subtract(quickdeduction);
        //增值税减免金额  = 按本期应缴金额 * 增值税减免比例
        BigDecimal zzsDeduction = amount.multiply(zzsdeductrate);
        //本期应补退税
        //按本期应缴金额 -减免金额-增值税减免金额  -本期已缴税额
        data.getData().put("bqybtse",amount.subtract(deductionamount).subtract(zzsDeduction).subtract(bqyjse));
    }

    /**
     * Checks the zspm against the entity, against the org's qtsfentity rows and against the
     * period, adding each failure to message. Each early return stops at the first failure, except
     * a period-code mismatch, after which the zszm check still runs. Once the period check passes,
     * taxLimitCheck has filled taxlimit.
     */
    private void checkData(StringBuilder message, DynamicObject orgObject, DynamicObject zspmObject, Date startdate, Date enddate, StringBuilder taxlimit, String entityName,List<Long> zszmIds) {
        String zspmId = zspmObject.getString("id");

        // true means the zspm does not fit the entity, and a message has already been added.
        if(isMatchZspm(entityName, zspmId, message)) {
            return;
        }
        DynamicObjectCollection qtsfentity = orgObject.getDynamicObjectCollection("qtsfentity");

        List<DynamicObject> zspmCollect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(zspmCollect)) {
            message.append(ResManager.loadKDString("符合条件的征收品目不存在。", "AccountImportPlugin_8", "taxc-totf", new Object[0]));
            return;
        }
        // A row is usable only if its effective window contains the whole period; an
        // effectivestart on the first of a month with no effectiveend covers any period that
        // starts on that day or later.
        List<DynamicObject> dateCollect = qtsfentity.stream().filter(s -> zspmId.equals(s.getString("collectrate.id"))).filter(s -> startdate.compareTo(s.getDate("effectivestart")) >= 0).filter(s -> s.getDate("effectiveend") == null || enddate.compareTo(s.getDate("effectiveend")) <= 0).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dateCollect)) {
            message.append(ResManager.loadKDString("此税（费）款所属期不符合要求。", "AccountImportPlugin_9", "taxc-totf", new Object[0]));
            return;
        }
        // true means the range is not a whole month, season, half year, year or single day;
        // taxlimit is filled only on success.
        if (taxLimitCheck(entityName, message, startdate, enddate, taxlimit)) return;

        // Only the configured taxperiod of the first covering row is used. A count item needs the
        // range to be valid for count, while any other item also accepts a range that is valid for
        // month, so a season item accepts a one-month range if validDateRange allows it.
        String taxperiod = dateCollect.get(0).getString("taxperiod");
        boolean check = "count".equals(taxperiod) ? DateUtils.validDateRange(taxperiod, startdate, enddate) : DateUtils.validDateRange(taxperiod, startdate, enddate) || DateUtils.validDateRange("month", startdate, enddate);
        if (!check) {
            message.append(ResManager.loadKDString("征收品目的费款所属期不符合缴纳期限的要求。", "AccountImportPlugin_10", "taxc-totf", new Object[0]));
            // Adds the item's configured period after the general message; a code not listed here
            // adds nothing.
            switch (dateCollect.get(0).getString("taxperiod")) {
                case "year":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为“年”。", "AccountImportPlugin_16", "taxc-totf", new Object[0]));
                    break;
                case "halfyear":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为“半年”。", "AccountImportPlugin_17", "taxc-totf", new Object[0]));
                    break;
                case "season":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为“季”。", "AccountImportPlugin_18", "taxc-totf", new Object[0]));
                    break;
                case "month":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为“月”。", "AccountImportPlugin_19", "taxc-totf", new Object[0]));
                    break;
                case "count":
                    message.append(ResManager.loadKDString("该征收品目缴纳期限为“次”。", "AccountImportPlugin_20", "taxc-totf", new Object[0]));
                    break;
            }
        }
        
        // The zszm must appear among the covering rows only for totf_jsxzsyxsf_account, and only
        // when a zszm was given.
        if ("totf_jsxzsyxsf_account".equals(entityName) && zszmIds.size() > 0) {
            Optional<DynamicObject> zszmCollect = dateCollect.stream().filter(s -> zszmIds.contains(s.getLong("collectitem.id"))).findFirst();
            if(!zszmCollect.isPresent()) {
                message.append(ResManager.loadKDString("“征收子目”不存在于其他税费卡片。", "AccountImportPlugin_11", "taxc-totf", new Object[0]));
                return;
            }
        }
    }

    /**
     * Derives the period code from the range and appends it to taxlimit, or returns true with a
     * message when the range fits no code. Embankment rows, and ranges whose ends differ, must
     * start on day 1 and end on the last day of the end month. A non-embankment row whose start
     * equals its end is count. An embankment row whose start equals its end always fails the day
     * checks, because no date is both day 1 and the month end.
     */
    private boolean taxLimitCheck(String entityName, StringBuilder message, Date startdate, Date enddate, StringBuilder taxlimit) {
        String taxperiod = "";
        if ("totf_embankment_account".equals(entityName) || startdate.compareTo(enddate) != 0) {
            int dayOfDate = DateUtils.getDayOfDate(startdate);
            if (dayOfDate != 1) {
                message.append(ResManager.loadKDString("如按期申报税（费）款所属期起必须为月初第一天，如按次申报费款所属期起等于费款所属期止。", "AccountImportPlugin_12", "taxc-totf", new Object[0]));
                return true;
            }
            // Compares the day of the end date with the last day of its own month, so any day
            // other than the month end is rejected.
            int dayOfDate1 = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(enddate));
            int dayOfDate2 = DateUtils.getDayOfDate(enddate);
            if (dayOfDate1 != dayOfDate2) {
                message.append(ResManager.loadKDString("如按期申报税（费）款所属期止必须为月末最后一天，如按次申报费款所属期起等于费款所属期止。", "AccountImportPlugin_13", "taxc-totf", new Object[0]));
                return true;
            }
            // If getMonthDiff returns 3 for a range from the first of one month to the end of the
            // month two later, the code is season.
            int monthDiff = DateUtils.getMonthDiff(startdate, enddate);

            switch (monthDiff) {
                case TAXLIMIT_MONTH:
                    taxperiod = "month"; // 1表示月
                    break;
                case TAXLIMIT_SEASON:
                    taxperiod = "season"; // 3表示季度
                    break;
                case TAXLIMIT_HALF_YEAR:
                    taxperiod = "halfyear"; // 6表示半年
                    break;
                case TAXLIMIT_YEAR:
                    taxperiod = "year"; // 年
                    break;
            }
        } else {
            taxperiod = "count";
        }
        // A month difference other than 1, 3, 6 or 12, such as 2, leaves the code blank and fails
        // here.
        if (StringUtils.isBlank(taxperiod)) {
            message.append(ResManager.loadKDString("税（费）款所属期起止范围必须是整月、整季、半年、整年、按次(费款所属期起等于费款所属期止)。", "AccountImportPlugin_14", "taxc-totf", new Object[0]));
            return true;
        }
        taxlimit.append(taxperiod);
        return false;
    }

    /**
     * Returns true, with a message, when the zspm id is not allowed for the entity: otherincome
     * accepts two ZspmConstant ids, jsxzsyxsf accepts one and embankment accepts one, while any
     * other entity accepts every id. The ids are compared as strings because zspmObject supplies
     * its id through getString.
     */
    private boolean isMatchZspm(String entityName, String id, StringBuilder message) {
        //工会经费、工会筹备金
        if ("totf_otherincome_account".equals(entityName) && !String.valueOf(ZspmConstant.ID_GHJH_ZPSM).equals(id) && !String.valueOf(ZspmConstant.ID_GHCBJ_ZPSM).equals(id)) {
            message.append(ResManager.loadKDString("符合条件的征收品目不存在。", "AccountImportPlugin_8", "taxc-totf", new Object[0]));
            return true;
        }
        //城镇垃圾处理费
        if ("totf_jsxzsyxsf_account".equals(entityName) && !String.valueOf(ZspmConstant.ID_CZLJCLF_ZPSM).equals(id)) {
            message.append(ResManager.loadKDString("符合条件的征收品目不存在。", "AccountImportPlugin_8", "taxc-totf", new Object[0]));
            return true;
        }
        //堤围防护费
        if ("totf_embankment_account".equals(entityName)) {
            if (!String.valueOf(ZspmConstant.ID_DWFHF_ZPSM).equals(id)) {
                message.append(ResManager.loadKDString("此征收品目不是堤围防护费。", "AccountImportPlugin_15", "taxc-totf", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false to stop validBillData: without a message for a blank string, and with a format
     * message when DateUtils.stringToDate throws. A date that parses still returns true after
     * checkLeapYear, and a message from that check alone fails the row later in save.
     */
    private boolean checkDate(String dateStr, String fieldName, StringBuilder message) {
        if (StringUtils.isBlank(dateStr)) {
            return false;
        }
        String format = "yyyy-MM-dd";
        new SimpleDateFormat(format);
        try {
            // Only whether parsing throws matters; the parsed value is not kept.
            DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            message.append(String.format(ResManager.loadKDString("“%s”：日期格式错误，正确格式为： YYYY-MM-DD。", "AccountImportPlugin_1", "taxc-totf", new Object[0]), fieldName));
            return false;
        }
        //闰年
        checkLeapYear(dateStr, format, fieldName, message);
        return true;
    }

    /**
     * Parses the string again with the yyyy-MM-dd pattern. LocalDate.parse, with the default smart
     * resolving of ofPattern, turns February 29 in a non-leap year into February 28 instead of
     * throwing, so the string's suffix is checked as well. A yyyy-02-29 input for a non-leap year
     * parses, its year is not leap and its suffix matches, so a message is added. Input that
     * DateUtils accepted but that does not match the pattern, such as a one-digit month, throws
     * and gets the same message.
     */
    private static void checkLeapYear(String dateStr, String format, String fieldName, StringBuilder message) {
        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            if (!localDate.isLeapYear() && dateStr.endsWith("-02-29")) {
                message.append(String.format(ResManager.loadKDString("“%s”：日期格式错误，正确格式为： YYYY-MM-DD。", "AccountImportPlugin_1", "taxc-totf", new Object[0]), fieldName));
            }
        } catch (Exception e) {
            message.append(String.format(ResManager.loadKDString("“%s”：日期格式错误，正确格式为： YYYY-MM-DD。", "AccountImportPlugin_1", "taxc-totf", new Object[0]), fieldName));
        }
    }

}
