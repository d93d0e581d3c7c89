// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.enums;

/**
 * Declaration data models: model number, model id (plain stand-in ids) and the declaration main
 * table (entity).
 */
public enum MultiTableEnum {
    TSCOO1("TSC001", 1L, "tpo_declare_main_tsc"),
    TSD001("TSD001", 2L, "tpo_declare_main_tsd");

    private final String model;
    private final Long modelId;
    private final String declareMainTable;

    MultiTableEnum(String model, Long modelId, String declareMainTable) {
        this.model = model;
        this.modelId = modelId;
        this.declareMainTable = declareMainTable;
    }

    public String getModel() {
        return model;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public static MultiTableEnum getMultiTableByModelNumber(String model) {
        for (MultiTableEnum e : values()) {
            if (e.model.equals(model)) {
                return e;
            }
        }
        return null;
    }

    public static Long getModelIdByNumber(String model) {
        MultiTableEnum e = getMultiTableByModelNumber(model);
        return e == null ? null : e.modelId;
    }
}
