/*
 * Builds per-dimension cultural-undertaking-fee account details and one summary per dimension
 * group from the configured rules. For every rule entry,
 * AccountServiceHelper.getDimensionFetchData returns grouped data sets. Each group becomes one
 * detail, and an entry with no groups still yields one detail under the default key. Every detail
 * is filed into templistMap under its group key, and that map is shared across all rules and
 * entries. A second pass then turns each key's detail list into a summary whose tax is computed
 * from the summed "amount". Details and summaries are appended to the caller's accountDetailList
 * and summaryList.
 */
package kd.taxc.totf.business.account.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.engine.WhsyjsfAccountHelper;

import org.apache.commons.lang3.ObjectUtils;

public class DimensionWhsyjsfAccountServiceImpl implements AccountService {
    private static Log logger = LogFactory.getLog(DimensionWhsyjsfAccountServiceImpl.class);
    @Override
    public void calculateTaxAccount(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, List<DynamicObject> rules, List<DynamicObject> summaryList, List<DynamicObject> accountDetailList, EngineModel engineModel, String declaration) throws Exception {
        // The tax office is resolved once from the root org and is only used when the summaries
        // are built in the second pass.
        Long taxofficeId = AccountServiceHelper.getTaxofficeId(rootOrgId);
        // Keyed by group key; each value holds "list", "dimensionid", "dimensionplan" and
        // "serialno", which the second pass reads back, so one key collects details from every
        // rule and entry that produce it.
        Map<String, Map<String, Object>> templistMap = new HashMap<>(16);
        Map<String, Object> objectMap = engineModel.getCustom();
        // The zszm id comes from the engine model's custom map and falls back to 0 when absent;
        // the cast means a stored value must be a Long.
        Long zszmId = (Long) objectMap.getOrDefault("zszm", 0l);

        for (DynamicObject rule : rules) {
            // The tax period stamped on details is parsed from the engine model's date strings,
            // separately from the startDate/endDate parameters used for fetching.
            Date skssqq = DateUtils.stringToDate(engineModel.getStartDate());
            Date skssqz = DateUtils.stringToDate(engineModel.getEndDate());
            // 取数规则分录
            DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject ruleSetting : ruleSettingList) {
                // The result map carries "group", "dimension", "orgkey", "dimensionplan",
                // "defaultkey" and "defaultorgid", which the two branches below read.
                Map<String, Object> result = AccountServiceHelper.getDimensionFetchData(ruleSetting, rootOrgId, startDate, endDate, BaseTaxCategory.WHSYJSF, true, null);
                Map<String, DataSet> groupedAccountDetail = (Map<String, DataSet>) result.get("group");
                Map<String, Long> entryFlexDataIdMap = (Map<String, Long>) result.get("dimension");
                String orgkey = (String) result.get("orgkey");
                Long dimensionplan = (Long) result.get("dimensionplan");
                if (!CollectionUtils.isEmpty(groupedAccountDetail)) {
                    // One id is reserved per group up front and consumed by index i in the map's
                    // iteration order, so ids[i] always pairs with the i-th entry.
                    long[] ids = DBUtils.getLongIds("totf_whsyjsf_account", groupedAccountDetail.size());
                    int i = 0;
                    for (Map.Entry<String, DataSet> entry : groupedAccountDetail.entrySet()) {
                        String key = entry.getKey();
                        // The dimension id falls back to 0 when there is no dimension map or it
                        // has no entry for this key.
                        Long dimensionId = (!ObjectUtils.isEmpty(entryFlexDataIdMap)
                                && entryFlexDataIdMap.get(key)!= null)
                                ? entryFlexDataIdMap.get(key) : 0L;
                        // try-with-resources closes each group's DataSet even if building the
                        // detail throws; the detail is built from a copy of it.
                        try (DataSet accountDetails = entry.getValue()) {
                            Map<String, Object> map = AccountServiceHelper.populateMapIfNeeded(templistMap, key, ids[i], dimensionId, orgkey, dimensionplan);
                            // The serial number is read back from the returned map rather than
                            // taken from ids[i], so it follows whatever the helper stored for this
                            // key.
                            String serialNo = String.valueOf(map.get("serialno"));
                            //组装核算结果
                            DynamicObject accountDetail = AccountServiceHelper.createAccountDetail("totf_whsyjsf_detail", accountDetails.copy(), serialNo, engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, orgkey, dimensionplan);
                            // Every detail carries the same zszm id that the summaries get.
                            accountDetail.set("zszm", zszmId);
                            accountDetailList.add(accountDetail);
                            //添加到公用map
                            AccountServiceHelper.addToMapList(map, accountDetail);
                            accountDetails.close();
                            // Advancing i here keeps the reserved id array aligned with the next
                            // group.
                            i++;
                        }
                    }
                } else {
                    // With no grouped data, the entry still produces one detail with no data set
                    // under the default key, so the key still reaches a summary.
                    String key = (String) result.get("defaultkey");
                    Long dimensionId = (!ObjectUtils.isEmpty(entryFlexDataIdMap)
                            && entryFlexDataIdMap.get(key)!= null)
                            ? entryFlexDataIdMap.get(key) : 0L;
                    Object accountOrg = result.get("defaultorgid");
                    // A fresh id is reserved for each such entry and offered as the key's serial
                    // number.
                    Long serialNo = DBUtils.getLongId("totf_whsyjsf_account");

                    Map<String, Object> map = AccountServiceHelper.populateMapIfNeeded(templistMap, key, serialNo, dimensionId, orgkey, dimensionplan);
                    String serialNoString = String.valueOf(map.get("serialno"));
                    //组装核算结果
                    DynamicObject accountDetail = AccountServiceHelper.createAccountDetail("totf_whsyjsf_detail", null, serialNoString, engineModel,
                            skssqq, skssqz, rule, ruleSetting, dimensionId, orgkey, dimensionplan);
                    accountDetail.set("zszm", zszmId);
                    // The accounting org comes from the fetch result's default org because there
                    // is no data set to take it from.
                    accountDetail.set("accountorg", accountOrg);
                    accountDetailList.add(accountDetail);
                    //添加到公用map
                    AccountServiceHelper.addToMapList(map, accountDetail);
                }
            }
        }
        logger.info("whsyjsf dimensiongroupkey : {}", templistMap.keySet());
        // The second pass makes one summary per collected key, using the stored serial number as
        // the summary id.
        for (Map.Entry<String, Map<String, Object>> entry: templistMap.entrySet()) {
            Map<String, Object> map = entry.getValue();
            List<DynamicObject> groupedAccountDetail = (List<DynamicObject>) map.get("list");
            Long dimensionId = (Long) map.get("dimensionid");
            Long dimensionplan = (Long) map.get("dimensionplan");
            Long serialNo = (Long) map.get("serialno");
            // Keys whose detail list is empty get no summary.
            if (EmptyCheckUtils.isNotEmpty(groupedAccountDetail)) {
                //汇总核算明细金额
                BigDecimal calctaxamount = BigDecimalUtil.sumDynamicObjectAmount(groupedAccountDetail, "amount");
                DynamicObject summary = AccountServiceHelper.getWhsyjsfSummaryObject(serialNo, rootOrgId, taxofficeId, startDate, endDate, zszmId, engineModel);
                // The helper fills the summary's tax fields from the summed amount.
                WhsyjsfAccountHelper.calculateAmounts(summary, calctaxamount);
                // The accounting org is copied from the first detail filed under the key.
                DynamicObject accountDetail = groupedAccountDetail.get(0);
                summary.set("accountorg", accountDetail.get("accountorg"));
                summary.set("busdimension", dimensionId);
                summary.set("busdimensionmap", dimensionplan);
                summaryList.add(summary);
            }
        }
    }
}
