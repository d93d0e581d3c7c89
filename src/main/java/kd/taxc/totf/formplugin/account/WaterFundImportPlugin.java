/*
 * Validates imported rows of the local water conservancy construction fund ledger before they are
 * saved, and fills in the derived amount fields for rows that pass. beforeSave first loads every
 * referenced organization and its zero-declaration parameter in two batch lookups. It then walks
 * the rows once. Each failed check logs against the row's start index and removes the row from the
 * list, so only surviving rows reach the parent's beforeSave. For a surviving row, the tax-type
 * card row found for its period supplies the rate and pay period, from which amount, deduction and
 * payable are computed.
 */
package kd.taxc.totf.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.totf.business.account.OtherIncomeService;
import kd.taxc.totf.business.dimension.ProvisionDimensionHelper;
import kd.taxc.totf.common.enums.TaxTypeEnum;

/**
 * 地方水利建设基金
 */
public class WaterFundImportPlugin extends AbstractLicenseCheckBatchImportPlugin {
    /**
     * Upper bound for the taxable item: 13 integer digits and 2 decimals. largeMaxValue rejects
     * only values strictly above it, so this value itself is accepted.
     */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.99");
    /**
     * isInteger matches against this pattern. With String.matches the whole string must match, so
     * only "0" or a number without a leading zero passes: "12" passes, "007" and "-1" fail.
     */
    public static final String INT_REGEX = "^[1-9]\\d*|0$";
    /**
     * isNumeric matches against this pattern. "12.5", "12." and "0.25" pass; ".5", "-1.2" and
     * "0.0" fail. The number of decimals is not limited here.
     */
    public static final String DOUBLE_REGEX = "^[1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*$";
    /**
     * The codes that get the 10% deduction in the deduction step.
     */
    private static final String JZJMCODE_NUMBER = "6499042402";
    private static final String JZZXQY_NUMBER = "3499032401";

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // Only rows that carry an org object contribute a number; the list may hold duplicates,
        // which the IN filter tolerates.
        List<String> orgNumberList = billdatas.stream().filter(d -> {
            return d.getData().getJSONObject("org") != null;
        }).map(d -> {
            return d.getData().getJSONObject("org").getString("number");
        }).collect(Collectors.toList());
        QFilter qFilter = new QFilter("number", "in", orgNumberList);
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{qFilter});
        List<Long> orgIdList = orgs.stream().map((d) -> {
            return d.getLong("id");
        }).collect(Collectors.toList());
        // Zero-declaration flags for all orgs are read in one call, keyed by org id, so the loop
        // needs no per-row parameter lookup.
        Map<Long, Object> zerodeclareSljsjjMap = SystemParamUtil.getAppParameterBatch("totf", "zerodeclare", orgIdList);
        // If two orgs share a number, the merge function keeps the one queried first.
        Map<String, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(d -> d.getString("number"), d -> {
            return d;
        }, (oldVal, newVal) -> oldVal));
        Iterator<ImportBillData> iterator = billdatas.iterator();

        while(iterator.hasNext()){
            ImportBillData importBillData = iterator.next();
            int index = importBillData.getStartIndex();
            JSONObject data = importBillData.getData();
            // 校验组织、税种（固定0089）、税款所属期起、止
            JSONObject orgJsonObject = data.getJSONObject("org");
            JSONObject taxofficeJsonObject = data.getJSONObject("taxoffice");
            JSONObject zspmJsonObject = data.getJSONObject("zspm");
            // Rows lacking an org, zspm or taxoffice object, or whose org number is not in orgMap,
            // are neither logged nor removed, and are passed to the parent unchanged.
            if (orgJsonObject != null && zspmJsonObject != null && taxofficeJsonObject != null) {
                String number = orgJsonObject.getString("number");
                DynamicObject org = orgMap.get(number);
                if (org != null) {
                    if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                        logger.fail().log(index, String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s。", "WaterFundImportPlugin_0", "taxc-totf", new Object[0]), org.get("number")));
                        iterator.remove();
                        continue;
                    }
                    // The tax office is looked up per row by its number; a missing record and a
                    // disabled one ("enable" equal to "0") get separate messages.
                    DynamicObject taxofficeExist = QueryServiceHelper.queryOne("bastax_taxorgan", "id,enable", new QFilter[]{new QFilter("number", "=", taxofficeJsonObject.get("number"))});
                    if (taxofficeExist == null) {
                        logger.fail().log(index, String.format(ResManager.loadKDString("引入时找不到税务机关.税务机关编码=“%s”的税务机关。", "WaterFundImportPlugin_1", "taxc-totf", new Object[0]), taxofficeJsonObject.get("number")));
                        iterator.remove();
                        continue;
                    }
                    if (taxofficeExist.getString("enable").equals("0")) {
                        logger.fail().log(index, ResManager.loadKDString("税务机关为“禁用”状态。", "WaterFundImportPlugin_2", "taxc-totf", new Object[0]));
                        iterator.remove();
                        continue;
                    }

                    // A true flag means the org is set to zero-declare this fund, so any ledger
                    // import for it is refused. A missing entry (null) counts as not
                    // zero-declared.
                    Boolean zereDeclare = (Boolean)zerodeclareSljsjjMap.get(org.getLong("id"));
                    if (zereDeclare != null && zereDeclare) {
                        logger.fail().log(index, String.format(ResManager.loadKDString("“组织：%s”的“水利建设基金”为核定零申报，不能引入台账。", "WaterFundImportPlugin_3", "taxc-totf", new Object[0]), org.getString("name")));
                        iterator.remove();
                        continue;
                    }

                    // Both checks must pass, or the else branch rejects the row. The string must
                    // be in one of the regex forms and at most MAX_VALUE: "1234.5" passes, while
                    // "-3" and "0.00" fail.
                    if (isNumeric(data.getString("taxableitem")) && !largeMaxValue(data.getBigDecimal("taxableitem"))) {
                        // Only the item number 0089 is accepted by this import.
                        if (!"0089".equals(zspmJsonObject.getString("number"))) {
                            logger.fail().log(index, String.format(ResManager.loadKDString("引入时找不到征收品目（编码：%s）。", "WaterFundImportPlugin_5", "taxc-totf", new Object[0]), zspmJsonObject.getString("number")));
                            iterator.remove();
                            continue;
                        }

                        Date startdate = null;
                        Date enddate = null;
                        Optional<DynamicObject> cardRowOpt ;
                        String taxperiod;
                        // Any exception thrown while parsing the dates or querying the card row
                        // and dimension is caught below, and its message is logged against the
                        // row. Every path out of the catch continues, so cardRowOpt and taxperiod
                        // are always assigned after this block.
                        try {
                            startdate = DateUtils.stringToDate2(data.getString("startdate"));
                            enddate = DateUtils.stringToDate2(data.getString("enddate"));
                            // The period must cover whole months: it starts on a first day, ends
                            // on a last day, and the start may not be after the end.
                            if (!startdate.equals(DateUtils.getFirstDateOfMonth(startdate))) {
                                logger.fail().log(index, ResManager.loadKDString("“税款所属期起”必须为月初。", "WaterFundImportPlugin_6", "taxc-totf", new Object[0]));
                                iterator.remove();
                                continue;
                            }

                            if (!enddate.equals(DateUtils.getLastDateOfMonth2(enddate))) {
                                logger.fail().log(index, ResManager.loadKDString("税款所属期止必须为月末。", "WaterFundImportPlugin_7", "taxc-totf", new Object[0]));
                                iterator.remove();
                                continue;
                            }

                            if (startdate.after(enddate)) {
                                logger.fail().log(index, ResManager.loadKDString("“税款所属期起”应早于“税款所属期止”。", "WaterFundImportPlugin_8", "taxc-totf", new Object[0]));
                                iterator.remove();
                                continue;
                            }
                            // The card row for this org and item over the period supplies both the
                            // pay period compared below and the rate used for the amount.
                            cardRowOpt = OtherIncomeService.getCardRow(org.getLong("id"), ZspmConstant.ID_DFSLJSJJ_ZPSM, startdate, enddate);
                            if (!cardRowOpt.isPresent()) {
                                logger.fail().log(index, ResManager.loadKDString("当前税期不存在有效的“地方水利建设基金”征收品目，请前往“基础设置”进行维护。", "WaterFundImportPlugin_9", "taxc-totf", new Object[0]));
                                iterator.remove();
                                continue;
                            }

                            taxperiod = cardRowOpt.get().getString("taxperiod");
                            // The period derived from the start and end dates must equal the
                            // card's taxperiod exactly, compared as strings.
                            String taxLimit = DateUtils.getTaxLimit(startdate, enddate);
                            if (!taxLimit.equals(taxperiod)) {
                                logger.fail().log(index, ResManager.loadKDString("引入的属期和税种卡片缴纳属期不一致，请检查。", "WaterFundImportPlugin_10", "taxc-totf", new Object[0]));
                                iterator.remove();
                                continue;
                            }

                            JSONObject accountOrgJsonObject = data.getJSONObject("accountorg");
                            // If the provision dimension names businessdimension, the import is
                            // refused outright. If it names accountorg, the row must carry an
                            // accountorg object. A null dimension passes both checks.
                            String dimension = ProvisionDimensionHelper.getDimension(org.getLong("id"), BaseTaxCategory.SLJSJJ, startdate, enddate);
                            if (dimension != null && dimension.contains("businessdimension")) {
                                logger.fail().log(index, ResManager.loadKDString("税务组织业务维度已开启，暂不支持数据导入。", "WaterFundImportPlugin_14", "taxc-totf", new Object[0]));
                                iterator.remove();
                                continue;
                            }

                            if (dimension != null && dimension.contains("accountorg") && accountOrgJsonObject == null) {
                                logger.fail().log(index, ResManager.loadKDString("导入失败，请录入“核算组织”。", "WaterFundImportPlugin_15", "taxc-totf", new Object[0]));
                                iterator.remove();
                                continue;
                            }
                        } catch (Exception e) {
                            logger.fail().log(index, e.getMessage());
                            iterator.remove();
                            continue;
                        }

                        // A deduction code is optional. When one is given, both it and the zspm
                        // must exist, and the code's tax category number must equal the zspm's tax
                        // type number. A code that exists but is disabled ("enable" equal to "0")
                        // is rejected next.
                        JSONObject taxdeduction = data.getJSONObject("taxdeduction");
                        DynamicObject taxDeductionObj = null;
                        if (taxdeduction != null) {
                            String zspmNumber = zspmJsonObject.getString("number");
                            DynamicObject zspm = QueryServiceHelper.queryOne("tpo_zspm", "taxtype.number", new QFilter[]{new QFilter("number", "=", zspmNumber)});
                            String taxdeductionNumber = taxdeduction.getString("number");
                            taxDeductionObj = QueryServiceHelper.queryOne("tpo_taxdeduction", "deductiontype,number,taxcategory.number,enable", new QFilter[]{new QFilter("number", "=", taxdeductionNumber)});
                            if (taxDeductionObj == null || zspm == null || !taxDeductionObj.getString("taxcategory.number").equals(zspm.getString("taxtype.number"))) {
                                logger.fail().log(index, String.format(ResManager.loadKDString("减免性质代码不符合要求。", "WaterFundImportPlugin_12", "taxc-totf", new Object[0]), org.getString("name")));
                                iterator.remove();
                                continue;
                            }

                            if (taxDeductionObj != null) {
                                String enable = taxDeductionObj.getString("enable");
                                if ("0".equals(enable)) {
                                    logger.fail().log(index, ResManager.loadKDString("未查询到可用的减免性质代码。", "WaterFundImportPlugin_13", "taxc-totf", new Object[0]));
                                    iterator.remove();
                                    continue;
                                }
                            }
                        }

                        // get() cannot fail here, because rows without a card row were removed
                        // inside the try.
                        BigDecimal amountrate = cardRowOpt.get().getBigDecimal("amountrate");
                        //计算税费金额，取2位小数，四舍五入
                        data.put("zsxm", TaxTypeEnum.TAXTYPE_024.getZsxm());
                        data.put("rate", amountrate);
                        // Amount = taxable item × card rate, rounded half-up to 2 decimals: 1234.5
                        // × 0.01 = 12.345 → 12.35.
                        BigDecimal amount = isNumeric(data.getString("taxableitem")) ? data.getBigDecimal("taxableitem").multiply(amountrate).setScale(2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
                        data.put("amount", amount);
                        BigDecimal deductionamount = BigDecimal.ZERO;
                        // Deduction type "1" deducts the whole amount, which makes the payable
                        // zero. Otherwise the two listed codes deduct 10%, and any other code, or
                        // no code, deducts nothing.
                        if (taxDeductionObj != null && "1".equals(taxDeductionObj.getString("deductiontype"))) {
                            deductionamount = data.getBigDecimal("amount");
                        } else if (taxDeductionObj != null && Arrays.asList(JZZXQY_NUMBER, JZJMCODE_NUMBER).contains(taxDeductionObj.getString("number"))) {
                            // 10% of the amount, rounded half-up to 2 decimals: 12.35 × 0.1 = 1.235
                            // → 1.24.
                            deductionamount = data.getBigDecimal("amount").multiply(new BigDecimal("0.1")).setScale(2, BigDecimal.ROUND_HALF_UP);
                        }

                        data.put("deductionamount", deductionamount);
                        // Payable = amount − deduction: 12.35 − 1.24 = 11.11.
                        data.put("bqybtse", amount.subtract(deductionamount));
                        // payperiod repeats the card's taxperiod, while declaration and sourcedata
                        // mark the row as imported.
                        data.put("payperiod", taxperiod);
                        data.put("declaration", "1");
                        data.put("sourcedata", "import");
                    } else {
                        // Reached when the taxable item fails isNumeric or exceeds MAX_VALUE.
                        logger.fail().log(index, ResManager.loadKDString("“应税项”数值格式错误，“应税项”≥0,且数值限制为整数13位，小数2位。", "WaterFundImportPlugin_4", "taxc-totf", new Object[0]));
                        iterator.remove();
                    }
                }
            }
        }

        // The parent receives the list after the removals, so rejected rows are never saved.
        super.beforeSave(billdatas, logger);
    }

    /**
     * Returns "totf", the same application id used above for the zerodeclare parameter lookup.
     */
    public String getAppId() {
        return "totf";
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas, logger);
    }

    /**
     * True when the string matches DOUBLE_REGEX or INT_REGEX; null gives false because neither can
     * match it. "12", "0" and "12.5" are true, while "-1" and ".5" are false.
     */
    public boolean isNumeric(String str) {
        return (str == null || !str.matches(DOUBLE_REGEX)) && !this.isInteger(str) ? false : true;
    }

    /**
     * Null gives false without calling matches.
     */
    public boolean isInteger(String str) {
        return str != null && str.matches(INT_REGEX) ? true : false;
    }

    /**
     * Null counts as within range; only values strictly greater than MAX_VALUE return true.
     */
    public boolean largeMaxValue(BigDecimal amount) {
        return amount != null && amount.compareTo(MAX_VALUE) > 0;
    }
}
