// Stand-in for the host platform: the current request's user and org (host actions setUser / setOrg change them).
package kd.bos.context;

import kd.bos.host.DataStore;

public class RequestContext {

    private static volatile long userId = -1L;
    private static volatile long orgId = -1L;

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return userId < 0 ? DataStore.get().getContext().getLongValue("userId") : userId;
    }

    public long getOrgId() {
        return orgId < 0 ? DataStore.get().getContext().getLongValue("orgId") : orgId;
    }

    /** Host action: log in as another user (a negative id: the demo user). */
    public static void setUser(long user) {
        userId = user;
    }

    /** Host action: switch the current org (a negative id: the demo org). */
    public static void setOrg(long org) {
        orgId = org;
    }
}
