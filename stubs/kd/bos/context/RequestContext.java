// Stand-in for the host platform's request context: the current user and organization.
package kd.bos.context;

import kd.bos.orm.MemoryStore;

public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    static {
        MemoryStore.onReset(new Runnable() {
            public void run() {
                CURRENT.currUserId = 0L;
                CURRENT.orgId = 0L;
            }
        });
    }

    private long currUserId;
    private long orgId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(final long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(final long orgId) {
        this.orgId = orgId;
    }
}
