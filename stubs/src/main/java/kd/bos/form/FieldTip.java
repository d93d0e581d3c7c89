// Stand-in for the host platform: written from the project's calls.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Info }

    public enum FieldTipsTypes { others }

    private final String fieldKey;
    private final String msg;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String msg) {
        this.fieldKey = fieldKey;
        this.msg = msg;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getMsg() {
        return msg;
    }
}
