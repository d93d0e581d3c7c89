/*
 * Adds a uniqueness check for rules whose group maps to the CZLJCLFYJFJS form, on save and enable.
 * It runs on top of the permission validator inherited from RuleDataSynOp. It applies only when
 * the validator's entity key is totf_tysb_rule_group. Private rules are compared with the
 * organization's private rules for the same sub-item. Any other rule that shares at least one
 * comma-separated purpose produces an error. The extra fields loaded in onPreparePropertys make
 * rule type, sub-item, organization and purpose readable in the check.
 */
package kd.taxc.totf.opplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.business.rule.RuleServiceHelper;
import kd.taxc.totf.common.enums.RuleTypeEnum;

public class CzljclfRuleValidateOp extends RuleDataSynOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Calling super first keeps any fields the parent registers.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("zszm");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("rulepurpose");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The super call registers the parent's enable and disable permission validator, so both
        // validators run.
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                // Operation keys are compared ignoring case here, unlike in the parent class.
                if ("save".equalsIgnoreCase(operateKey)
                        || "enable".equalsIgnoreCase(operateKey)) {
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject rule = dataEntity.getDataEntity();
                        if ("totf_tysb_rule_group".equals(entityKey)) {
                            // The form id comes from the group id, so the group reference must be
                            // loaded on the rule.
                            String formId = RuleTypeEnum.getStrategyByGroupId(rule.getDynamicObject("group").getLong("id")).getEntry();
                            if (RuleTypeEnum.CZLJCLFYJFJS.getEntry().equals(formId)) {
                                DynamicObject org = rule.getDynamicObject("org");
                                this.validateUniq(dataEntity, rule, org);
                            }
                        }
                    }
                }
            }

            private boolean validateUniq(ExtendedDataEntity dataEntity, DynamicObject rule, DynamicObject org) {
                String ruletype = rule.getString("ruletype");
                // Only private rules are checked; any other rule type passes at once.
                if ("private".equals(ruletype)) {
                    /* 如果为私有规则，需进行维度校验 */
                    //私有规则查询存在纬度组合的规则:存在的判断:
                    /*
                     * 同企业同征收子目同规则用途(逗号分割，同征收子目也要进行判断)
                     * */
                    Long zszmid = Optional.ofNullable((DynamicObject) rule.get("zszm")).map(s -> s.getLong("id")).orElseGet(() -> 0L);
                    // A missing sub-item is passed to the query as id 0.
                    DynamicObjectCollection dbRecords = RuleServiceHelper.queryPrivateCzljclfRule(org.getLong("id"), Collections.singletonList(zszmid));
                    // filterRule keeps only other rules whose purposes overlap with this one; one
                    // kept row is enough to block.
                    List<DynamicObject> list = dbRecords.stream().filter(a -> filterRule(rule, a)).collect(Collectors.toList());
                    if (list.size() > 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("已存在相同维度的可用数据（维度：组织+征收子目+规则用途）。", "CzljclfRuleSaveOp_0", "taxc-totf"));
                        return false;
                    }
                }
                return true;
            }

            // For a new rule with id 0, every queried row with an overlapping purpose clashes. For
            // a saved rule, its own row never clashes, and the others clash on overlap.
            private boolean filterRule(DynamicObject rule, DynamicObject object) {
                String rulepurpose1 = rule.getString("rulepurpose");
                String rulepurpose2 = object.getString("rulepurpose");
                boolean isCoincident = coincident(rulepurpose1, rulepurpose2);
                if (rule == null || rule.getLong("id") == 0) {
                    return isCoincident;
                } else {
                    if (Objects.equals(rule.getLong("id"), object.getLong("id"))) {
                        return false;
                    } else {
                        return isCoincident;
                    }
                }
            }

            // Splits both values on commas and returns true at the first equal pair of non-empty
            // parts. For example, "1,2" and "2,3" match on 2, and ",1" and "1" match on 1 because
            // empty parts are skipped.
            private boolean coincident(String rulepurpose1, String rulepurpose2) {
                List<String> purposes1 = Arrays.asList(rulepurpose1.split(","));
                List<String> purposes2 = Arrays.asList(rulepurpose2.split(","));
                for (String purpose1 : purposes1) {
                    if (StringUtil.isNotEmpty(purpose1)) {
                        for (String purpose2 : purposes2) {
                            if (StringUtil.isNotEmpty(purpose2) && purpose1.equals(purpose2)) {
                                return true;
                            }
                        }
                    }
                }
                // Also reached when either value is an empty string: splitting "" yields one empty
                // part, and that part is skipped.
                return false;
            }
        });
    }
}
