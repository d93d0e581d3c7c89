/*
 * Maps an old id string to its replacement id string, one pair per constant, for converting stored
 * data.
 */
package kd.taxc.totf.common.enums;

public enum ZspmDataUpgradeEnum {

    GHJF("1457212597437747200", "1494965873226779648"),
    GHCBJ("1549371200977776640", "1494965873226903553"),
    DW("1744188677522933760", "1494965873226779650"),
    SL("1457213022396239872", "1494965873226903554"),
    WHSY("1457213499691257856", "1527638834936912896"),
    CJR("1494840676213682176", "1494965873226903552"),
    CZLJCLF("1457213271932163072", "1494965873226903555");

    private String oldId;
    private String newId;

    /**
     * Returns the first match, or null when oldId is null or unknown; a null oldId matches nothing
     * because each constant's own id is the receiver of equals.
     */
    public static String getById(String oldId){
        for (ZspmDataUpgradeEnum value : ZspmDataUpgradeEnum.values()) {
            if (value.getOldId().equals(oldId)){
                return value.getNewId();
            }
        }
        return null;
    }
    ZspmDataUpgradeEnum(String oldId, String newId) {
        this.oldId = oldId;
        this.newId = newId;
    }

    public String getOldId() {
        return oldId;
    }

    public void setOldId(String oldId) {
        this.oldId = oldId;
    }

    public String getNewId() {
        return newId;
    }

    public void setNewId(String newId) {
        this.newId = newId;
    }
}
