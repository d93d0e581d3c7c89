/*
 * A thread-pool task that turns one rule's settings into unsaved ledger detail objects. getValue
 * splits the settings into batches of five, and executor is called with one batch, returning that
 * batch's details. For each setting, createDetails fetches dimension-grouped data through
 * AccountServiceHelper. It builds one detail per group, or a single default detail when nothing
 * was fetched. All state is fixed in the constructor, including a snapshot of the period dates.
 */
package kd.taxc.totf.business.engine.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;

/**
 * 按规则设置取数生成台账明细的任务：每个规则设置（取数行）生成一条未保存的明细，
 * 取数结果按业务维度分组时每组一条。明细由调用方保存或汇总。
 */
public class RuleSettingTask extends Task {
    private static final Log logger = LogFactory.getLog(RuleSettingTask.class);

    /**
     * For example, 12 settings become batches of 5, 5 and 2.
     */
    private static final int BATCH_SIZE = 5;

    /**
     * Passed to the data fetch and stamped on every detail as taxorg.
     */
    private final Long orgId;

    /**
     * Shared with the caller and passed to createAccountDetail for each detail. Only its period is
     * copied at construction.
     */
    private final EngineModel engineModel;

    private final DynamicObject rule;

    /**
     * The settings to process. A null collection yields no batches at all.
     */
    private final DynamicObjectCollection ruleSettings;

    /**
     * The ledger serial number written into every detail by createAccountDetail.
     */
    private final String serialNo;

    /**
     * The name of the entity that detail objects are created as.
     */
    private final String detailEntity;

    private final Long baseTaxCategory;

    /**
     * 所属期在创建任务时读取：调用方可能在提交后为下一张台账修改共享的引擎模型
     */
    private final Date skssqq;

    /**
     * Taken from the engine model's end date at construction, in the same way as skssqq.
     */
    private final Date skssqz;

    public RuleSettingTask(Long orgId, EngineModel engineModel, DynamicObject rule, DynamicObjectCollection ruleSettings,
                           String serialNo, String detailEntity, Long baseTaxCategory) {
        this.orgId = orgId;
        this.engineModel = engineModel;
        this.rule = rule;
        this.ruleSettings = ruleSettings;
        this.serialNo = serialNo;
        this.detailEntity = detailEntity;
        this.baseTaxCategory = baseTaxCategory;
        this.skssqq = DateUtils.stringToDate(engineModel.getStartDate());
        this.skssqz = DateUtils.stringToDate(engineModel.getEndDate());
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        if (ruleSettings == null) {
            return new ArrayList<>(0);
        }
        // Guava's partition returns consecutive sublist views over ruleSettings rather than
        // copies.
        return Lists.partition(ruleSettings, BATCH_SIZE);
    }

    @Override
    public Object executor(Object object) {
        List<DynamicObject> details = new ArrayList<>(16);
        // object is one batch produced by getValue, so the cast to a list of settings holds.
        for (DynamicObject ruleSetting : (List<DynamicObject>) object) {
            details.addAll(createDetails(ruleSetting));
        }
        return details;
    }

    private List<DynamicObject> createDetails(DynamicObject ruleSetting) {
        // The result map carries the grouped data sets under "group", the dimension ids by group
        // key under "dimension", and the orgkey, dimensionplan, defaultkey and defaultorgid
        // values.
        Map<String, Object> result = AccountServiceHelper.getDimensionFetchData(ruleSetting, orgId, skssqq, skssqz, baseTaxCategory, true, null);
        Map<String, DataSet> groupedAccountDetail = (Map<String, DataSet>) result.get("group");
        Map<String, Long> entryFlexDataIdMap = (Map<String, Long>) result.get("dimension");
        String orgkey = (String) result.get("orgkey");
        Long dimensionplan = (Long) result.get("dimensionplan");
        List<DynamicObject> details = new ArrayList<>(4);
        // A null or empty group map falls through to the default branch, so every setting yields
        // at least one detail.
        if (!CollectionUtils.isEmpty(groupedAccountDetail)) {
            for (Map.Entry<String, DataSet> entry : groupedAccountDetail.entrySet()) {
                // createAccountDetail 读取并关闭数据集
                details.add(createDetail(entry.getValue(), ruleSetting, getDimensionId(entryFlexDataIdMap, entry.getKey()), orgkey, dimensionplan));
            }
        } else {
            // 未取到数据时仍生成金额为0的明细，核算主体取默认组织
            String key = (String) result.get("defaultkey");
            // A null data set is passed, and the default key is resolved through the same
            // dimension map, falling back to 0.
            DynamicObject detail = createDetail(null, ruleSetting, getDimensionId(entryFlexDataIdMap, key), orgkey, dimensionplan);
            Object defaultorgid = result.get("defaultorgid");
            // accountorg is overridden only when a default org id was supplied. Otherwise the
            // value set by createAccountDetail stays.
            if (defaultorgid != null) {
                detail.set("accountorg", defaultorgid);
            }
            details.add(detail);
        }
        logger.info("RuleSettingTask org:{}, rule:{}, detail count:{}", orgId, rule.get("id"), details.size());
        return details;
    }

    private DynamicObject createDetail(DataSet dataSet, DynamicObject ruleSetting, Long dimensionId, String orgkey, Long dimensionplan) {
        DynamicObject detail = AccountServiceHelper.createAccountDetail(detailEntity, dataSet, serialNo, engineModel, skssqq, skssqz,
                rule, ruleSetting, dimensionId, orgkey, dimensionplan);
        // 取数组织：台账汇总按 taxorg、mappingid、ruleid 分组
        detail.set("taxorg", orgId);
        return detail;
    }

    /**
     * Returns 0 when the map is null or has no id for the key, so a detail always gets a non-null
     * dimension id.
     */
    private static Long getDimensionId(Map<String, Long> entryFlexDataIdMap, String key) {
        return entryFlexDataIdMap == null || entryFlexDataIdMap.get(key) == null ? Long.valueOf(0L) : entryFlexDataIdMap.get(key);
    }
}
