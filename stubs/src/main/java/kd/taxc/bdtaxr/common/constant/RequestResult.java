// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.constant;

/** An engine's answer. */
public class RequestResult {
    private final boolean success;
    private final Object data;

    private RequestResult(boolean success, Object data) {
        this.success = success;
        this.data = data;
    }

    public static RequestResult success(Object data) {
        return new RequestResult(true, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
