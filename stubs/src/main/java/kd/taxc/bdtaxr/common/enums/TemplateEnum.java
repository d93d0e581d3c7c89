// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.enums;

/** Declaration templates and their declaration page (plain stand-in names). */
public enum TemplateEnum {
    CCXWS("ccxws");

    private final String declarePage;

    TemplateEnum(String declarePage) {
        this.declarePage = declarePage;
    }

    public String getDeclarePage() {
        return declarePage;
    }
}
