/*
 * Builds water-fund account details and summaries per business dimension for a root org, in the
 * same two passes as the other-income dimension service. Each rule setting's data is fetched under
 * the fixed SLJSJJ category and grouped by dimension key. Each group becomes a
 * totf_waterfund_detail filed under its key in templistMap; when nothing is grouped, a single
 * detail is filed under the default key instead. The second pass turns each key's details into one
 * summary built by WaterFundAutoCollectEngineService, using a deduction object derived once from
 * all rules.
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
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.engine.WaterFundHelper;
import kd.taxc.totf.business.service.WaterFundAutoCollectEngineService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 维度-水利基金账簿计算服务
 */
public class DimensionWaterFundServiceImpl implements AccountService {
    @Override
    public void calculateTaxAccount(Long rootOrgId, List<Long> orgList, Date startDate, Date endDate, List<DynamicObject> rules,
                                    List<DynamicObject> summaryList, List<DynamicObject> accountDetailList,
                                    EngineModel engineModel, String declaration) throws Exception {
        Long taxofficeId = AccountServiceHelper.getTaxofficeId(rootOrgId);
        Map<String, Map<String, Object>> templistMap = new HashMap<>(16);
        // Derived once from the whole rule list before the loop and passed unchanged to every
        // summary.
        DynamicObject deduction = AccountServiceHelper.getDeductionObject(rules);
        for (DynamicObject rule : rules) {
            Date skssqq = DateUtils.stringToDate(engineModel.getStartDate());
            Date skssqz = DateUtils.stringToDate(engineModel.getEndDate());
            DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject ruleSetting : ruleSettingList) {
                // The category does not depend on the rule here, so every setting is fetched as
                // SLJSJJ.
                Map<String, Object> result = AccountServiceHelper.getDimensionFetchData(ruleSetting, rootOrgId, startDate, endDate, BaseTaxCategory.SLJSJJ, true, null);

                Map<String, DataSet> groupedAccountDetail = (Map<String, DataSet>) result.get("group");
                Map<String, Long> entryFlexDataIdMap = (Map<String, Long>) result.get("dimension");
                String orgkey = (String) result.get("orgkey");
                Long dimensionplan = (Long) result.get("dimensionplan");

                if (!CollectionUtils.isEmpty(groupedAccountDetail)) {
                    // Ids for all groups are reserved in one call and consumed by i in entry-set
                    // order, one id per group.
                    long[] ids = DBUtils.getLongIds("totf_water_fund", groupedAccountDetail.size());
                    int i = 0;
                    for (Map.Entry<String, DataSet> entry : groupedAccountDetail.entrySet()) {
                        String key = entry.getKey();
                        // A missing dimension map, or a key with no entry in it, gives dimension
                        // 0.
                        Long dimensionId = ObjectUtils.isEmpty(entryFlexDataIdMap) || entryFlexDataIdMap.get(key) == null ? 0L : entryFlexDataIdMap.get(key);
                        try (DataSet accountDetails = entry.getValue()) {

                            // The serial number comes from the entry kept in templistMap, not
                            // directly from ids[i].
                            Map<String, Object> map = AccountServiceHelper.populateMapIfNeeded(templistMap, key, ids[i], dimensionId, orgkey, dimensionplan);
                            String serialNo = String.valueOf(map.get("serialno"));

                            // The created detail is added with no null check, so
                            // createAccountDetail has to return an object here. Each detail goes
                            // both to the output list and to its key's list, which the summary
                            // pass sums.
                            DynamicObject accountDetail = AccountServiceHelper.createAccountDetail("totf_waterfund_detail", accountDetails.copy(), serialNo, engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, orgkey, dimensionplan);
                            accountDetailList.add(accountDetail);
                            AccountServiceHelper.addToMapList(map, accountDetail);
                            accountDetails.close();
                            i++;
                        }
                    }


                } else {
                    // An empty fetch still yields one detail, built without data under the default
                    // key and a newly reserved id. Its account org is set from defaultorgid.
                    String key = (String) result.get("defaultkey");
                    Long dimensionId = ObjectUtils.isEmpty(entryFlexDataIdMap) || entryFlexDataIdMap.get(key) == null ? 0L : entryFlexDataIdMap.get(key);
                    Object accountOrg = result.get("defaultorgid");
                    Long serialNo = DBUtils.getLongId("totf_water_fund");
                    Map<String, Object> map = AccountServiceHelper.populateMapIfNeeded(templistMap, key, serialNo, dimensionId, orgkey, dimensionplan);
                    DynamicObject accountDetail = AccountServiceHelper.createAccountDetail("totf_waterfund_detail", null, String.valueOf(map.get("serialno")), engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, orgkey, dimensionplan);
                    accountDetail.set("accountorg",accountOrg);
                    accountDetailList.add(accountDetail);
                    AccountServiceHelper.addToMapList(map, accountDetail);
                }
            }


        }

        // 生成水利基金计算汇总
        for (Map.Entry<String, Map<String, Object>> entry : templistMap.entrySet()) {
            Map<String, Object> map = entry.getValue();
            List<DynamicObject> groupedAccountDetail = (List<DynamicObject>) map.get("list");
            Long dimensionId = (Long) map.get("dimensionid");
            Long dimensionplan = (Long) map.get("dimensionplan");
            Long serialNo = (Long) map.get("serialno");
            // Each key with at least one detail yields exactly one summary. Its tax base is the
            // sum of the details' amount; for example, 40 and 60 give 100 for
            // WaterFundHelper.calculateAmounts.
            if (EmptyCheckUtils.isNotEmpty(groupedAccountDetail)) {
                BigDecimal calctaxamount = BigDecimalUtil.sumDynamicObjectAmount(groupedAccountDetail, "amount");
                // The summary carries the declaration string and the shared deduction object, so
                // every summary in one run sees the same deduction.
                DynamicObject summary = WaterFundAutoCollectEngineService.getSummaryObject(serialNo, rootOrgId, taxofficeId, startDate, endDate, engineModel, declaration, deduction);
                WaterFundHelper.calculateAmounts(summary, calctaxamount);
                // accountorg is taken from the first detail filed under the key.
                DynamicObject accountDetail = groupedAccountDetail.get(0);
                summary.set("accountorg",accountDetail.get("accountorg"));
                summary.set("busdimension", dimensionId);
                summary.set("busdimensionmap", dimensionplan);
                summaryList.add(summary);
            }

        }
    }
}
