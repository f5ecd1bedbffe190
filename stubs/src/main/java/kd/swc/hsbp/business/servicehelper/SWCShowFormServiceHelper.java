// Stand-in for the shared library kd.swc.hsbp: checks before showing a form.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.host.DataStore;

public final class SWCShowFormServiceHelper {

    private SWCShowFormServiceHelper() {
    }

    public static boolean isExists(Object pkId, String entityName) {
        return DataStore.get().load(entityName, pkId) != null;
    }
}
