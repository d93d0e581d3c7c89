/*
 * Links a rule type name to its rule form key (entry) and a Long group id, with lookups in both
 * directions: group id to constant, falling back to DEFAULT, and form key to group id, falling
 * back to 0L. The val field is null in every constant, and no setters exist, so the mapping is
 * fixed at declaration.
 */
package kd.taxc.totf.common.enums;

import java.util.Arrays;

public enum RuleTypeEnum {


    SLJSJJ("sljsjj", "totf_rule_waterfund", null, 2015938710276921344L),
    STBCBCF("stbcbcf","totf_rule_stbcbcf", null, 2015939841581248512L),
    WHSYJSF("whsyjsf","totf_rule_whsyjsf", null, 2084034860053180416L),
    GHJFYJFJS("ghjfyjfjs","totf_rule_ghjf", null, 2213797603605386240L),
    CZLJCLFYJFJS("czljclfyjfjs","totf_rule_czljclf", null, 2213799260648960000L),
    DEFAULT("default", "", null, 0L);

    private String name;

    private String entry;

    private String val;

    private Long groupId;

    RuleTypeEnum(String name, String entry, String val, Long groupId) {
        this.name = name;
        this.entry = entry;
        this.val = val;
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public String getEntry() {
        return entry;
    }

    public String getVal() {
        return val;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Matches with Long.equals, so an unknown or null group id returns DEFAULT; passing 0L also
     * returns DEFAULT, as it is the only constant with that id.
     */
    public static RuleTypeEnum getStrategyByGroupId(Long groupId) {
        for (RuleTypeEnum value : values()) {
            if (value.getGroupId().equals(groupId)) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * Returns the group id of the first constant whose entry equals formId; "totf_rule_whsyjsf"
     * yields WHSYJSF's id, while an unknown key or null yields 0L.
     */
    public static Long getGroupId(String formId) {
        return Arrays.stream(values()).filter(
                s -> s.getEntry().equals(formId)).map(
                        s -> s.getGroupId()).findFirst().orElseGet(() -> 0L);
    }

}
