/*
 * Builds water conservancy construction fund summary bills from prepay accounts already grouped by
 * the caller, one summary per group. For each group, PrepayAccountCalculate creates a summary with
 * a new id through getSummaryObject. It then calls setPrepayDetailList, which may replace the rate
 * and adds at most one detail row carrying the same id. WaterFundHelper computes the amounts from
 * the detail total, and all details and then all summaries are saved in two batch calls after the
 * loop.
 */
package kd.taxc.totf.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.engine.WaterFundHelper;

/**
 * 水利建设基金自动归集计提
 */
public class WaterFundAutoCollectEngineService {

    public static void PrepayAccountCalculate(Long rootOrgId, Date startDate, Date endDate, EngineModel engineModel,
                                              String declaration, Map<String, List<DynamicObject>> accountGroupByMap) {
        // Both lists gather rows from every group, so nothing is written until all groups have
        // been processed.
        List<DynamicObject> summaryAccountingList = new ArrayList<>(accountGroupByMap.size());
        List<DynamicObject> summaryList = new ArrayList<>(accountGroupByMap.size());
        for (List<DynamicObject> accountList : accountGroupByMap.values()) {
            List<DynamicObject> prepayDetailList = new ArrayList<>(1);
            List<String> declareserialnoList = accountList.stream().map(account -> account.getString("declareserialno")).collect(Collectors.toList());
            // The same id becomes the summary's id and the detail row's id and taxaccountserialno,
            // which ties the two records together.
            long id = DBUtils.getLongId("totf_water_fund");
            // Each group must be non-empty, because the tax office and prepay type are read from
            // its first account and applied to the whole group.
            DynamicObject summary = getSummaryObject(id, rootOrgId, accountList.get(0).getLong("taxoffice"), startDate, endDate, engineModel, declaration, null);
            setPrepayDetailList(rootOrgId, startDate, endDate, prepayDetailList, accountList, declareserialnoList, id,
                    summary);
            summary.set("taxoffice", accountList.get(0).getLong("taxoffice"));
            summary.set("prepaytype", accountList.get(0).getString("prepaytype"));
            // This overrides the "autocollect" value set in getSummaryObject: a group whose first
            // account has a non-empty prepaytype is marked "zzsprepay".
            summary.set("sourcedata", StringUtil.isNotEmpty(accountList.get(0).getString("prepaytype")) ? "zzsprepay" : "autocollect");
            // 明细行中计税依据之和
            BigDecimal totalTaxableitem = BigDecimalUtil.sumDynamicObjectAmount(prepayDetailList, "amount");
            WaterFundHelper.calculateAmounts(summary, totalTaxableitem);
            summaryAccountingList.addAll(prepayDetailList);
            summaryList.add(summary);
        }
        // Detail rows are saved before the summaries that reference them.
        SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
    }

    /**
     * Overrides the summary rate and appends one detail row to the given list. The list is the
     * caller's per-group list, not the overall summary list.
     */
    public static void setPrepayDetailList(Long rootOrgId, Date startDate, Date endDate, List<DynamicObject> summaryAccountingList, List<DynamicObject> accountList, List<String> declareserialnoList, long id, DynamicObject summary) {
        // 按修改时间排序预缴申报单, 取最早一张对应台账的水利建设基金预缴税率
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,modifytime,declareserialno",
                new QFilter[]{new QFilter("declareserialno", "in", declareserialnoList)});
        // The declarations are sorted by ascending modify time, so element 0 is the earliest one.
        // At least one tcvat_prepay_declare_bill row must match the serial numbers, otherwise
        // get(0) fails.
        List<DynamicObject> modifytimeList = prepayDeclareQuery.stream().sorted(Comparator.comparing(record -> record.getDate("modifytime"))).collect(Collectors.toList());
        // The tax type is compared with the localised label text. If no account matches, the rate
        // taken from the engine model in getSummaryObject is kept.
        Optional<DynamicObject> first = accountList.stream().filter(account -> account.get("declareserialno").equals(modifytimeList.get(0).get("declareserialno"))
                && account.get("entryentity.taxtype").equals(ResManager.loadKDString("水利建设基金", "WaterFundAutoCollectEngineService_0", "taxc-totf", new Object[0]))).findFirst();
        if (first.isPresent()) {
            summary.set("rate", BigDecimalUtil.toBigDecimal(first.get().get("entryentity.prepayrate")));
        }
        // Only accounts whose own period lies wholly inside the requested one are summed. For a
        // Jan 1–Mar 31 run, a Feb 1–Feb 28 account counts, but a Mar 1–Apr 30 account does not.
        Optional<BigDecimal> prepayBaseSum = accountList.stream().filter(account -> startDate.compareTo(account.getDate("startdate")) <= 0
                && endDate.compareTo(account.getDate("enddate")) >= 0).map(account -> account.getBigDecimal("entryentity.prepaybase")).reduce(BigDecimal::add);
        // When no account qualifies, no detail row is created, and the caller sums an empty list.
        if (prepayBaseSum.isPresent()) {
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject("totf_wafund_accunt_detail");
            detailObject.set("id", id);
            detailObject.set("taxaccountserialno", String.valueOf(id));
            detailObject.set("prepaytype", accountList.get(0).getString("prepaytype"));
            detailObject.set("org", rootOrgId);
            detailObject.set("skssqq", startDate);
            detailObject.set("skssqz", endDate);
            detailObject.set("taxorg", rootOrgId);
            detailObject.set("amount", prepayBaseSum.get());
            summaryAccountingList.add(detailObject);
        }
    }

    /**
     * Builds an unsaved summary bill. The rate and pay period come from the engine model's custom
     * "entity" object if present, otherwise from its "rate" and "payperiod" keys.
     */
    public static DynamicObject getSummaryObject(long id, Long rootOrgId, Long taxofficeId, Date startDate, Date endDate, EngineModel engineModel, String declaration, DynamicObject deduction) {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("totf_water_fund");
        if (engineModel.getCustom().get("entity") != null) {
            DynamicObject entity = (DynamicObject) engineModel.getCustom().get("entity");
            summary.set("rate", entity.get("rate"));
            summary.set("payperiod", entity.get("payperiod"));
        } else {
            summary.set("rate", engineModel.getCustom().get("rate"));
            summary.set("payperiod", engineModel.getCustom().get("payperiod"));
        }
        summary.set("id", id);
        summary.set("org", rootOrgId);
        summary.set("taxoffice", taxofficeId);
        summary.set("zspm", ZspmConstant.ID_DFSLJSJJ_ZPSM);
        summary.set("collectionitem", ResManager.loadKDString("水利建设基金", "WaterFundAutoCollectEngineService_0", "taxc-totf", new Object[0]));
        summary.set("startdate", startDate);
        summary.set("enddate", endDate);
        summary.set("billstatus", "A");
        summary.set("declaration", declaration);
        summary.set("taxdeduction", deduction);
        summary.set("sourcedata", "autocollect");
        // The bill number is generated only after the other fields are set, because the populated
        // summary is passed to the generator.
        String billno = DeclareServiceHelper.generateSBBNo("totf_water_fund", summary, rootOrgId.toString());
        summary.set("billno", billno);
        return summary;
    }
}
