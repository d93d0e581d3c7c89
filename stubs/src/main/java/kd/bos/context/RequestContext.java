// Stand-in for the host platform: written from the project's calls.
package kd.bos.context;

/** The one request context: current user and org, set by the host (a test or the example). */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long orgId;
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }
}
