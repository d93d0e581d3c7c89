// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Operations;

/**
 * Reached by name ("PresetRuleService"): hands preset rules (tpo_rule: number, name, entitynumber = the rule form
 * the preset is copied into, and the rule's own fields and entries) to an org.
 */
public class PresetRuleService {

    /**
     * Copies each chosen preset rule into its rule form as a rule of the org with the rule type, through that form's
     * save operation; a rule of the org with the same number is left as it is. Answers {success, data}: data tells
     * what was downloaded, what already existed and what failed.
     */
    public Map<String, Object> downloadRule(List<Long> ruleIds, Long orgId, String ruleType) {
        List<String> done = new ArrayList<>();
        List<String> existing = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (Long ruleId : ruleIds) {
            DynamicObject preset = BusinessDataServiceHelper.loadSingle(ruleId, "tpo_rule");
            String target = preset == null ? null : preset.getString("entitynumber");
            if (target == null || target.isEmpty()) {
                failed.add(preset == null ? String.valueOf(ruleId) : preset.getString("name"));
                continue;
            }
            String name = preset.getString("name");
            if (QueryServiceHelper.exists(target, new QFilter[]{new QFilter("org", "=", orgId),
                    new QFilter("number", "=", preset.getString("number"))})) {
                existing.add(name);
                continue;
            }
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(target);
            copy(preset, rule);
            rule.set("org", orgId);
            rule.set("ruletype", ruleType);
            rule.set("enable", preset.get("enable") == null ? "1" : preset.get("enable"));
            OperationResult result = Operations.execute(target, "save", new DynamicObject[]{rule}, null);
            if (result.isSuccess()) {
                done.add(name);
            } else {
                StringBuilder why = new StringBuilder(name);
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    why.append("（").append(info.getMessage()).append("）");
                }
                failed.add(why.toString());
            }
        }
        StringBuilder msg = new StringBuilder(String.format("下载成功 %d 条：%s。", done.size(), String.join("、", done)));
        if (!existing.isEmpty()) {
            msg.append(String.format("已存在 %d 条，未下载：%s。", existing.size(), String.join("、", existing)));
        }
        if (!failed.isEmpty()) {
            msg.append(String.format("下载失败 %d 条：%s。", failed.size(), String.join("、", failed)));
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", Boolean.TRUE);
        answer.put("data", msg.toString());
        return answer;
    }

    /** The values of source whose names the target's form declares (header fields and entry rows), not the ids. */
    private static void copy(DynamicObject source, DynamicObject target) {
        DynamicObjectType type = target.getDataEntityType();
        for (String field : type.fields().keySet()) {
            Object v = source.values().get(field);
            if (!"id".equals(field) && v != null && !(v instanceof DynamicObjectCollection)) {
                target.set(field, v);
            }
        }
        for (String entry : type.entries().keySet()) {
            Object rows = source.values().get(entry);
            if (rows instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = target.getDynamicObjectCollection(entry);
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    DynamicObject copied = to.addNew();
                    for (Map.Entry<String, Object> e : row.values().entrySet()) {
                        if (!"id".equals(e.getKey()) && e.getValue() != null) {
                            copied.set(e.getKey(), e.getValue());
                        }
                    }
                }
            }
        }
    }
}
