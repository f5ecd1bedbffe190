// Stand-in for the host platform: base data visible to an org is the data that org created.
package kd.bos.servicehelper.basedata;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        boolean hasCreateOrg = DataStore.get().getType(entity).getProperties().containsKey("createorg");
        return new QFilter(hasCreateOrg ? "createorg.id" : "org.id", "=", orgId);
    }
}
