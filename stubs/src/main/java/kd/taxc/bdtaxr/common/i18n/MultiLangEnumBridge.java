// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.i18n;

/** A text with its resource key and project; the stand-in has one language, so it gives the text. */
public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String key, String project) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String loadKDString() {
        return description;
    }
}
