// Stand-in for the host platform: written from the project's calls.
package kd.bos.dataentity.entity;

/** A localized text field's value (field type "locale"); one language is kept. */
public class OrmLocaleValue {
    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
