/*
 * Keeps the combined rule configuration entity totf_all_rule_config in step with the individual
 * rule forms. On enable and disable of the four listed rule entities, the validator raises a fatal
 * error unless the user has permission on totf_tysb_rule_group for all organizations or for the
 * current one. After the transaction, enable and disable copy the enable flag onto config rows
 * with the same ids. Save copies the first record into a config row with the same primary key,
 * updating that row if it exists and inserting it otherwise. CzljclfRuleValidateOp extends this
 * class and inherits its validator.
 */
package kd.taxc.totf.opplugin.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.totf.common.enums.RuleTypeEnum;

/**
 * @description 规则数据同步操作插件
 */
public class RuleDataSynOp extends AbstractOperationServicePlugIn {

    /**
     * Entity that holds one config row per rule, keyed by the rule's primary key.
     */
    private static final String TOTF_ALL_RULE_CONFIG = "totf_all_rule_config";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                if ("disable".equals(operateKey)
                        || "enable".equals(operateKey)) {
                    // 启用、禁用时校验规则配置的权限
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        // The check depends on the entity name, so other rule entities pass
                        // without a permission check.
                        String entityKey = dataEntity.getDataEntity().getDataEntityType().getName();

                        if ("totf_rule_waterfund".equals(entityKey)
                                || "totf_rule_stbcbcf".equals(entityKey)
                                || "totf_rule_ghjf".equals(entityKey)
                                || "totf_rule_czljclf".equals(entityKey)) {
                            // 判断当前组织是否有权限
                            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("totf", "totf_tysb_rule_group", "0=KX5+QVF5+R");
                            // Passes with all-organization permission, or when the permitted list
                            // contains the current request's organization; an empty list fails for
                            // a user without all-organization permission.
                            if (!(hasPermOrgResult.hasAllOrgPerm()
                                    || (!CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && hasPermOrgResult.getHasPermOrgs().contains(RequestContext.get().getOrgId())))) {
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“通用申报台账规则配置”的“保存”权限，请联系管理员。", "RuleDataSynOp_0", "taxc-totf"));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        /**
         * 通用报税规则数据更新
         */
        if ("disable".equals(operationKey) || "enable".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Rule ids are used as config row ids, since both share primary keys.
            List<Long> ruleIds = Stream.of(dataEntities).map(dataEntity1 -> dataEntity1.getLong("id")).collect(Collectors.toList());
            DynamicObject[] sbxRuleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(TOTF_ALL_RULE_CONFIG));
            List<DynamicObject> updateList = new ArrayList<DynamicObject>(10);
            for (DynamicObject rule : sbxRuleArray) {
                // Every loaded config row takes the enable value of the first entity in the batch.
                rule.set("enable", e.getDataEntities()[0].getString("enable"));
                updateList.add(rule);
            }
            // All updated rows are saved in one call; ids with no config row are not created here.
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));}

        if ("save".equals(operationKey)) {
            // Only the first entity of the batch is copied into the config entity.
            DynamicObject dataEntity = e.getDataEntities()[0];
            Object pkValue = dataEntity.getPkValue();
            String formId = e.getDataEntities()[0].getDataEntityType().getName();
            // The group id is found from the rule's form name through RuleTypeEnum.
            Long groupId = RuleTypeEnum.getGroupId(formId);

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TOTF_ALL_RULE_CONFIG);
            // Copies header fields but not entries. The form's collectionitem is then stored as
            // zspm, and zszm is set only when the form has that property, with 0 for an empty
            // value.
            BeanCopyUtils.copyDynamicObjectWithoutEntity(e.getDataEntities()[0], dynamicObject);
            dynamicObject.set("zspm", e.getDataEntities()[0].get("collectionitem"));
            // 当征收子目字段存在时再赋值
            if (e.getDataEntities()[0].containsProperty("zszm")) {
                // 征收子目
                dynamicObject.set("zszm", e.getDataEntities()[0].get("zszm") == null ? 0L : e.getDataEntities()[0].get("zszm"));
            }
            // The group comes from RuleTypeEnum, not from the copied fields.
            dynamicObject.set("group", groupId);
            dynamicObject.set("issystem","0");
            // The existence check on the primary key chooses between update and save; the early
            // return keeps the row from being written twice.
            if (QueryServiceHelper.exists(TOTF_ALL_RULE_CONFIG, pkValue)) {
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                return;}
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});}

    }
}
