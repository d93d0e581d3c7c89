// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.constant;

/** Tax apps by app id (the stand-in's app id is the app number) and their tax category code. */
public enum TaxAppEnum {
    TOTF("totf", "qtsf");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum e : values()) {
            if (e.appId.equals(appId)) {
                return e;
            }
        }
        return null;
    }
}
