/*
 * Builds ghjf account details and summaries per business dimension for a root org. For each rule
 * and each of its entryentity settings, it asks AccountServiceHelper for data grouped by dimension
 * key. Each group becomes a totf_ghjf_detail; when nothing is grouped, one data-less detail is
 * created under the default key. Every detail is filed under its key in templistMap. A second pass
 * sums the amount of each key's details into one summary, whose amounts TaxAccountService fills
 * in. Results go only into the caller's accountDetailList and summaryList.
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
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.totf.business.account.AccountServiceHelper;
import kd.taxc.totf.business.account.service.AccountService;
import kd.taxc.totf.business.declare.TaxAccountService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 维度-工会经费、工会筹备金计算服务
 */
public class DimensionOtherIncomeAccountServiceImpl implements AccountService {
    private final static Log logger = LogFactory.getLog(DimensionOtherIncomeAccountServiceImpl.class);

    /**
     * Translates a rule's collection item id into the tax category passed to the fetch.
     * ID_GHJH_ZPSM and ID_GHCBJ_ZPSM are the only keys, so any other item id passes a null
     * category.
     */
    private static final Map<Long, Long> ZSPM_TAXCATEGORY_MAP = new HashMap<Long, Long>() {{
        put(ZspmConstant.ID_GHJH_ZPSM, BaseTaxCategory.GHJF);
        put(ZspmConstant.ID_GHCBJ_ZPSM, BaseTaxCategory.GHCBJ);
    }};

