// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.declare.model.result;

/** Whether a save hook succeeded, with its message. */
public class BaseResult {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static BaseResult ok() {
        BaseResult result = new BaseResult();
        result.setSuccess(true);
        return result;
    }

    public static BaseResult fail(String message) {
        BaseResult result = new BaseResult();
        result.setMessage(message);
        return result;
    }
}
