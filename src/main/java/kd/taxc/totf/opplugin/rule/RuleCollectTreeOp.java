/*
 * Guards and follows up enable and disable on the rule collection tree. Its validator blocks a
 * record when another user holds its network-control lock for the form resolved from the record's
 * group, and names that user in a fatal error. After the transaction of enable or disable, each
 * record's enable value is copied onto the rule loaded from that form and saved.
 * onPreparePropertys loads the group field that both steps read.
 */
package kd.taxc.totf.opplugin.rule;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.totf.common.enums.RuleTypeEnum;

/**
 * @description 规则收集树操作插件
 */
public class RuleCollectTreeOp extends AbstractOperationServicePlugIn {
    /**
     * Operation keys matched in endOperationTransaction; other operations make no follow-up
     * change.
     */
    public static final String DISABLE = "disable";
    public static final String ENABLE = "enable";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // One mutex handle serves lock queries for the whole batch.
                DataMutex mutex = DataMutex.create();
                for (ExtendedDataEntity entity : this.dataEntities) {
                    Object pkId = entity.getBillPkId();
                    // The group reference must be set, since the form id used for the lock query
                    // is derived from it.
                    Long groupId = entity.getDataEntity().getDynamicObject("group").getLong("id");
                    String formId = RuleTypeEnum.getStrategyByGroupId(groupId).getEntry();
                    // Records without a primary key value are not checked for locks.
                    if (pkId != null) {
                        //提示在PC编辑中
                        Map<String, String> map = mutex.getLockInfo(pkId.toString(), "default_netctrl", formId);
                        if (map != null && map.size() > 0) {
                            Long userId = Long.valueOf(map.get("userid"));
                            // A lock held by the current user does not block; only another user's
                            // lock adds the error.
                            if (userId != null && RequestContext.get().getCurrUserId() != userId) {
                                String notify = ResManager.loadKDString("%s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "RuleCollectTreeOp_0", "taxc-totf");
                                // The user's name is fetched only to fill the %s in the message.
                                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
                                String userName = (String) userInfo.get("name");
                                addFatalErrorMessage(entity, String.format(notify, userName));
                            }
                        }


                    }
                }

            }
        });
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("item");
        e.getFieldKeys().add("rulepurpose");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        /**
         * 通用报税规则数据更新
         */
        if (DISABLE.equals(operationKey) || ENABLE.equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            Arrays.stream(dataEntities).forEach(object -> {
                // The form id is resolved per record because records in one batch may belong to
                // different groups.
                String formId = RuleTypeEnum.getStrategyByGroupId(object.getDynamicObject("group").getLong("id")).getEntry();
                // The rule is loaded from its own form by the same id as the tree record, so the
                // two share a primary key; each rule is saved by itself.
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(object.getLong("id"), formId);
                rule.set("enable", object.get("enable"));
                SaveServiceHelper.save(new DynamicObject[]{rule});
            });
        }
    }
}