    @Override
    public void calculateTaxAccount(Long rootOrgId,
                                    List<Long> orgList,
                                    Date startDate,
                                    Date endDate,
                                    List<DynamicObject> rules,
                                    List<DynamicObject> summaryList,
                                    List<DynamicObject> accountDetailList,
                                    EngineModel engineModel,
                                    String declaration) throws Exception {
        // Resolved once from the root org and reused for every summary.
        Long taxofficeId = AccountServiceHelper.getTaxofficeId(rootOrgId);
        Map<String, Map<String, Object>> templistMap = new HashMap<>(16);
        for (DynamicObject rule : rules) {
            long zspmId = rule.getLong("collectionitem.id");
            long zszmId = rule.getLong("zszm.id");
            // Detail period bounds come from the engine model's date strings, while the startDate
            // and endDate parameters drive the fetch and the summaries; the two pairs are kept
            // separate.
            Date skssqq = DateUtils.stringToDate(engineModel.getStartDate());
            Date skssqz = DateUtils.stringToDate(engineModel.getEndDate());
            DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");
            // 按规则取数
            for (DynamicObject ruleSetting : ruleSettingList) {
                logger.info("工会经费按规则取数-开始，规则编码={}", ruleSetting.getString("bizname"));
                // The result map holds the grouped DataSets under group and key-to-dimension ids
                // under dimension, plus orgkey and dimensionplan. For the empty case it also holds
                // defaultkey and defaultorgid.
                Map<String, Object> result = AccountServiceHelper.getDimensionFetchData(ruleSetting, rootOrgId, startDate, endDate, ZSPM_TAXCATEGORY_MAP.get(zspmId), true, null);
                Map<String, DataSet> groupedAccountDetail = (Map<String, DataSet>) result.get("group");
                Map<String, Long> entryFlexDataIdMap = (Map<String, Long>) result.get("dimension");
                String orgkey = (String) result.get("orgkey");
                Long dimensionplan = (Long) result.get("dimensionplan");

                if (!CollectionUtils.isEmpty(groupedAccountDetail)) {
                    // One id is reserved per group before the loop and consumed in iteration order
                    // through i, so ids and groups stay one-to-one. For example, three groups
                    // reserve three ids and use ids[0] to ids[2].
                    long[] ids = DBUtils.getLongIds("totf_otherincome_account", groupedAccountDetail.size());
                    int i = 0;
                    for (Map.Entry<String, DataSet> entry : groupedAccountDetail.entrySet()) {
                        String key = entry.getKey();
                        // Falls back to dimension 0 when no dimension map came back or the key has
                        // no entry in it.
                        Long dimensionId = ObjectUtils.isEmpty(entryFlexDataIdMap) || entryFlexDataIdMap.get(key) == null ? 0L : entryFlexDataIdMap.get(key);
                        try (DataSet accountDetails = entry.getValue()) {

                            // The serial number is read back from the returned entry rather than
                            // taken from ids[i], so every detail filed under one key carries
                            // whatever serialno that entry holds.
                            Map<String, Object> map = AccountServiceHelper.populateMapIfNeeded(templistMap, key, ids[i], dimensionId, orgkey, dimensionplan);
                            String serialNo = String.valueOf(map.get("serialno"));

                            // A copy of the DataSet is handed over, while the original stays owned
                            // by the try block. A null detail is dropped, so it reaches neither
                            // the output list nor the key's group.
                            DynamicObject accountDetail = AccountServiceHelper.createAccountDetail("totf_ghjf_detail", accountDetails.copy(), serialNo, engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, orgkey, dimensionplan);
                            if (accountDetail != null) {
                                accountDetail.set("zszm", zszmId);
                                accountDetailList.add(accountDetail);
                                AccountServiceHelper.addToMapList(map, accountDetail);
                            }
                            accountDetails.close();
                            i++;
                        }
                    }
                } else {
                    // With no grouped data, one detail is still built without a DataSet. It is
                    // filed under the default key with a freshly reserved id and given
                    // defaultorgid as its account org, so a rule setting without data can still
                    // yield a detail.
                    String key = (String) result.get("defaultkey");
                    Long dimensionId = ObjectUtils.isEmpty(entryFlexDataIdMap) || entryFlexDataIdMap.get(key) == null ? 0L : entryFlexDataIdMap.get(key);
                    Object accountOrg = result.get("defaultorgid");
                    long serialNo = DBUtils.getLongId("totf_otherincome_account");
                    Map<String, Object> map = AccountServiceHelper.populateMapIfNeeded(templistMap, key, serialNo, dimensionId, orgkey, dimensionplan);
                    String serialNoString = String.valueOf(map.get("serialno"));
                    DynamicObject accountDetail = AccountServiceHelper.createAccountDetail("totf_ghjf_detail", null, serialNoString, engineModel, skssqq, skssqz, rule, ruleSetting, dimensionId, orgkey, dimensionplan);
                    if (accountDetail != null) {
                        accountDetail.set("zszm", zszmId);
                        accountDetail.set("accountorg", accountOrg);
                        accountDetailList.add(accountDetail);
                        AccountServiceHelper.addToMapList(map, accountDetail);
                    }
                }
            }
        }
        logger.info("ghjf dimensiongroupkey : {}", templistMap.keySet());
        // 生成ghjf计算汇总
        for (Map.Entry<String, Map<String, Object>> entry : templistMap.entrySet()) {
            Map<String, Object> map = entry.getValue();
            List<DynamicObject> groupedAccountDetail = (List<DynamicObject>) map.get("list");
            Long dimensionId = (Long) map.get("dimensionid");
            Long dimensionplan = (Long) map.get("dimensionplan");
            Long serialNo = (Long) map.get("serialno");
            if (EmptyCheckUtils.isNotEmpty(groupedAccountDetail)) {
                // The summary's base is the sum of amount over the key's details. For example,
                // details of 100 and 250 give 350, which calculateAmountsForGhjf then applies to
                // the summary.
                BigDecimal calctaxamount = BigDecimalUtil.sumDynamicObjectAmount(groupedAccountDetail, "amount");
                DynamicObject summary = AccountServiceHelper.getGhjfSummaryObject(serialNo, rootOrgId, taxofficeId, startDate, endDate, engineModel);
                TaxAccountService.calculateAmountsForGhjf(summary, calctaxamount);
                // The account org is copied from the first detail only, so the details under one
                // key are expected to share it.
                DynamicObject accountDetail = groupedAccountDetail.get(0);
                summary.set("accountorg", accountDetail.get("accountorg"));
                summary.set("busdimension", dimensionId);
                summary.set("busdimensionmap", dimensionplan);
                summaryList.add(summary);
            }
        }
    }
}
