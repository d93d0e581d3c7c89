/*
 * Checks each imported taxable-deduction-item ledger row before the batch import saves it, and
 * returns an unsuccessful ApiResult with a message at the first failing row, so nothing is saved
 * in that case. Checks run per row in this order: date text, whole-month bounds, period length as
 * a tax limit, tax organization lookup, zero-declaration parameter, license, the 0096 collection
 * item and its period, tax office, overlap with existing ledger entries, and provision dimension.
 * Rows that pass get defaults written into their JSON by setDefaultData. The batch goes to the
 * superclass save only after every row has passed.
 */
package kd.taxc.totf.opplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TaxableDeductItemAccountImportPlugin extends BatchImportPlugin {

    private static Log logger = LogFactory.getLog(TaxableDeductItemAccountImportPlugin.class);

    /**
     * JSON key of the period start, also read from existing ledger records in the overlap check.
     */
    private static final String STARTDATE = "startdate";

    private static final String ENDDATE = "enddate";

    /**
     * Month counts from DateUtils.getMonthDiff that map to a tax limit name; any other count
     * leaves taxlimit null.
     */
    public static final int TAXLIMIT_MONTH = 1;
    public static final int TAXLIMIT_SEASON = 3;
    public static final int TAXLIMIT_HALF_YEAR = 6;
    public static final int TAXLIMIT_YEAR = 12;


    @Override
    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger importLogger) {
        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();
            // Runs before data.getDate so that malformed text gets a message naming the expected
            // format.
            if (!checkDate(data.getString(STARTDATE))) {
                return mockResult(ResManager.loadKDString("费款所属期起：日期格式错误，正确格式为： YYYY-MM-DD。", "TaxableDeductItemAccountImportPlugin_9",
                        "taxc-totf"));
            }
            if (!checkDate(data.getString(ENDDATE))) {
                return mockResult(ResManager.loadKDString("“费款所属期止”日期格式错误，正确格式为:：YYYY-MM-DD。",
                        "TaxableDeductItemAccountImportPlugin_10", "taxc-totf"));
            }
            Date startdate = data.getDate(STARTDATE);
            Date enddate = data.getDate(ENDDATE);

            // Comparing formatted strings compares calendar days only; for example, a start on the
            // 15th becomes startDay on the 1st, the strings differ, and the row is rejected.
            Date startDay = DateUtils.getFirstDateOfMonth(startdate);
            Date endDay = DateUtils.getLastDateOfMonth(enddate);
            if (!DateUtils.format(startdate).equals(DateUtils.format(startDay))) {
                return mockResult(ResManager.loadKDString("“费款所属期起”必须是月第一天。", "TaxableDeductItemAccountImportPlugin_0", "taxc-totf"));
            }
            if (!DateUtils.format(enddate).equals(DateUtils.format(endDay))) {
                return mockResult(ResManager.loadKDString("“费款所属期止”必须是月最后一天。", "TaxableDeductItemAccountImportPlugin_1", "taxc-totf"));
            }
            // With the month-bound checks above, a period must span at least from the 1st of one
            // month to that month's last day.
            if (DateUtils.getDayDiff(startdate, enddate) <= 0) {
                return mockResult(ResManager.loadKDString("“费款所属期止”必须大于“费款所属期起”。", "TaxableDeductItemAccountImportPlugin_2", "taxc-totf"));
            }

            //校验起止日期是否为合法日期范围
            int monthDiff = DateUtils.getMonthDiff(startdate, enddate);
            // When getMonthDiff returns 3, taxlimit becomes "season"; for any count without a case
            // it stays null, and validDateRange alone decides whether the range is accepted.
            String taxlimit = null;
            switch (monthDiff) {
                case TAXLIMIT_MONTH:
                    taxlimit = "month";
                    break;
                case TAXLIMIT_SEASON:
                    taxlimit = "season";
                    break;
                case TAXLIMIT_HALF_YEAR:
                    taxlimit = "halfyear";
                    break;
                case TAXLIMIT_YEAR:
                    taxlimit = "year";
                    break;
                default:
                    break;
            }
            boolean isValidDate = DateUtils.validDateRange(taxlimit, startdate, enddate);
            if (!isValidDate) {
                return mockResult(ResManager.loadKDString("“费款所属期起”、“费款所属期止”范围必须是整月、整季、半年、整年。", "TaxableDeductItemAccountImportPlugin_3", "taxc-totf"));
            }
            // The organization number from the row is the key for the tax main lookup; a failed
            // query returns that query's own message.
            String orgNumber = data.getJSONObject("org").getString("number");
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(orgNumber);
            if (!result.isSuccess()) {
                return mockResult(result.getMessage());
            }
            if (EmptyCheckUtils.isEmpty(result.getData())) {
                return mockResult(ResManager.loadKDString("填写的税务组织不存在", "TaxableDeductItemAccountImportPlugin_6", "taxc-totf"));
            }
            DynamicObject taxMain = result.getData();
            // These values drive the parameter, license, tax-fee entry, ledger and dimension
            // lookups that follow.
            Long orgId = taxMain.getLong("taxorg.org.id");
            String orgname = taxMain.getString("taxorg.org.name");
            // 文化事业建设费核定零申报参数开启时，不能导入台账
            Object zerodeclare = SystemParamUtil.getAppParameter("totf", "zerodeclare_whjssyf",
                    orgId);
            // Only Boolean.TRUE blocks the import; null or any other value lets the row continue.
            if (Boolean.TRUE.equals(zerodeclare)) {
                return mockResult(String.format(
                        ResManager.loadKDString("“税务组织：%s”:“文化事业建设费”核定零申报参数已开启，不能导入台账。",
                                "TaxableDeductItemAccountEditPlugin_7", "taxc-totf"), orgname));
            }

            // 组织许可校验
            StringBuilder message = orgLicenseCheckMessage(orgNumber, orgId);
            // checkOrg appends any license problem to the builder, so an empty builder means the
            // check passed.
            if (StringUtils.isNotEmpty(message)) {
                return mockResult(message.toString());
            }
            // 根据组织ID查询税务组织的其他税费分录
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper
                    .queryTaxcMainQtsfByOrgId(Collections.singletonList(orgId));
            // If this query fails or returns no record, the collection item and tax period checks
            // are skipped and the row continues.
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                DynamicObjectCollection collection = taxResult.getData().get(0)
                        .getDynamicObjectCollection("qtsfentity");
                // 征收品目编码 0096
                Optional<DynamicObject> card = collection.stream()
                        .filter(entry -> "0096".equals(entry.get("collectrate.number")))
                        .filter(entry -> {
                            // The entry dates are copied into plain Date objects before they are
                            // compared with the row's dates. The end may be null, and that null is
                            // passed to isEffectiveDate.
                            Date start = new Date(entry.getDate("effectivestart").getTime());
                            Date end = entry.getDate("effectiveend") != null
                                    ? new Date(entry.getDate("effectiveend").getTime())
                                    : null;
                            logger.info("应税服务减除项目清单引入-start:{}-end:{}-startdate:{}-enddate:{}", start, end, startdate,
                                    enddate);
                            // 费款所属期起>=清单开始日期，费款所属期止<=清单结束日期
                            return (startdate.equals(start) || DateUtils.isEffectiveDate(startdate, start, end)) &&
                                    (enddate.equals(end) || DateUtils.isEffectiveDate(enddate, start, end));
                        }).findFirst();
                // findFirst takes the first entry in collection order that covers the period; no
                // match rejects the row.
                if (!card.isPresent()) {
                    return mockResult(ResManager.loadKDString("没有符合缴纳期限的“征收品目”。", "TaxableDeductItemAccountImportPlugin_5", "taxc-totf"));
                }
                String taxperiod = card.get().getString("taxperiod");
                // Monthly periods skip this comparison. For the others, taxlimit must equal the
                // entry's taxperiod; for example, a "season" row against an entry whose taxperiod
                // is "year" is rejected.
                if (!"month".equals(taxlimit) && !StringUtils.equals(taxlimit, taxperiod)) {
                    return mockResult(ResManager.loadKDString("填写的费期与“缴纳期限”不符。", "TaxableDeductItemAccountImportPlugin_4", "taxc-totf"));
                }
            }
            JSONObject taxoffice = billdata.getData().getJSONObject("taxoffice");
            // A supplied tax office must match the record's by number; when none is supplied,
            // setDefaultData fills it from the record.
            if (taxoffice != null && !taxoffice.get("number").equals(taxMain.get("taxoffice.number"))) {
                return mockResult(ResManager.loadKDString("“税务机关”与基础资料“主管税务机关”信息不符。", "TaxableDeductItemAccountImportPlugin_7", "taxc-totf"));
            }
            String kpfnsrsbh = data.getString("kpfnsrsbh");
            String itemname = data.getString("itemname");
            String vouchertype = data.getString("vouchertype");
            String vouchernumber = data.getString("vouchernumber");
            // Looks up existing ledger entries that share these four values and the organization.
            DynamicObjectCollection collection = AccountServiceHelper.queryTaxableDeductItemAccount(kpfnsrsbh, itemname, vouchertype, vouchernumber, orgId);
            if (CollectionUtils.isNotEmpty(collection)) {
                // Entries without a start date are ignored. An entry is kept when checkTimeRepeat
                // returns false for its range against the imported one, and any kept entry rejects
                // the row.
                List<DynamicObject> existCollection = collection.stream()
                        .filter(item -> item.getDate(STARTDATE) != null)
                        .filter(item -> {
                            return !DateUtils.checkTimeRepeat(item.getDate(STARTDATE), item.getDate(ENDDATE), startdate, enddate);
                        })
                        .collect(Collectors.toList());
                if (existCollection.size() > 0) {
                    return mockResult(ResManager.loadKDString("”开票方纳税人识别号” “服务项目名称” “凭证种类” “凭证号码” “税务组织”的组合值重复时，费款所属期起止的日期不能有交集，请至少修改一项。",
                            "TaxableDeductItemAccountImportPlugin_11", "taxc-totf"));
                }
            }
            JSONObject accountOrgJsonObject = data.getJSONObject("accountorg");
            // 税务组织计提维度校验
            String dimension = ProvisionDimensionHelper.getDimension(orgId, BaseTaxCategory.WHSYJSF, startdate, enddate);
            if (dimension != null && dimension.contains("businessdimension")) {
                return mockResult(ResManager.loadKDString("税务组织业务维度已开启，暂不支持数据导入。", "TaxableDeductItemAccountImportPlugin_12", "taxc-totf"));
            }
            if (dimension != null && dimension.contains("accountorg") && accountOrgJsonObject == null) {
                return mockResult(ResManager.loadKDString("导入失败，请录入“核算组织”。", "TaxableDeductItemAccountImportPlugin_13", "taxc-totf"));
            }
            // Writes into the row's JSON in place, so the superclass save receives the defaults.
            setDefaultData(billdata, taxoffice, taxMain);
        }
        // Reached only when every row passed all the checks above.
        return super.save(billdatas, importLogger);
    }

    /**
     * Returns the builder that checkOrg fills with any license failure text for the "totf" app.
     */
    private StringBuilder orgLicenseCheckMessage(String orgNumber, Long orgId) {
        StringBuilder message = new StringBuilder();
        AbstractLicenseCheckBatchImportPlugin.checkOrg(orgNumber, orgId, message, "totf");
        return message;
    }

    /**
     * Builds an ApiResult that carries only the message and success set to false.
     */
    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }

    /**
     * 设置基础资料默认值
     *
     * @param data
     * @param taxoffice
     * @param taxMain
     */
    private void setDefaultData(ImportBillData data, JSONObject taxoffice, DynamicObject taxMain) {
        // When no tax office was imported, inserts a reference to the record's tax office with
        // importprop set to "number".
        if (taxoffice == null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("importprop", "number");
            jsonObject.put("number", taxMain.get("taxoffice.number"));
            data.getData().put("taxoffice", jsonObject);
        }
        // 数据来源：数据导入
        data.getData().put("datasource", "dataimport");
    }

    /**
     * 日期格式校验
     *
     * @param dateStr
     * @return
     */
    private boolean checkDate(String dateStr) {
        // Null or blank text is rejected before any parsing.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(dateStr)) {
            return false;
        }
        String format = "yyyy-MM-dd";
        new SimpleDateFormat(format);
        try {
            // Any exception from DateUtils.stringToDate rejects the string.
            DateUtils.stringToDate(dateStr);
        } catch (Exception e) {
            return false;
        }
        // A stricter java.time parse follows the first parse.
        return checkLeapYear(dateStr, format);
    }

    private static boolean checkLeapYear(String dateStr, String format) {
        try {
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(format);
            // The "MM" and "dd" fields require two digits each, so single-digit text fails to
            // parse. The default smart resolver clamps 29 February in a common year to the 28th
            // rather than failing, which is why the endsWith check below catches that case
            // explicitly.
            LocalDate localDate = LocalDate.parse(dateStr, dateTimeFormatter);
            if (!localDate.isLeapYear() && dateStr.endsWith("-02-29")) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
