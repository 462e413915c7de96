// Stand-in for the host platform's RequestContext: the login context; its org is the `orgid` of the
// `bos_context` record in the store (0 when there is none).
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RequestContext {

    private final long orgId;

    private RequestContext(long orgId) {
        this.orgId = orgId;
    }

    public static RequestContext get() {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_context", "orgid", new QFilter[0]);
        return new RequestContext(rows.isEmpty() ? 0L : rows.get(0).getLong("orgid"));
    }

    public long getOrgId() {
        return orgId;
    }
}
