// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.business.rule;

import java.util.List;
import java.util.Map;

/**
 * Reached by name ("PresetRuleService"): hands preset rules (tpo_rule) to an org.
 */
public class PresetRuleService {

    public Map<String, Object> downloadRule(List<Long> ruleIds, Long orgId, String ruleType) {
        throw new UnsupportedOperationException("stand-in: filled by the rule-download step");
    }
}
